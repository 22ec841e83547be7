/*
 * Decides whether tainted data in a SQL query changes the query's syntax, by lexing the whole
 * query once for each tainted range. verifyStatement walks the ranges from TaintDataIterator, and
 * verifyParam runs verifyChars on each and turns an unsafe result into a TaintedParamInfo.
 * verifyChars drives the subclass hooks identifyNextToken and verifyNextToken, and falls back to
 * JDBC delimiters for prepared and callable statements. It stops at the first lexical error,
 * syntax underflow (a tainted comment taking in clean text) or syntax overflow (two tainted syntax
 * tokens in a row). SyntaxVerifierFactory checks vendor settings and builds the matching subclass.
 */
package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDataIterator;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintSource;

public abstract class SQLSyntaxVerifier<T extends Token> {

    /**
     * Read once from TaintDebugger. When it is off, failures carry no description and
     * logVerifyResult is never called.
     */
    static final boolean TRACE_TAINTED_LEXING = TaintDebugger.TRACE_TAINTING;
    /**
     * Character.digit accepts non-ASCII Unicode digits of the right value, not only ASCII; for
     * radix 16 it also accepts full-width Latin a to f. The same holds for BINARY_CHECKER and
     * DIGIT_CHECKER.
     */
    protected static final CharChecker HEX_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c,
                                   16) >= 0;
        }
    };
    protected static final CharChecker BINARY_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c,
                                   2) >= 0;
        }
    };
    protected static final CharChecker WHITESPACE_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.isWhitespace(c);
        }
    };
    protected static final CharChecker DIGIT_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return Character.digit(c,
                                   10) >= 0;
        }
    };
    /**
     * Accepts only ASCII letters. As a result LETTER_OR_DIGIT_CHECKER accepts Unicode digits but
     * no non-ASCII letters.
     */
    protected static final CharChecker LETTER_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
        }
    };
    protected static final CharChecker LETTER_OR_DIGIT_CHECKER = new CharChecker() {

        @Override
        public boolean matches(char c) {
            return LETTER_CHECKER.matches(c) || DIGIT_CHECKER.matches(c);
        }
    };
    /**
     * Recognises only a single "?", because callers require a longest prefix of exactly 1.
     */
    private static final PrefixTree DELIMITERS_FOR_PREPARED_STATEMENTS = new PrefixTree(Arrays.asList("?"));
    /**
     * Callable statements also accept "{" and "}". All three are reported as the same
     * single-character delimiter token.
     */
    private static final PrefixTree DELIMITERS_FOR_CALLABLE_STATEMENTS = new PrefixTree(Arrays.asList("?",
                                                                                                      "{",
                                                                                                      "}"));

    protected SQLSyntaxVerifier() {

    }

    /**
     * SQLIBackend passes this vendor along when it logs a detected mutation.
     */
    public abstract DatabaseVendor getDatabaseVendor();

    /**
     * Keeps the invariant that a failure never carries VALID, since verifyParam reads a missing
     * failure as VALID.
     */
    private final SyntaxVerificationFailure abort(SyntaxVerificationResult abortReason,
                                                  int index,
                                                  String description) {
        if (abortReason == SyntaxVerificationResult.VALID) {
            throw new IllegalArgumentException("Illegal abort reason");
        }
        return new SyntaxVerificationFailure(abortReason,
                                             index,
                                             description);
    }

    /**
     * Writes a debug trace of one verification as lines aligned under the quoted query. Any
     * Throwable is swallowed, so tracing cannot change the verification result.
     */
    private final void logVerifyResult(String query,
                                       SyntaxVerificationResult result,
                                       SyntaxVerificationFailure aborted) {
        try {
            String desc = result.toString();
            VMLog.debug(LogCategory.SQLI,
                        desc + " \"" + query + "\"");
            // This is the column where the query text starts in the first line: the result name
            // plus a space and a quote. For example, "SYNTAX_OVERFLOW" (15 characters) gives 17.
            int padding = desc.length() + 2;
            StringBuilder buffer = new StringBuilder(padding + query.length() + 1);
            TaintDebugger.appendCharInfo(query,
                                         padding,
                                         buffer);
            if (aborted != null) {
                int abortIndex = aborted.index;
                // The loop bound is fixed at the original abort index, so only '\0' characters
                // before it are counted.
                int end = abortIndex;
                // Each '\0' before the abort index moves the 'X' one column left. For example,
                // index 6 with two '\0' characters before it marks column 4 plus the padding.
                for (int i = 0; i < end; i++) {
                    if (query.charAt(i) == '\0') {
                        abortIndex--;
                    }
                }
                abortIndex += padding;
                // When the column lies past the end of the info line, the 'X' is appended at the
                // end instead.
                if (abortIndex < buffer.length()) {
                    buffer.setCharAt(abortIndex,
                                     'X');
                } else {
                    buffer.append('X');
                }
                if (aborted.description != null) {
                    buffer.append(" (").append(aborted.description);
                    buffer.append(')');
                }
            }
            // Empty lines are skipped, and the buffer is cleared so the next helper starts fresh.
            if (buffer.length() > 0) {
                VMLog.debug(LogCategory.SQLI,
                            buffer.toString());
                buffer.setLength(0);
            }
            TaintDebugger.appendGenericCharStats(query,
                                                 padding,
                                                 buffer);
            if (buffer.length() > 0) {
                VMLog.debug(LogCategory.SQLI,
                            buffer.toString());
                buffer.setLength(0);
            }
            // appendCharSources is called again with the index it returned, producing one line per
            // call, until it returns a negative index.
            int sourceIndex = 0;
            do {
                buffer.setLength(0);
                sourceIndex = TaintDebugger.appendCharSources(sourceIndex,
                                                              query,
                                                              padding,
                                                              buffer);
                if (buffer.length() > 0) {
                    VMLog.debug(LogCategory.SQLI,
                                buffer.toString());
                }
            } while (sourceIndex >= 0);
            buffer.setLength(0);
        } catch (Throwable e) {

        }
    }

    /**
     * @return A verification result if any taint in the query is invalid, otherwise return null
     */
    public TaintedParamInfo verifyStatement(String query,
                                            QueryType queryType,
                                            EnumSet<TaintSource> taintSources) {
        // Visits only the ranges tainted from the given sources. The result is null when no such
        // range exists or every range verifies.
        TaintDataIterator iterator = TaintDataIterator.iterator(query,
                                                                taintSources);
        while (iterator.hasNext()) {
            iterator.next();

            // Each tainted range is verified separately; the first range that mutates the
            // syntax of the query is reported.
            TaintedParamInfo info = verifyParam(query,
                                                queryType,
                                                iterator.getStartIndex(),
                                                iterator.getEndIndex());
            // Stops at the first unsafe range, so later ranges in the same query are not checked.
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * The whole query is lexed for every range; only the range bounds decide which tokens count as
     * tainted.
     */
    private TaintedParamInfo verifyParam(String query,
                                         QueryType queryType,
                                         int paramStartIndex,
                                         int paramEndExclusive) {
        SyntaxVerificationResult result;
        SyntaxVerificationFailure aborted = verifyChars(query,
                                                        queryType,
                                                        paramStartIndex,
                                                        paramEndExclusive);
        // A null failure means the lexer reached the end of the query with every token passing for
        // this range.
        if (aborted == null) {
            result = SyntaxVerificationResult.VALID;
        } else {
            result = aborted.reason;
        }
        if (TRACE_TAINTED_LEXING) {
            logVerifyResult(query,
                            result,
                            aborted);
        }
        // isSafe on the result, not equality with VALID, decides whether the range is reported.
        if (result.isSafe()) {
            return null;
        }
        // The reported parameter is exactly the tainted range; for example, range [29,32) gives
        // its three characters. The query's full taint data is attached to it.
        String taintedParam = query.substring(paramStartIndex,
                                              paramEndExclusive);
        return new TaintedParamInfo(taintedParam,
                                    TaintBackend.getTaintData(query));
    }

    /**
     * Overridable, so a vendor can change what counts as whitespace between tokens.
     */
    protected CharChecker getWhiteSpaceChecker() {
        return WHITESPACE_CHECKER;
    }

    protected final int skipWhitespace(String sql,
                                       int start,
                                       int sqlLength) {
        return skip(sql,
                    start,
                    sqlLength,
                    getWhiteSpaceChecker());
    }

    protected final int skipDigits(String sql,
                                   int start,
                                   int sqlLength) {
        return skip(sql,
                    start,
                    sqlLength,
                    DIGIT_CHECKER);
    }

    /**
     * Returns the first index at or after start whose character fails the checker, or sqlLength
     * when every character matches. For example, "  ab" from 0 gives 2. A start at or past
     * sqlLength comes back unchanged.
     */
    private final int skip(String sql,
                           int start,
                           int sqlLength,
                           CharChecker checker) {
        int index;
        for (index = start; index < sqlLength; index++) {
            if (!checker.matches(sql.charAt(index))) {
                break;
            }
        }
        return index;
    }

    /**
     * @return The exclusive end index of the token, or its negation if the token could not be verified.
     */
    protected abstract int verifyNextToken(T token,
                                           String query,
                                           int tokenStart);

    /**
     * @return true If the token was a comment type that is implicitly terminated (i.e. the character that starts it may not have a sibling end). Examples: #, --
     */
    protected abstract boolean isComment(T token,
                                         String query,
                                         int tokenStart);

    protected abstract T getUnknownToken();

    /**
     * This is only valid for prepared and callable statements.  It is the token for a single-character JDBC delimiter.
     */
    protected abstract T getLengthOneDelimiterToken();

    /**
     * Lexing begins at index 0, not at tokenStart. tokenStart and tokenEndExclusive are the
     * tainted range, used only to classify each token. The result is null when the query lexes to
     * the end without a failure.
     */
    public final SyntaxVerificationFailure verifyChars(String query,
                                                       QueryType queryType,
                                                       int tokenStart,
                                                       int tokenEndExclusive) {
        SyntaxVerificationFailure failure = null;
        // Holds the last tainted syntax token while only comments have followed it. Another
        // tainted syntax token seen while it is set is an overflow.
        Token firstTaintedSyntax = null;
        int length = query.length();
        int end;
        int index = 0;
        do {
            index = skipWhitespace(query,
                                   index,
                                   length);
            // Trailing whitespace ends the loop without a failure.
            if (index == length) {
                break;// at end of query
            }
            T nextToken = identifyNextToken(query,
                                            index);
            // The vendor lexer gets the first try; JDBC delimiters are tried only when it yields
            // the unknown token. For other query types, a "?" the vendor cannot lex is therefore a
            // lexical error.
            if (nextToken.isUnknownToken()) {
                nextToken = identifyNextJdbcToken(query,
                                                  queryType,
                                                  index);
                // A lexical error is reported here even if the unrecognised character lies outside
                // the tainted range.
                if (nextToken.isUnknownToken()) {
                    failure = abort(SyntaxVerificationResult.LEXICAL_ERROR,
                                    index,
                                    nextToken,
                                    query,
                                    index,
                                    tokenEndExclusive);
                    break;
                }
            }
            // The hook signals failure with a negated end. For example, -12 marks a failed token,
            // and the failure is placed at index 12.
            end = verifyNextToken(nextToken,
                                  query,
                                  index);
            if (end < 0) {
                end *= -1;
                failure = abort(SyntaxVerificationResult.LEXICAL_ERROR,
                                end,
                                nextToken,
                                query,
                                index,
                                end);
                break;
            }
            // Underflow is checked before overflow, so a tainted comment that takes in clean text
            // is reported as underflow even right after another tainted syntax token.
            if (isNextTokenTaintedSyntax(nextToken,
                                         index,
                                         end,
                                         tokenStart,
                                         tokenEndExclusive)) {
                failure = checkForSyntaxUnderflow(nextToken,
                                                  query,
                                                  index,
                                                  end,
                                                  tokenStart,
                                                  tokenEndExclusive);
                if (failure != null) {
                    break;
                }
                failure = checkForSyntaxOverflow(firstTaintedSyntax,
                                                 nextToken,
                                                 query,
                                                 index,
                                                 end);
                if (failure != null) {
                    break;
                }
                // After passing both checks, this token becomes the one that a following tainted
                // syntax token would overflow against.
                firstTaintedSyntax = nextToken;
            } else if (firstTaintedSyntax != null) {
                // comments can appear between tainted syntax tokens, so only a non-comment token clears the current tainted syntax token
                if (!nextToken.isComment()) {
                    firstTaintedSyntax = null;
                }
            }
            // Lexing resumes right after the verified token.
            index = end;
        } while (index < length);
        return failure;
    }

    /**
     * Only prepared and callable statements know JDBC delimiters; any other query type yields the
     * unknown token.
     */
    private T identifyNextJdbcToken(String query,
                                    QueryType queryType,
                                    int index) {
        switch (queryType) {
            case PREPARED_STATEMENT:
                return identifyPreparedStatementToken(query,
                                                      index);
            case CALLABLE_STATEMENT:
                return identifyCallableStatementToken(query,
                                                      index);
            default:
                return getUnknownToken();
        }
    }

    private T identifyPreparedStatementToken(String query,
                                             int start) {
        // A longest prefix of 1 means "?" starts at this index; otherwise no delimiter starts
        // here.
        if (DELIMITERS_FOR_PREPARED_STATEMENTS.getLongestPrefixLength(query,
                                                                      start) == 1) {
            return getLengthOneDelimiterToken();
        }
        return getUnknownToken();
    }

    private T identifyCallableStatementToken(String query,
                                             int start) {
        if (DELIMITERS_FOR_CALLABLE_STATEMENTS.getLongestPrefixLength(query,
                                                                      start) == 1) {
            return getLengthOneDelimiterToken();
        }
        return getUnknownToken();
    }

    /**
     * @return The token starting at tokenStart, or the unknown token if no token could be identified
     */
    protected abstract T identifyNextToken(String query,
                                           int tokenStart);

    /**
     * Overflow only needs a previous tainted syntax token, and the failure is placed at the start
     * of the second one.
     */
    private final SyntaxVerificationFailure checkForSyntaxOverflow(Token firstTaintedSyntax,
                                                                   Token taintedToken,
                                                                   String query,
                                                                   int tokenStart,
                                                                   int tokenEndExclusive) {
        if (firstTaintedSyntax != null) {
            // Example:
            //  (a) "SELECT * FROM Products WHERE ProdType=FD%<sql_tainted>2 TESTING" - two consecutive syntax mutation instances rendering the rest of the query un-parseable
            //  (b) "SELECT * FROM Products WHERE ProdType=FD%<sql_tainted>2 /*T*<sql_tainted>ESTING*/" - (Input was manipulated to prevent the comment syntax from absorbing the outside query)
            return abort(SyntaxVerificationResult.SYNTAX_OVERFLOW,
                         tokenStart,
                         taintedToken,
                         query,
                         tokenStart,
                         tokenEndExclusive);
        }
        return null;
    }

    /**
     * @return A non-null value if there is any syntax underflow
     */
    private SyntaxVerificationFailure checkForSyntaxUnderflow(T taintedToken,
                                                              String query,
                                                              int tokenStart,
                                                              int tokenEndExclusive,
                                                              int taintedStart,
                                                              int taintedEndExclusive) {
        // Only comments can underflow; other token types always pass this check.
        if (taintedToken.isComment()) {
            // Example input: 1<invalid_comment_opening_syntax>## WHERE cond='test'
            // Sybase:
            // <sql_tainted>##PKIITQT40_users_view<sql_tainted>_AUIHU
            // ->
            // ##PKIITQT40_users_view_AUIHU
            if (tokenStart < taintedStart) { // the comment starts in the clean part of the query
                // Here the comment starts before the taint yet was classed as tainted syntax, so
                // it overlaps the range only partly. The failure is placed on its last character.
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW,
                             tokenEndExclusive - 1,
                             taintedToken,
                             query,
                             tokenStart,
                             tokenEndExclusive);
            }
            int queryLength = query.length();
            // Otherwise the comment starts inside the taint, and the first non-whitespace index
            // after the range is examined. For example, a range ending at 10 followed by " WHERE"
            // gives 11. If only whitespace follows, or the query ends, no underflow is reported.
            int nextAfterTaintedRange = skipWhitespace(query,
                                                       taintedEndExclusive,
                                                       queryLength);
            // The comment contains no closing part => WHERE part is treated as being in the comment
            if (nextAfterTaintedRange < queryLength && !isComment(taintedToken,
                                                                  query,
                                                                  taintedEndExclusive)) {
                // Clean text follows, and the subclass's isComment check at the range end did not
                // return true, so the failure is placed on the first clean character.
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW,
                             nextAfterTaintedRange,
                             taintedToken,
                             query,
                             tokenStart,
                             tokenEndExclusive);
            }
        }
        return null;
    }

    /**
     * Decision order, with taint [10,15): a token [3,8) is outside (false), a non-comment [5,20)
     * surrounds the taint (false), a non-comment [10,12) is inside (true), and a partial overlap
     * such as [8,12) falls through to true.
     */
    private final boolean isNextTokenTaintedSyntax(Token token,
                                                   int tokenStart,
                                                   int tokenEndExclusive,
                                                   int taintStart,
                                                   int taintEndExclusive) {
        if (isTokenOutsideTaintedRange(token,
                                       tokenStart,
                                       tokenEndExclusive,
                                       taintStart,
                                       taintEndExclusive)) {
            return false;
        }
        if (isTokenAroundTaintedRange(token,
                                      tokenStart,
                                      tokenEndExclusive,
                                      taintStart,
                                      taintEndExclusive)) {
            return false;
        }
        if (isTokenInsideTaintedRange(token,
                                      tokenStart,
                                      tokenEndExclusive,
                                      taintStart,
                                      taintEndExclusive)) {
            return !token.isComment();
        }
        return true;
    }

    private final boolean isTokenOutsideTaintedRange(Token token,
                                                     int tokenStart,
                                                     int tokenEndExclusive,
                                                     int taintStart,
                                                     int taintEndExclusive) {
        // Ends are exclusive, so a token ending exactly at taintStart only touches the range; that
        // touching case is decided below.
        if (tokenEndExclusive < taintStart || tokenStart > taintEndExclusive) {
            return true;
        }
        // A touching token counts as outside unless it is an unquoted type. An unquoted one fails
        // every later test in isNextTokenTaintedSyntax and so counts as tainted syntax.
        if ((tokenEndExclusive == taintStart || tokenStart == taintEndExclusive)) {
            return !token.isUnquotedTokenType();
        }
        return false;
    }

    /**
     * This means the tainted data is contained within the token bounds.
     */
    private final boolean isTokenAroundTaintedRange(Token token,
                                                    int tokenStart,
                                                    int tokenEndExclusive,
                                                    int taintStart,
                                                    int taintEndExclusive) {
        // A non-comment token that strictly contains the taint on both sides is not tainted
        // syntax.
        if (tokenStart < taintStart && tokenEndExclusive > taintEndExclusive) {
            if (!token.isComment()) {
                return true;
            }
            // A comment needs at least two clean characters on each side. With taint [10,15), a
            // comment [8,18) qualifies, but [9,17) does not and is then classed as tainted syntax.
            if (tokenStart < (taintStart - 1) && tokenEndExclusive > (taintEndExclusive + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the token's range is the same or smaller than the tainted range
     */
    private final boolean isTokenInsideTaintedRange(Token token,
                                                    int tokenStart,
                                                    int tokenEndExclusive,
                                                    int taintStart,
                                                    int taintEndExclusive) {
        // Equal bounds count as inside. A comment lying fully inside the taint is therefore not
        // treated as tainted syntax.
        if (tokenStart >= taintStart && tokenEndExclusive <= taintEndExclusive) {
            return true;
        }
        return false;
    }

    /**
     * Builds a description only while tracing; otherwise desc stays null and only the reason and
     * index are kept.
     */
    private final SyntaxVerificationFailure abort(SyntaxVerificationResult reason,
                                                  int abortIndex,
                                                  Token tokenType,
                                                  String query,
                                                  int tokenStart,
                                                  int tokenEndExclusive) {
        String desc = null;
        if (TRACE_TAINTED_LEXING) {
            // This method should only be called after tainting has been proven to exist, so if there is a tainted token type, then we can say:
            // [the first character of] The next tainted SQL token failed [verification].
            // Else, if there is no tainted token in our understanding, then say
            // The next tainted SQL data failed [verification] with underflow.
            // This should happen for example when our verifier understands the immediate clean part of the query as being in a comment when it isn't.
            // Sybase Example:
            // <sql_tainted>##PKIITQT40_users_view<sql_tainted>_AUIHU
            // -> ##PKIITQT40_users_view_AUIHU
            // In the above query ##PKIITQT40_users_view is available to be exploited as part of the SQL query.
            // In example: 1<invalid_comment_opening_syntax>## WHERE cond='test'
            // The WHERE part should have been used to validate the data but it wasn't.
            if (tokenType != null) {
                String tokenDesc = tokenType.toString();
                // When the bounds fall outside the query, for example start 5 with end 3, only the
                // token's name is used.
                if ((query != null && tokenStart >= 0 && tokenEndExclusive >= tokenStart && (tokenEndExclusive <= query.length()))) {
                    // The initial capacity covers the name, a space, two quotes and the slice.
                    StringBuilder buffer = new StringBuilder((tokenEndExclusive - tokenStart) + tokenDesc.length() + 3);
                    buffer.append(tokenDesc).append(" \"");
                    buffer.append(query,
                                  tokenStart,
                                  tokenEndExclusive);
                    buffer.append('"');
                    desc = buffer.toString();
                } else {
                    desc = tokenDesc;
                }
            } else {
                // Without a token, the raw slice of the query becomes the description.
                desc = query.substring(tokenStart,
                                       tokenEndExclusive);
            }
        }
        return abort(reason,
                     abortIndex,
                     desc);
    }

    protected abstract NumericStateVerifier getNumericVerifier();

    /**
     * A single-character predicate; skip applies it character by character.
     */
    protected static interface CharChecker {

        public boolean matches(char c);
    }

    public static abstract class SyntaxVerifierFactory {

        /**
         * Only MySQL, MariaDB, MSSQL and Sybase have setting checks. The switch has no default, so
         * other vendors accept any settings unchecked.
         */
        private static final void verifySettings(DatabaseVendor vendor,
                                                 String[] settings) {
            switch (vendor) {
                case MYSQL:
                case MARIADB:
                    MySQLSyntaxVerifier.Factory.verifySettings(settings);
                    break;
                case MSSQL:
                    TransactSQLSyntaxVerifier.Factory.verifySettings(settings);
                    break;
                case SYBASE:
                    SybaseSyntaxVerifier.Factory.verifySettings(settings);
                    break;
            }
        }

        /**
         * @return A syntax verifier, otherwise null
         */
        public static final SQLSyntaxVerifier getSyntaxVerifier(DatabaseVendor vendor,
                                                                String[] settings) {
            if (vendor == null) {
                return null;
            }
            // Settings are validated before construction, so an invalid key throws
            // IllegalArgumentException and no verifier is built.
            verifySettings(vendor,
                           settings);
            // MySQL and MariaDB share one factory that receives the vendor. The Oracle, DB2 and
            // Postgres verifiers take no settings.
            switch (vendor) {
                case MYSQL:
                case MARIADB:
                    return MySQLSyntaxVerifier.Factory.create(settings,
                                                              vendor);
                case MSSQL:
                    return TransactSQLSyntaxVerifier.Factory.create(settings);
                case SYBASE:
                    return SybaseSyntaxVerifier.Factory.create(settings);
                case ORACLE:
                    return new OracleSQLSyntaxVerifier();
                case DB2:
                    return new DB2SyntaxVerifier();
                case POSTGRES:
                    return new PostgresSyntaxVerifier();
                // Any other vendor throws here; only a null vendor yields null.
                default:
                    throw new IllegalArgumentException("There is no SyntaxVerifier for this DatabaseVendor: " + vendor);
            }
        }

        /**
         * Throws if any of the settings is not one of the vendor specific setting keys.
         */
        static void verifySettings(String[] settings,
                                   Set<String> vendorSpecificSettingKeys) {
            // An empty settings array always passes, and a repeated valid key is accepted.
            for (String key : settings) {
                if (!vendorSpecificSettingKeys.contains(key)) {
                    throw new IllegalArgumentException("An invalid setting for a SQL vendor was provided.");
                }
            }
        }

        /**
         * Uses an exact, case-sensitive match, scanning linearly; equals is called on setting, so
         * a null entry in settings is simply skipped.
         */
        protected static boolean isSettingOn(String[] settings,
                                             String setting) {
            for (String conf : settings) {
                if (setting.equals(conf)) {
                    return true;
                }
            }
            return false;
        }
    }
}
