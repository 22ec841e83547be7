package valvirel.core.jaf;

/**
 * Thrown if a rule parameter has an invalid value meaning it cannot be transformed into its internal representation.
 *
 * This class is deprecated. Please extend specific exception that tells what exactly went wrong while linking the rules
 */
@Deprecated
public class InvalidRuleParameterException extends InvalidRuleException {

	/**
	 * Shared with the link-failure variant so both give the same message text.
	 */
	private static final String PREFIX = "invalid rule parameter: '";
	private static final String SUFFIX = "'";

	/**
	 * the 'complete' message built from the parameter
	 *
	 * @param parameter the parameter which made it invalid
	 * @return the complete message for this exception. All is known is the parameter making it invalid
	 */
	static String invalidRuleParameterMessage(final String parameter) {
		return PREFIX + parameter + SUFFIX;
	}

	/**
	 * @param parameter the invalid parameter which caused this.
	 */
	public InvalidRuleParameterException(final String parameter) {
		super(invalidRuleParameterMessage(parameter));
	}


    InvalidRuleParameterException(final String invalidParameter, final Exception cause) {
        super(invalidRuleParameterMessage(invalidParameter), cause);
    }

}
