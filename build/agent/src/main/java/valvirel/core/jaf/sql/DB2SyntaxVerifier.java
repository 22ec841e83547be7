/*
 * Tokenizes DB2 SQL for the shared SQLSyntaxVerifier base. identifyNextToken classifies the token
 * that starts at an index, and verifyNextToken then scans to its end. The scan returns the
 * exclusive end index, or a negated index when the token is malformed or unterminated.
 * Classification is ordered so that comments win over signed numbers, and literal prefixes win
 * over identifiers. Delimiters are the fallback, read from a static PREFIX_TREE. Each verify step
 * assumes identifyNextToken picked that token at the same index.
 */
package valvirel.core.jaf.sql;

import java.util.Arrays;

class DB2SyntaxVerifier extends SQLSyntaxVerifier<DB2Token> {

    // IF ADDING ONE TO THIS LIST, REMEMBER TO ALSO VERIFY IT!
    private final static String SINGLE_LINE_COMMENT_IDENTIFIER = "--";

    /**
     * verifyMultiLineComment looks for the closer only from two characters past this opener.
     */
    private final static String MULTILINE_COMMENT_OPEN_IDENTIFIER = "/*";

    private final static String MULTILINE_COMMENT_CLOSE_IDENTIFIER = "*/";

    /**
     * Each prefix constant ends with the opening quote, so skipping its full length lands on the
     * first body character. Matching uses startsWith and is case-sensitive.
     */
    private final static String HEX_LITERAL_IDENTIFIER = "X'";
    private final static String UNICODE_LITERAL_IDENTIFIER = "U&'";

    /**
     * N' and G' both yield GSTRING_LITERAL. Verification always skips the length of G', which
     * equals the length of N', so either form is handled.
     */
    private final static String GSTRING_N_LITERAL_IDENTIFIER = "N'";
    private final static String GSTRING_G_LITERAL_IDENTIFIER = "G'";
    private final static String GSTRING_UNICODE_LITERAL_IDENTIFIER = "GX'";
    private final static String UCS2_STRING_LITERAL_IDENTIFIER = "UX'";

    /**
     * Shared by all instances and filled once by the static initializer below. getDelimiterLength
     * asks it for the longest entry matching at an index.
     */
    private final static PrefixTree PREFIX_TREE = new PrefixTree();

    static
    {
        // Every entry is one or two characters long, matching the two delimiter token kinds. A
        // longer entry would still match, but identifyNextToken would turn it into UNKNOWN_TOKEN.
        PREFIX_TREE.addAll(Arrays.asList(
                // Operators and Special Characters
                "+","-","/","*",   // Arithmetic     ( +, - , *, /)
                "=","<",">","<>","<=",">=",  // Comparison     ( =, <, >, <>, <=, >=)
                "^=","^<","^>","!=","!<","!>","¬=","¬<","¬>",  // Miscellaneous ( ^=, ^<, ^>, !=, !<, !>, ¬=, ¬<, ¬>)
                ";","(",")","{","}",      // Superfluous    (;) statement ender
                ",",".",
                "!","\"","&","'","|","||","%","[","]","^","_","\\" // Reserved but not used
        ));
    }

    DB2SyntaxVerifier()
    {

    }

    /**
     * Has no fields, so one static instance serves every verifier. isSuffix returning false means
     * no character is treated as a numeric suffix, and asking for the SUFFIX state throws.
     */
    private final static NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier()
    {

        @Override
        protected NumericState nextStateForSuffix()
        {
            throw new IllegalStateException("SUFFIX is not a valid state for DB2SyntaxVerifier");
        }

        @Override
        protected boolean isDigit(final char nextChar)
        {
            return DIGIT_CHECKER.matches(nextChar);
        }

        @Override
        protected boolean isSuffix(final char nextChar)
        {
            return false;
        }

    };

    @Override
    protected NumericStateVerifier getNumericVerifier()
    {
        return NUMERIC_STATE_VERIFIER;
    }

