package valvirel.core.jaf.sql;

import valvirel.core.config.BuiltInSelfTest;

/**
 * State machine for numeric literals. The caller skips each run of digits and feeds only the
 * character that follows it. For "2.5E+3" the states pass FIRST_DIGIT, DECIMAL, EXPONENT,
 * EXPONENT_SIGN and LAST_DIGIT.
 */
abstract class NumericStateVerifier
{
    
    /**
     * Computes the numeric state that follows the given state when the given
     * character is read.
     *
     * @param prevState the numeric state before this character
     * @param nextChar the next character to verify
     * @return The next NumericState
     */
    protected final NumericState verifyNumericState(final NumericState prevState, final char nextChar)
    {
        switch(prevState)
        {
            case FIRST_DIGIT:
                return nextStateForFirstDigit(nextChar);
            case DECIMAL:
                return nextStateForDecimal(nextChar);
            case EXPONENT:
                return nextStateForExponent(nextChar);
            case EXPONENT_SIGN:
                return nextStateForExponentSign(nextChar);
            case LAST_DIGIT:
                return nextStateForLastDigit(nextChar);
            case SUFFIX:
                return nextStateForSuffix();
            case VALID_END:
                return nextStateForValidEnd();
            case INVALID_END:
                return nextStateForInvalidEnd();
            default:
                // Reached only if NumericState gains a constant with no case here; null is
                // returned after the failure is reported.
                BuiltInSelfTest.SQL.fail("Unknown numeric state " + prevState);
        }
        return null;
    }
    
    /**
     * Get the next state given a character which follows a valid "FIRST_DIGIT".
     * <p>
     * The next state must be one of:
     * <ul>
     *      <li>{@link NumericState#DECIMAL}</li>
     *      <li>{@link NumericState#EXPONENT}</li>
     *      <li>{@link NumericState#SUFFIX}</li>
     *      <li>{@link NumericState#VALID_END}</li>
     * </ul>
     *
     * @param nextChar the character after the digits
     * @return the next state
     */
    protected NumericState nextStateForFirstDigit(final char nextChar)
    {
        // The character that ends a digit run decides the next state. Any character not listed
        // ends the literal without being part of it.
        if (nextChar == '.') {
            return NumericState.DECIMAL;
        }
        if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;
        }
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        
        return NumericState.VALID_END;
    }
    
    /**
     * Get the next state given a character which follows a valid "DECIMAL".
     * <p>
     * The next state must be one of:
     * <ul>
     *      <li>{@link NumericState#EXPONENT}</li>
     *      <li>{@link NumericState#SUFFIX}</li>
     *      <li>{@link NumericState#VALID_END}</li>
     * </ul>
     *
     * @param nextChar the character after the decimal digits
     * @return the next state
     */
    protected NumericState nextStateForDecimal(final char nextChar)
    {
        // A second '.' ends the literal, so "1.2.3" stops at the second dot.
        if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;
        }
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        
        return NumericState.VALID_END;
    }
    
    /**
     * Get the next state given a character which follows an "EXPONENT".
     * <p>
     * The next state must be one of:
     * <ul>
     *      <li>{@link NumericState#EXPONENT_SIGN}</li>
     *      <li>{@link NumericState#INVALID_END}</li>
     *      <li>{@link NumericState#LAST_DIGIT}</li>
     * </ul>
     *
     * @param nextChar the character after the exponent marker
     * @return the next state
     */
    protected NumericState nextStateForExponent(final char nextChar)
    {
        // An exponent needs a sign or a digit next; "1ex" ends in INVALID_END.
        if (nextChar == '-' || nextChar == '+') {
            return NumericState.EXPONENT_SIGN;
        }
        
        if (isDigit(nextChar))
        {
            return NumericState.LAST_DIGIT;
        }
        
        return NumericState.INVALID_END;
    }
    
    /**
     * Get the next state given a character which follows an "EXPONENT_SIGN".
     * <p>
     * The next state must be one of:
     * <ul>
     *      <li>{@link NumericState#INVALID_END}</li>
     *      <li>{@link NumericState#LAST_DIGIT}</li>
     * </ul>
     *
     * @param nextChar the character after the exponent sign
     * @return the next state
     */
    protected NumericState nextStateForExponentSign(final char nextChar)
    {
        if (isDigit(nextChar))
        {
            return NumericState.LAST_DIGIT;
        }
        return NumericState.INVALID_END;
    }
    
    /**
     * Get the next state given a character which follows a valid "LAST_DIGIT".
     * <p>
     * The next state must be one of:
     * <ul>
     *      <li>{@link NumericState#SUFFIX}</li>
     *      <li>{@link NumericState#VALID_END}</li>
     * </ul>
     *
     * @param nextChar the character after the exponent digits
     * @return the next state
     */
    protected NumericState nextStateForLastDigit(final char nextChar)
    {
        // After exponent digits, a further 'e' or '.' simply ends the literal.
        if (isSuffix(nextChar))
        {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }
    
    /**
     * Get the next state after a "SUFFIX".
     *
     * @return the next state
     */
    protected abstract NumericState nextStateForSuffix();
    
    /**
     * Returns true if the given character is a valid digit for a numeric literal.
     *
     * @param nextChar the next character
     * @return true if nextChar is a digit
     */
    protected abstract boolean isDigit(char nextChar);
    
    /**
     * Return true if the given character is a valid suffix character for a numeric literal.
     *
     * @param nextChar the next character
     * @return true if nextChar is a suffix character
     */
    protected abstract boolean isSuffix(char nextChar);
    
    /**
     * Gets the next state after a "VALID_END", which is always "VALID_END".
     *
     * @return the next state
     */
    protected NumericState nextStateForValidEnd()
    {
        // End states absorb every further character, so the result cannot change once an end state
        // is reached.
        return NumericState.VALID_END;
    }
    
    /**
     * Gets the next state after an "INVALID_END", which is always "INVALID_END".
     *
     * @return the next state
     */
    protected NumericState nextStateForInvalidEnd()
    {
        return NumericState.INVALID_END;
    }
    
    public static enum NumericState
    {
        FIRST_DIGIT,
        DECIMAL,
        EXPONENT,
        EXPONENT_SIGN,
        LAST_DIGIT,
        SUFFIX,
        VALID_END,
        INVALID_END;
        
        /**
         * Returns true if this state is an end state (VALID_END or INVALID_END)
         * @return true if this state is an end state
         */
        public boolean isEnd()
        {
            return (this == VALID_END || this == INVALID_END);
        }
        
        /**
         * Returns true if this state is complete and valid.
         * @return true if this state is complete and valid
         */
        public boolean isValid()
        {
            // FIRST_DIGIT, DECIMAL and LAST_DIGIT are valid final states: "42" at the end of a
            // query never leaves FIRST_DIGIT and still verifies.
            return (this != NumericState.INVALID_END && isComplete());
        }
        
        /**
         * Returns true if this state is complete (not an EXPONENT or EXPONENT_SIGN, which require a following digit)
         * @return true if this state is complete
         */
        public boolean isComplete()
        {
            return (this != NumericState.EXPONENT && this != NumericState.EXPONENT_SIGN);
        }
    }
}
