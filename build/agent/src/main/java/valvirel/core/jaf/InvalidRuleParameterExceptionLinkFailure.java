package valvirel.core.jaf;

/**
 * Thrown if a rule parameter has an invalid value meaning it cannot be transformed into its internal representation.
 */
public class InvalidRuleParameterExceptionLinkFailure extends InvalidRuleExceptionLinkFailure {

	/**
	 * @param parameter the invalid parameter which caused this.
	 */
	public InvalidRuleParameterExceptionLinkFailure(final String parameter) {
		// Same message format as InvalidRuleParameterException, but this type is a link failure.
		super(InvalidRuleParameterException.invalidRuleParameterMessage(parameter));
	}

}