    /**
     * Precondition: index < query.length(), because several checks read charAt(index) unguarded.
     * The order settles overlaps: comments come before numbers so "--" is not a sign, and numbers
     * come before delimiters so "-5" is one literal. Prefixed literals come before identifiers, so
     * X'0A' is not the identifier X.
     */
    @Override
    protected DB2Token identifyNextToken(final String query, final int index)
    {
        if(isSingleLineComment(query, index))
        {
            return DB2Token.SINGLE_LINE_COMMENT;
        }
        else if(isMultiLineComment(query, index))
        {
            return DB2Token.MULTI_LINE_COMMENT;
        }
        else if(isNumericLiteral(query, index))
        {
            return DB2Token.NUMERIC_LITERAL;
        }
        else if(isStringLiteral(query, index))
        {
            return DB2Token.STRING_LITERAL;
        }
        else if(isUnicodeLiteral(query, index))
        {
            return DB2Token.UNICODE_LITERAL;
        }
        else if(isHexadecimalLiteral(query, index))
        {
            return DB2Token.HEX_LITERAL;
        }
        else if(isGStringListeral(query, index))
        {
            return DB2Token.GSTRING_LITERAL;
        }
        else if(isUGStringListeral(query, index))
        {
            return DB2Token.UGSTRING_LITERAL;
        }
        else if(isUCS2StringLiteral(query, index))
        {
            return DB2Token.UCS2STRING_LITERAL;
        }
        else if(isQuotedIdentifier(query, index))
        {
            return DB2Token.QUOTED_IDENTIFIER;
        }
        else if(isHostVariable(query, index))
        {
            return DB2Token.HOST_VARIABLE;
        }
        else if(isIdentifier(query, index))
        {
            return DB2Token.IDENTIFIER;
        }

        // Reached only when nothing above matched. The longest PREFIX_TREE match sets the width,
        // so "<=" gives 2 rather than 1 for "<".
        int delimLength;
        if((delimLength = getDelimiterLength(query, index)) > 0)
        {
            switch(delimLength)
            {
                case 1:
                    return DB2Token.LENGTH_ONE_DELIMITER;

                case 2:
                    return DB2Token.LENGTH_TWO_DELIMITER;
                // A width of zero, or any width other than one or two, ends as UNKNOWN_TOKEN.
                default: // do nothing
            }
        }

        return DB2Token.UNKNOWN_TOKEN;


    }

    /**
     * Returns the exclusive end of the token at index, or a negative value when the token is
     * invalid; its magnitude shows where scanning stopped. Delimiter widths were already measured
     * during identification, so those cases just advance.
     */
    @Override
    protected int verifyNextToken(final DB2Token nextToken, final String query, final int index)
    {
        switch(nextToken)
        {
            case LENGTH_ONE_DELIMITER:
                return index + 1;
            case LENGTH_TWO_DELIMITER:
                return index + 2;
            case SINGLE_LINE_COMMENT:
                return verifySingleLineComment(query, index);
            case MULTI_LINE_COMMENT:
                return verifyMultiLineComment(query, index);
            case STRING_LITERAL:
                return verifyStringLiteral(query, index);
            case UNICODE_LITERAL:
                return verifyUnicodeLiteral(query, index);
            case NUMERIC_LITERAL:
                return verifyNumericLiteral(query, index);
            case IDENTIFIER:
                return verifyIdentifier(query, index);
            case QUOTED_IDENTIFIER:
                return verifyQuotedIdentifier(query, index);
            case HEX_LITERAL:
                return verifyHexadecimalLiteral(query, index);
            case GSTRING_LITERAL:
                return verifyGStringLiteral(query, index);
            case UGSTRING_LITERAL:
                return verifyUGStringLiteral(query, index);
            case UCS2STRING_LITERAL:
                return verifyUCS2StringLiteral(query, index);
            case HOST_VARIABLE:
                return verifyHostVariable(query, index);
            default:
                //the UNKNOWN input is invalid
                return index * -1;
        }
    }

    /**
     * True only when taintedToken is a comment kind and the same comment opener begins exactly at
     * taintedEndExclusiveIndex. Every other token kind yields false.
     */
    @Override
    protected boolean isComment(final DB2Token taintedToken, final String query, final int taintedEndExclusiveIndex)
    {
        if(taintedToken == DB2Token.SINGLE_LINE_COMMENT)
        {
            return isSingleLineComment(query, taintedEndExclusiveIndex);
        }
        else  if (taintedToken == DB2Token.MULTI_LINE_COMMENT)
        {
            return isMultiLineComment(query, taintedEndExclusiveIndex);
        }
        return false;
    }

    private boolean isSingleLineComment(final String query, final int index)
    {
        return query.startsWith(SINGLE_LINE_COMMENT_IDENTIFIER, index);
    }

    private boolean isMultiLineComment(final String query, final int index)
    {
        return query.startsWith(MULTILINE_COMMENT_OPEN_IDENTIFIER, index);
    }

