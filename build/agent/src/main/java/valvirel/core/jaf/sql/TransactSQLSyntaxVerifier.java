/*
 * Splits Transact-SQL query text into tokens for the SQLSyntaxVerifier base class.
 * identifyNextToken classifies the token that starts at a position by testing candidates in a
 * fixed order. verifyNextToken then scans that token and returns the index just past it, or a
 * negative number to signal an error. The quotedIdentifierMode flag is fixed at construction
 * through Factory.create and decides whether a double quote opens a string literal or a delimited
 * identifier. Regular and delimited identifiers chain through '.' into multi-part names by mutual
 * recursion between verifyIdentifier, verifyDelimitedIdentifier and verifyMultiPartIdentifier.
 */
package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<MSSQLToken> {

    /**
     * When true, '"' opens a delimited identifier; when false, it opens a string literal.
     * isStringLiteral and isDelimitedIdentifier test it in opposite senses, so the two never both
     * claim a '"'.
     */
    private final boolean quotedIdentifierMode;

    /**
     * Operator and punctuation delimiters shared by all instances; getDelimiterLength uses the
     * longest match to choose a one- or two-character delimiter token.
     */
    private static final PrefixTree PREFIX_TREE;

    static {
        PREFIX_TREE = new PrefixTree();
        PREFIX_TREE.addAll(Arrays.asList("+", "-", "*", "/", "%", "&", "|", "^", "~", "=", ">", "<", ">=", "<=", "<>", "!<", "!=", "!>", "(", ")", ";", ",", ":"));
    }

    /**
     * Characters allowed after the first one in a regular identifier. '.' is excluded, so it ends
     * the identifier scan and verifyIdentifier can check it for a multi-part continuation.
     */
    protected static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return (c == '@' || c == '$' || c == '_' || c == '#' || LETTER_OR_DIGIT_CHECKER.matches(c));
        }
    };

    /**
     * Leading characters of a regular identifier. Digits and '$' are excluded, so numbers and
     * money literals are not taken as names, while '.' is allowed so that a part after a dot can
     * start a token.
     */
    protected static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return (c == '.' || c == '@' || c == '_' || c == '#' || LETTER_CHECKER.matches(c));
        }
    };

    /**
     * Currency symbols that may open a money literal after an optional sign.
     */
    protected static final CharChecker CURRENCY_SYMBOL_CHECKER = new CharChecker() {
        private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {
            {
                addAll(Arrays.asList('$', '\u00A2', '\u00A3', '\u00A4', '\u00A5', '\u09F2', '\u09F3', '\u0E3F', '\u17DB', '\u20A0', '\u20A1', '\u20A2', '\u20A3', '\u20A4', '\u20A5', '\u20A6', '\u20A7', '\u20A8', '\u20A9', '\u20AA', '\u20AB', '\u20AC', '\u20AD', '\u20AE', '\u20AF', '\u20B0', '\u20B1', '\uFDFC', '\uFE69', '\uFF04', '\uFFE0', '\uFFE1', '\uFFE5', '\uFFE6'));
            }
        };

        @Override
        public boolean matches(char c) {
            return ALLOWED_CHARS.contains(c);
        }
    };

    /**
     * Characters accepted inside a delimited identifier. Any other character, for example ';' or
     * '*', stops verifyDelimitedIdentifier with an error unless it is the closing delimiter.
     */
    protected static final CharChecker DELIMITED_IDENTIFIER_CHECKER = new CharChecker() {
        private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {
            {
                addAll(Arrays.asList('~', '-', '!', '{', '%', '}', '^', '\'', '&', '.', '(', '\\', ')', '`'));
            }
        };

        @Override
        public boolean matches(char c) {
            return (Character.isWhitespace(c) || REGULAR_IDENTIFIER_CHECKER.matches(c) || ALLOWED_CHARS.contains(c));
        }
    };

    /**
     * Numeric verifier with no type suffixes: isSuffix rejects every character, and
     * nextStateForSuffix throws if the base verifier ever asks for the suffix state.
     */
    private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {

        @Override
        protected NumericState nextStateForSuffix() {
            throw new IllegalStateException("SUFFIX is not a valid state for TransactSQLCodec");
        }

        @Override
        protected boolean isDigit(char nextChar) {
            return DIGIT_CHECKER.matches(nextChar);
        }

        @Override
        protected boolean isSuffix(char nextChar) {
            return false;
        }
    };

    @Override
    protected NumericStateVerifier getNumericVerifier() {
        return NUMERIC_STATE_VERIFIER;
    }

    /**
     * Package-private; callers outside the package obtain instances through Factory.create.
     */
    TransactSQLSyntaxVerifier(boolean quotedIdentifierMode) {
        this.quotedIdentifierMode = quotedIdentifierMode;
    }

    public static abstract class Factory extends SQLSyntaxVerifier.SyntaxVerifierFactory {

        private static final String QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";

        private static final HashSet<String> TSQL_SPECIFIC_KEYS = new HashSet<String>(Arrays.asList(QUOTED_IDENTIFIER_MODE));

        public static void verifySettings(String[] settings) {
            verifySettings(settings, TSQL_SPECIFIC_KEYS);
        }

        /**
         * Checks the settings against the T-SQL specific key set before reading the
         * quotedIdentifierMode flag from them.
         */
        public static SQLSyntaxVerifier create(String[] settings) {
            verifySettings(settings, TSQL_SPECIFIC_KEYS);
            return new TransactSQLSyntaxVerifier(isSettingOn(settings, QUOTED_IDENTIFIER_MODE));
        }

    }

    @Override
    protected MSSQLToken identifyNextToken(String query, int start) {
        // The order of the tests matters. Comments come before delimiters, so "--" is not read as
        // two '-' characters. Hex comes before numeric, so "0x1F" is not read as the number 0.
        // Numeric comes before the delimiter fallback, so "-5" is one number. A string comes
        // before an identifier, so N'abc' is not the identifier N. A delimited identifier comes
        // before an identifier, because '.' also leads regular identifiers.
        MSSQLToken token;
        if (isSingleLineComment(query, start)) {
            token = MSSQLToken.SINGLE_LINE_COMMENT;
        }
        else if (isMultiLineComment(query, start)) {
            token = MSSQLToken.MULTI_LINE_COMMENT;
        }
        else if (isHexadecimalLiteral(query, start)) {
            token = MSSQLToken.HEX_LITERAL;
        }
        else if (isNumericLiteral(query, start)) {
            token = MSSQLToken.NUMERIC_LITERAL;
        }
        else if (isStringLiteral(query, start)) {
            token = MSSQLToken.STRING_LITERAL;
        }
        else if (isDelimitedIdentifier(query, start)) {
            token = MSSQLToken.SPECIAL_IDENTIFIER;
        }
        else if (isIdentifier(query, start)) {
            token = MSSQLToken.IDENTIFIER;
        }
        else if (isMoneyLiteral(query, start)) {
            token = MSSQLToken.MONEY;
        }
        else {
            // Reached only when no literal, comment or identifier matched. A length of 0 means
            // there is no delimiter, and lengths above 2 have no token, so both yield
            // UNKNOWN_TOKEN.
            int delimLength = getDelimiterLength(query, start);
            if (delimLength > 0) {
                switch (delimLength) {
                case 1:
                    token = MSSQLToken.LENGTH_ONE_DELIMITER;
                    break;
                case 2:
                    token = MSSQLToken.LENGTH_TWO_DELIMITER;
                    break;
                default:
                    token = MSSQLToken.UNKNOWN_TOKEN;
                }
            }
            else {
                token = MSSQLToken.UNKNOWN_TOKEN;
            }
        }

        return token;
    }

    @Override
    protected int verifyNextToken(MSSQLToken nextToken, String query, int start) {
        // Each branch returns the index just past the token, or a negated position when scanning
        // fails.
        int nextPosition;
        MSSQLToken thisToken = nextToken;
        switch (thisToken) {
        case LENGTH_ONE_DELIMITER:
            nextPosition = start + 1;
            break;
        case LENGTH_TWO_DELIMITER:
            nextPosition = start + 2;
            break;
        case SINGLE_LINE_COMMENT:
            nextPosition = verifySingleLineComment(query, start);
            break;
        case MULTI_LINE_COMMENT:
            nextPosition = verifyMultiLineComment(query, start);
            break;
        case STRING_LITERAL:
            nextPosition = verifyStringLiteral(query, start);
            break;
        case NUMERIC_LITERAL:
            nextPosition = verifyNumericLiteral(query, start);
            break;
        case IDENTIFIER:
            nextPosition = verifyIdentifier(query, start);
            break;
        case SPECIAL_IDENTIFIER:
            nextPosition = verifyDelimitedIdentifier(query, start);
            break;
        case HEX_LITERAL:
            nextPosition = verifyHexadecimalLiteral(query, start);
            break;
        case MONEY:
            nextPosition = verifyMoneyLiteral(query, start);
            break;
        default:
            // An unknown token yields its negated start position.
            nextPosition = -1 * start;
        }
        return nextPosition;
    }

    private int getDelimiterLength(String query, int start) {
        return PREFIX_TREE.getLongestPrefixLength(query, start);
    }

    private boolean isStringLiteral(String query, int start) {
        // An 'N' prefix marks a Unicode literal. For example, "N'x'" is accepted, while "Name" is
        // rejected because 'a' is not a quote. A lone trailing 'N' returns false.
        char c = query.charAt(start);
        // Accept unicode string literals as well as single quotes:
        if (c == 'N') {
            ++start;
            if (start >= query.length()) {
                return false;
            }
            c = query.charAt(start);
        }
        return (c == '\'' || (c == '"' && !quotedIdentifierMode));
    }

    private boolean isDelimitedIdentifier(String query, int start) {
        // A leading '.' followed by '[' or a quote makes ".[col]" one delimited-identifier token.
        char c = query.charAt(start);
        if (c == '.') {
            if (start + 1 >= query.length()) {
                return false;
            }
            c = query.charAt(start + 1);
        }
        return (c == '"' && quotedIdentifierMode) || (c == '[');
    }

    private boolean isIdentifier(String query, int start) {
        return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(query.charAt(start));
    }

    private boolean isNumericLiteral(String query, int start) {
        // A sign or a leading '.' must be followed by a digit. For example, "-5" and ".5" match,
        // while "-x" does not.
        char c = query.charAt(start);
        if (c == '-' || c == '+' || c == '.') {
            if (start + 1 >= query.length()) {
                return false;
            }
            c = query.charAt(++start);
        }
        return DIGIT_CHECKER.matches(c);
    }

    @Override
    protected boolean isComment(MSSQLToken commentType, String query, int start) {
        if (commentType == MSSQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(query, start);
        }
        else if (commentType == MSSQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(query, start);
        }
        return false;
    }

    private boolean isSingleLineComment(String query, int start) {
        return (query.startsWith("--", start));
    }

    private boolean isMultiLineComment(String query, int start) {
        return (query.startsWith("/*", start));
    }

    private int verifySingleLineComment(String query, int start) {
        int queryLength = query.length();
        // The scan starts on the second '-'. It returns the index after "\n", "\r\n" or a lone
        // "\r". For "--a\r\nB", '\r' is at 3 and '\n' at 4, so the result is 5, which points at B.
        // Without a line break the comment runs to the end of the query.
        for (int i = start + 1; i < queryLength; ++i) {
            char c = query.charAt(i);

            if (c == '\n') {
                return i + 1;
            }
            else if (c == '\r') {
                ++i;
                if (i < queryLength && query.charAt(i) == '\n') {
                    ++i;
                }
                return i;
            }
        }
        return queryLength;
    }

    private int verifyMultiLineComment(String query, int start) {
        int foundIndex = query.indexOf("*/", start + 2);
        if (foundIndex >= 0) {
            foundIndex += 2;
        }
        return foundIndex;
    }

    private int verifyStringLiteral(String query, int position) {
        char c = query.charAt(position);
        if (c == 'N') {
            position++;
        }
        final int queryLength = query.length();
        // The opening character, ' or ", is also the closing one. A doubled terminator is an
        // escaped quote. For "'it''s'", the quote at 3 is followed by another at 4, so scanning
        // continues. The quote at 6 ends the text, and 7 is returned.
        char terminalChar = query.charAt(position++);
        // loop until we find the terminal character, indicating the end of the
        // strLiteral OR we reach the end of the query
        for (; position < queryLength; ++position) {
            c = query.charAt(position);
            if (c == terminalChar) {
                ++position;
                // if the character following the last one seen is also the
                // terminalChar, this is a literal for terminalChar and we keep
                // looking for the end of the literal, else we return next Position
                // immediately after the terminal Char
                if (position >= queryLength || query.charAt(position) != terminalChar) {
                    return position;
                }

            }
        }
        //Reached end of string without finding terminal char. Return negative of length to signal the error.
        return (queryLength * -1);
    }

    private int verifyDelimitedIdentifier(String query, int start) {
        if (query.charAt(start) == '.') {
            ++start; // skip the '.' that separates the parts of a multi-part identifier
        }
        // A '[' is closed by ']', and a '"' by another '"'. The first closing character ends the
        // part.
        char terminalChar = query.charAt(start);
        if (terminalChar == '[') {
            terminalChar = ']';
        }
        final int queryLength = query.length();
        for (int i = start + 1; i < queryLength; ++i) {
            char c = query.charAt(i);
            if (c == terminalChar) {
                ++i;
                if (i >= queryLength) {
                    return i;
                }
                // A '.' right after the closing delimiter continues a multi-part name. For
                // "[a].[b] x", the ']' at 2 is followed by '.' at 3, scanning resumes at 4 with
                // "[b]", and 7 is returned.
                if (isMultiPartIdentifier(query, i)) {
                    return verifyMultiPartIdentifier(query, i + 1);
                }
                return i;
            }
            else if (!DELIMITED_IDENTIFIER_CHECKER.matches(c)) {
                break;
            }
        }
        //No terminal char found, or a char not allowed in a delimited identifier was met. Return negative of length to signal the error.
        return (queryLength * -1);
    }

    private boolean isMultiPartIdentifier(String query, int start) {
        // Bounds check first, so a name ending at the end of the query is not treated as
        // continuing.
        if (start < query.length()) {
            char nextChar = query.charAt(start);
            return nextChar == '.';
        }
        return false;
    }

    private int verifyMultiPartIdentifier(String query, int start) {
        // The part after a '.' must be a delimited or a regular identifier. For "a.;", the ';' at
        // 2 fails both tests, so -2 is returned. A trailing '.' at the end of the query fails the
        // same way.
        if (start >= query.length()) {
            return (start * -1);
        }
        if (isDelimitedIdentifier(query, start)) {
            return verifyDelimitedIdentifier(query, start);
        }
        else if (isIdentifier(query, start)) {
            return verifyIdentifier(query, start);
        }
        //No valid identifier part follows the '.'. Return negative of the position to signal the error.
        return (start * -1);
    }

    private int verifyIdentifier(String query, int start) {
        int queryLength = query.length();
        // Returns the index of the first non-identifier character, following dots into further
        // parts. For "dbo.t1 ", the '.' at 3 continues at 4, and the scan stops on the space at 6.
        for (int i = start + 1; i < query.length(); ++i) {
            char c = query.charAt(i);
            if (!REGULAR_IDENTIFIER_CHECKER.matches(c)) {
                //A '.' after the identifier continues a multi-part identifier.
                if (isMultiPartIdentifier(query, i)) {
                    return verifyMultiPartIdentifier(query, i + 1);
                }

                return i;
            }
        }

        return queryLength;
    }

    // checks for sign and leading '.' prefix, and then passes off to the NumericState verifier
    private int verifyNumericLiteral(String query, int start) {
        // An optional sign, then an optional '.', must lead to a digit, otherwise the negated
        // index of the offending character is returned. A leading '.' starts the state machine
        // already in DECIMAL, as for ".5".
        int lastIndex = start;
        char lastChar = query.charAt(lastIndex);
        if (lastChar == '+' || lastChar == '-') {
            ++lastIndex;
            lastChar = query.charAt(lastIndex);
        }
        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        // Check if we have a '.', which is shortcut for floating point numbers:
        if (lastChar == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            ++lastIndex;
            lastChar = query.charAt(lastIndex);
        }
        if (!getNumericVerifier().isDigit(lastChar)) {
            return -1 * lastIndex;
        }
        int nextIndex = lastIndex;
        final int queryLength = query.length();
        // Each pass feeds the character found after the digits that skipDigits passes over to
        // verifyNumericState. The loop stops on an end state or when digits run to the end of the
        // query.
        while ((nextIndex = skipDigits(query, lastIndex, queryLength)) < queryLength) {
            state = getNumericVerifier().verifyNumericState(state, query.charAt(nextIndex));
            // Move ahead one character for the exponent:
            if (state == NumericStateVerifier.NumericState.EXPONENT && nextIndex + 1 < queryLength) {
                state = getNumericVerifier().verifyNumericState(state, query.charAt(++nextIndex));
            }
            // Handle exponent sign separately, so we can go ahead one character:
            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && nextIndex + 1 < queryLength) {
                state = getNumericVerifier().verifyNumericState(state, query.charAt(++nextIndex));
            }
            if (state.isEnd()) {
                break;
            }
            lastIndex = nextIndex + 1;
        }
        // When the loop leaves an incomplete state and input remains, the state gets one more
        // character so that isValid judges the final form.
        if (!state.isComplete() && lastIndex < queryLength) {
            state = getNumericVerifier().verifyNumericState(state, query.charAt(lastIndex));
        }
        // nextIndex is where the number ended, and it is negated when the state is invalid.
        return state.isValid() ? nextIndex : nextIndex * -1;
    }

    private boolean isHexadecimalLiteral(String query, int start) {
        // Only the lowercase "0x" prefix is recognized.
        return query.startsWith("0x", start);
    }

    private int verifyHexadecimalLiteral(String query, int start) {
        // Skips "0x" and consumes hex digits. A bare "0x" returns start + 2.
        return verifyLiteralUsingChecker(query, start + 2, HEX_CHECKER);
    }

    /**
     * Returns the index of the first character the checker rejects, or the query length, and start
     * itself when the first character fails.
     */
    private int verifyLiteralUsingChecker(String query, int start, CharChecker checker) {
        final int queryLength = query.length();
        int i = start;
        while (i < queryLength) {
            char c = query.charAt(i);
            if (!checker.matches(c)) {
                break;
            }
            ++i;
        }
        return i;
    }

    private boolean isMoneyLiteral(String query, int start) {
        // An optional sign followed by a currency symbol. For example, "-$5" matches.
        char c = query.charAt(start);
        if (c == '+' || c == '-') {
            ++start;
            if (start >= query.length()) {
                return false;
            }
            c = query.charAt(start);
        }
        return CURRENCY_SYMBOL_CHECKER.matches(c);
    }

    private int verifyMoneyLiteral(String query, int start) {
        int check = start;
        char c = query.charAt(check);
        if (c == '+' || c == '-') {
            ++check;
        }
        // Skips the currency symbol, then accepts digits with at most one '.'. For "$1.2.3", the
        // second '.' at 4 stops the scan, and 4 is returned.
        ++check;
        boolean haveSeenDot = false;
        for (; check < query.length(); ++check) {
            c = query.charAt(check);
            if (c == '.') {
                // Only allow one dot.
                if (haveSeenDot) {
                    return check;
                }
                haveSeenDot = true;
            }
            else if (!DIGIT_CHECKER.matches(c)) {
                return check;
            }
        }
        return check;
    }

    @Override
    protected MSSQLToken getUnknownToken() {
        return MSSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected MSSQLToken getLengthOneDelimiterToken() {
        return MSSQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.MSSQL;
    }

}
