package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.logging.CefEvent;

/**
 * A rule configured with the header as parameter. This class is immutable.
 */
@Inaccessible
public final class HeaderRule extends BaseRule {

	private final String headerName;
	private final String headerValue;
	private final String headerNameInLowerCase;

	public HeaderRule(String configuredParameter, Action action, ArmrActionableRule armrRule)
			throws InvalidRuleException {

		super(configuredParameter, action, armrRule);

		// Splits at the first '=' only, so the value may hold '=': "X-Id=a=b" gives name "X-Id"
		// and value "a=b".
		final String[] parameterValuePair = parameter.split("=", 2);

		if (isParameterInvalid(parameterValuePair))
			throw new InvalidRuleException("Invalid header rule parameter '" + parameter + "'");

		headerName = parameterValuePair[0].trim();
		headerValue = parameterValuePair[1].trim();
		headerNameInLowerCase = headerName.toLowerCase();
	}

	/**
	 * 1. parameter pair must contain length equal to 2 2. parameter pair first element - header name must be non-empty
	 * 3. parameter pair second element - header value must be non-empty
	 * 4. complete parameter must not contain the string "\n"
	 *
	 */
	private boolean isParameterInvalid(final String[] parameterValuePair) {
		// Rejects a parameter holding a backslash followed by 'n'. Blank name or value parts are
		// also rejected after trimming.
		return parameterValuePair.length != 2 || parameterValuePair[0].trim().length() == 0 ||
				parameterValuePair[1].trim().length() == 0 || parameter.contains("\\n");
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getHeaderValue() {
		return headerValue;
	}

	public String getHeaderNameInLowerCase() {
		return headerNameInLowerCase;
	}

	@Override
	public void logEvent(String headerName) {
		if (!shouldLog)
			return;

		CefEvent event = makeCefEvent(headerName);
		// Logs the name passed in, whose case may differ from the configured name.
		event.addExtension("httpHeaderName", headerName);
		event.commit();
	}

}