    /**
     * A sign or a leading period is stepped over only when another character follows it. So "--5"
     * is left to the comment check, and a trailing "+" or "." is not a number.
     */
    private boolean isNumericLiteral(final String query, final int indexArg)
    {
        int index = indexArg;
        char c = query.charAt(index);
        final int queryLength = query.length();

        if(c == '-' || c == '+')
        {
            //before we change the index here, we need to check if it's a comment
            if(isSingleLineComment(query, index))
            {
                return false;
            }
            else if(index + 1 >= queryLength)
            {
                return false;
            }
            else
            {
                c = query.charAt(++index);
            }
        }

        if(c == '.')
        {
            if(index + 1 >= queryLength)
            {
                return false;
            }
            else
            {
                c = query.charAt(++index);
            }
        }

        return DIGIT_CHECKER.matches(c);
    }

    private boolean isStringLiteral(final String query, final int index)
    {
        final char c = query.charAt(index);
        return c == '\''; //single quote
    }

    private boolean isHexadecimalLiteral(final String query, final int index)
    {
        return isPrefixedLiteral(query, index, HEX_LITERAL_IDENTIFIER);
    }

    private boolean isUnicodeLiteral(final String query, final int index)
    {
        return isPrefixedLiteral(query, index, UNICODE_LITERAL_IDENTIFIER);
    }

    private boolean isGStringListeral(final String query, final int index)
    {
        return isPrefixedLiteral(query, index, GSTRING_G_LITERAL_IDENTIFIER)
                || isPrefixedLiteral(query, index, GSTRING_N_LITERAL_IDENTIFIER);
    }

    private boolean isUGStringListeral(final String query, final int index)
    {
        return isPrefixedLiteral(query, index, GSTRING_UNICODE_LITERAL_IDENTIFIER);
    }

    private boolean isUCS2StringLiteral(final String query, final int index)
    {
        return isPrefixedLiteral(query, index, UCS2_STRING_LITERAL_IDENTIFIER);
    }

    /**
     * Requires the whole prefix to fit before matching. Because matching is case-sensitive, a
     * lowercase x'0A' is not taken as a hex literal here.
     */
    private boolean isPrefixedLiteral(final String query, final int index,
                                      final String prefixIdentifier)
    {
        if(index +  (prefixIdentifier.length() - 1) >= query.length())
        {
            return false;
        }
        return query.startsWith(prefixIdentifier, index);
    }

    private boolean isQuotedIdentifier(final String query, final int index)
    {
        final char c = query.charAt(index);
        return c == '\"' /* double quote*/ ;
    }

    /**
     * A colon at the very end of the query is rejected, so verifyHostVariable always has at least
     * one character after ':'. That character need not be a valid name character.
     */
    private boolean isHostVariable(final String query, final int index)
    {
        if(index + 1 >= query.length())
        {
            return false;
        }

        return query.startsWith(":", index);
    }

    /**
     * Only the first character is tested, and only with the letter-or-digit checker. '$', '_' and
     * characters from U+0080 up are accepted only later, by verifyIdentifier.
     */
    private boolean isIdentifier(final String query, final int index)
    {
        final char c = query.charAt(index);
        final boolean isValidAscii = LETTER_OR_DIGIT_CHECKER.matches(c);
        return isValidAscii;
    }

    private int getDelimiterLength(final String query, final int index)
    {
        return PREFIX_TREE.getLongestPrefixLength(query, index);
    }

    /**
     * Starts one past the first '-', since the second '-' is never a line break. The returned end
     * includes the break: after \n, after \r\n taken as one unit, or after a lone \r. Example: "--
     * a\r\nX" meets \r at 4, sees \n at 5 and returns 6. Without any break the comment runs to the
     * query length.
     */
    private int verifySingleLineComment(final String query, final int indexArg)
    {
        final int queryLength = query.length();
        int index = indexArg + 1;
        while(index < queryLength)
        {
            final char c = query.charAt(index);
            if(c == '\n')
            {
                return index + 1;
            }
            else if(c == '\r')
            {
                if(++index < queryLength)
                {
                    if(query.charAt(index) == '\n')
                    {
                        //so we exit the loop on the proper index
                        index++;
                    }
                }
                return index;
            }
            index++;
        }

        return queryLength;
    }

    private int verifyMultiLineComment(final String query, final int start)
    {
        final int foundIndex = query.indexOf(MULTILINE_COMMENT_CLOSE_IDENTIFIER, start + 2);
        return (foundIndex >= 0)  ? foundIndex + 2 : foundIndex;
    }

    private int verifyStringLiteral(final String query, final int indexArg)
    {
        final int queryLength = query.length();
        //start after the open quote
        final int index = indexArg + 1;
        return verifyString(query, index, queryLength);
    }

    private int verifyUnicodeLiteral(final String query, final int indexArg)
    {
        return verifyPrefixedStringLiteral(query, indexArg, UNICODE_LITERAL_IDENTIFIER);
    }

    private int verifyHexadecimalLiteral(final String query, final int indexArg)
    {
        return verifyPrefixedStringLiteral(query, indexArg, HEX_LITERAL_IDENTIFIER);
    }

    private int verifyUGStringLiteral(final String query, final int indexArg)
    {
        return verifyPrefixedStringLiteral(query, indexArg, GSTRING_UNICODE_LITERAL_IDENTIFIER);
    }

    private int verifyGStringLiteral(final String query, final int indexArg)
    {
        return verifyPrefixedStringLiteral(query, indexArg, GSTRING_G_LITERAL_IDENTIFIER);
    }

    private int verifyUCS2StringLiteral(final String query, final int indexArg)
    {
        return verifyPrefixedStringLiteral(query, indexArg, UCS2_STRING_LITERAL_IDENTIFIER);
    }

    /**
     * Adding the prefix length skips the letters and the opening quote in one step before the
     * shared string scan.
     */
    private int verifyPrefixedStringLiteral(final String query, final int indexArg,
                                            final String prefixIdentifier)
    {
        final int queryLength = query.length();
        //start after the open quote
        final int index = indexArg + prefixIdentifier.length();
        return verifyString(query, index, queryLength);
    }

    /**
     * Scans to the closing quote, treating two quotes in a row as an escaped quote and continuing
     * past both. Example: "'it''s'" sees quotes at 3 and 4 as an escape, closes at 6 and returns
     * 7. An unterminated literal returns the negated query length.
     */
    private int verifyString(final String query, int index, final int queryLength)
    {
        while(index < queryLength)
        {
            final char c = query.charAt(index);
            if(c == '\'') //close quote
            {
                if(++index < queryLength)
                {
                    //There is not a close quote immediately after the first quote to escape
                    if(query.charAt(index) != '\'') { return index; }
                }
                else
                {
                    return index;
                }
            }
            index++;
        }

        return queryLength * -1;
    }
    /**
     * Accepts '$', '_' and letters or digits after the colon, and stops at the first other
     * character without failing. So ":host.var" ends at the period, and ": " yields just the
     * colon.
     */
    private int verifyHostVariable(final String query, final int indexArg)
    {
        final int queryLength = query.length();

        int index = indexArg + 1; //skip the : open host variable identifier

        while(index < queryLength)
        {
            final char c = query.charAt(index);

            if(c == '$' || c =='_' || LETTER_OR_DIGIT_CHECKER.matches(c))
            {
                index++;
            }
            else
            {
                //if the character is not valid to continue the host variable,
                //then the host variable must be over
                //...even if it's an invalid usage with something like a period, e.g. :host.variable
                return index;
            }
        }
        return index;
    }

    /**
     * terminalChar is the opening character, and both callers reach here only on a double quote.
     * The first later double quote closes the identifier, and a period right after it continues
     * into the next part. Example: "\"A\".B" closes at 2, sees '.' at 3, verifies B from 4 and
     * returns 5. A missing closing quote gives the negated query length.
     */
    private int verifyQuotedIdentifier(final String query, final int indexArg)
    {
        final char terminalChar = query.charAt(indexArg);
        final int queryLength = query.length();
        int index = indexArg + 1; //skip the opening "
        while(index < queryLength)
        {
            final int c = query.charAt(index);

            //check (U+0001 - U+FFFF)
            final boolean isOutsideValidRange = (c < 0x0001 || c > 0xFFFF);
            if(isOutsideValidRange)
            { return queryLength * -1; }

            if(c == 0x0022) //double quote
            {
                if(terminalChar == '\"')  /*double quote*/
                {
                    index++;
                    if(index >= queryLength)
                    {
                        return index;
                    }
                    else if(isMultiPartIdentifier(query, index))
                    {
                        return verifyMultiPartIdentifier(query, index + 1 /*skip ., already verified*/);
                    }
                    else
                    {
                        return index;
                    }
                }
            }

            index++;
        }

        return queryLength * -1;
    }

    /**
     * IDENTIFIER: IDENTIFIER PERIOD IDENTIFIER
     * @param query the query to be looked at.
     * @param indexArg the index into the string
     * @return a potentially negative index.
     */
    private int verifyIdentifier(final String query, final int indexArg)
    {
        // Continues over '$', '_', letters or digits, and every character from U+0080 up; the
        // upper bound is always true for a char. Any other character ends this part unless it is a
        // period, which chains into verifyMultiPartIdentifier. Example: "T." meets the period at 1
        // and returns -2, because nothing follows it.
        final int queryLength = query.length();
        int index = indexArg + 1;//start after first identifier character.

        while(index < queryLength)
        {
            final char c = query.charAt(index);
            final boolean isValidAscii = c == '$'
                    || c == '_'
                    || LETTER_OR_DIGIT_CHECKER.matches(c);

            final boolean isValidUnicode = c >= 0x0080 && c <= 0xFFFF;
            if(isValidAscii || isValidUnicode)
            {
                index++;
            }
            else
            {
                //if the character is not valid to continue the identifier,
                //then the identifier must be over even if it's an old-fashion identifier (one period)
                if(isMultiPartIdentifier(query, index))
                {
                    return verifyMultiPartIdentifier(query, index + 1 /*skip the previously verified period*/);
                }
                else
                {
                    return index;
                }
            }
        }
        return queryLength;
    }

    private boolean isMultiPartIdentifier(final String query, final int index)
    {
        if(index < query.length())
        {
            final char nextChar = query.charAt(index);
            return nextChar == '.';
        }
        else
        {
            return false;
        }
    }

    /**
     * Verifies the part after a period, quoted or plain. Because each part verifier can chain
     * again, any number of parts is accepted. A trailing period, or one followed by something that
     * cannot start an identifier, returns the negated position after it.
     */
    private int verifyMultiPartIdentifier(final String query, final int indexArg)
    {
        if(indexArg >= query.length())
        {
            return indexArg * -1;
        }
        else if(isQuotedIdentifier(query, indexArg))
        {
            return verifyQuotedIdentifier(query, indexArg);
        }
        else if(isIdentifier(query, indexArg))
        {
            return verifyIdentifier(query, indexArg);
        }
        else
        {
            return indexArg * -1;
        }
    }

    /**
     * Relies on isNumericLiteral having accepted this index, which guarantees a character after
     * any sign and after a leading period, so these unguarded charAt calls stay in range. A
     * leading period starts the state machine in DECIMAL instead of FIRST_DIGIT.
     */
    private int verifyNumericLiteral(final String query, final int indexArg)
    {
        int index = indexArg;

        char c = query.charAt(index);

        if(c == '+' || c == '-')
        {
            index++;
            c = query.charAt(index);
        }

        NumericStateVerifier.NumericState currentState = NumericStateVerifier.NumericState.FIRST_DIGIT;

        if(c == '.')
        {
            currentState = NumericStateVerifier.NumericState.DECIMAL;
            index++;
            c = query.charAt(index);
        }


        if(!getNumericVerifier().isDigit(c))
        {
            return index * -1;
        }

        // Each round skips a run of digits and feeds the first non-digit to the state machine.
        // After an exponent state, up to two more characters are fed in the same round, each only
        // if it exists.
        int potentialNextIndex = index;
        final int queryLength = query.length();

        //the initial set up above, has already verified the initial index.
        while((potentialNextIndex = skipDigits(query, index, queryLength)) < queryLength)
        {
            currentState = getNumericVerifier().verifyNumericState(currentState, query.charAt(potentialNextIndex));

            if(currentState == NumericStateVerifier.NumericState.EXPONENT && potentialNextIndex + 1 < queryLength)
            {
                // the next index must at least be evaluated
                potentialNextIndex++;
                currentState = getNumericVerifier().verifyNumericState(currentState, query.charAt(potentialNextIndex));
            }

            if(currentState == NumericStateVerifier.NumericState.EXPONENT_SIGN && potentialNextIndex + 1 < queryLength)
            {
                potentialNextIndex++;
                currentState = getNumericVerifier().verifyNumericState(currentState, query.charAt(potentialNextIndex));
            }

            // An end state stops with potentialNextIndex on the character that ended the number;
            // otherwise the next round starts just after the consumed character.
            if(currentState.isEnd())
            {
                break;
            }
            else
            {
                //the next index for which we must check is the next index
                index = potentialNextIndex + 1;
            }
        }

        // If the state is not yet complete, the character at index, when present, gets one more
        // step before validity is judged. A valid number returns potentialNextIndex, and an
        // invalid one returns its negation.
        if(!currentState.isComplete() && index < queryLength)
        {
            currentState = getNumericVerifier().verifyNumericState(currentState, query.charAt(index));
        }

        return currentState.isValid() ? potentialNextIndex : potentialNextIndex * -1;
    }

    @Override
    protected DB2Token getUnknownToken()
    {
        return DB2Token.UNKNOWN_TOKEN;
    }


    @Override
    protected DB2Token getLengthOneDelimiterToken() {
        return DB2Token.LENGTH_ONE_DELIMITER;
    }


    @Override
    public DatabaseVendor getDatabaseVendor()
    {
        return DatabaseVendor.DB2;
    }
}
