package valvirel.core.armr.http;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

/**
 * Interface between the servlet filter and the ARMR Http rules so request input can be validated
 * against them
 */
@Inaccessible
public final class HttpRuleBackend {
	public static boolean isInputValidationEnabled() {
		HttpRuleStorage storage = getHttpRuleStorage();

		return storage != null && storage.hasInputValidationRules();
	}

	/**
	 * Null values give null. Without HTTP rule storage the values pass unchanged. Otherwise a
	 * single rejected value rejects the whole array by returning null.
	 */
	public static String[] validateParameter(String name, String[] values) {
		if(values == null) {
			return null;
		}

		HttpRuleStorage storage = getHttpRuleStorage();
		if (storage == null) return values;

        for (String s : values) {
            if (validateParameter(storage, name, s) == null) {
                return null;
            }
        }

		return values;
	}

    private static HttpRuleStorage getHttpRuleStorage() {
        return (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
    }

    /**
	 * Validates the value of a parameter specified by
	 * <code>name</code> against the ARMR Http parameter validation rules
	 * whose path matches the current request URI
	 * 
	 * @param name the parameter name
	 * @param value the parameter value
	 * @return null if a rule was matched that forbids the parameter value or the parameter
	 * value otherwise.
	 */
	public static String validateParameter(String name, String value) {
		if(value == null) {
			return null;
		}

		HttpRuleStorage storage = getHttpRuleStorage();
		if (storage == null) return value;

        return validateParameter(storage, name, value);
	}

	private static String validateParameter(HttpRuleStorage storage, String name, String value) {
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		// The URI is read from the servlet event of the current thread.
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		
		return storage.validateParameter(uri, name, value);
	}

	/**
	 * Loops over all cookies, retains only those cookies which are valid according to the ARMR Http
	 * cookie validation rules whose path matches the current request URI and constructs a cookie header
	 * out of just the valid cookies
	 * If all the cookies in the provided cookieHeader are valid, the same reference to the cookieHeader
	 * String is returned
	 *
	 * @param cookieHeader
	 * @return the cookie header containing only the valid cookies
	 */
	public static String getValidatedCookieHeader(String cookieHeader) {
		if(cookieHeader == null || cookieHeader.length() == 0) {
			return cookieHeader;
		}

		// Each pair splits on the first '=' only, so a value may contain '='. A pair without '='
		// is validated with an empty value. The name is trimmed; the value is not.
		String[] cookiePairs = cookieHeader.split(";");
		StringBuilder validatedCookieHeader = new StringBuilder();
		boolean foundInvalid = false;

		for(String cookiePair : cookiePairs) {
			String[] cookieNameValue = cookiePair.split("=", 2);
			String cookieName = cookieNameValue[0].trim();
    		String cookieValue = cookieNameValue.length > 1 ? cookieNameValue[1] : "";

			String validatedValue = validateRequestCookie(cookieName, cookieValue);

            if(validatedValue != null) {
				// Accepted pairs are kept verbatim, including their leading spaces. For example,
				// 'a=1; b=2; c=3' with b rejected builds 'a=1; c=3;' before the final trim. If
				// every pair is rejected, the builder stays empty.
				validatedCookieHeader.append(cookiePair).append(';');
			}

            else {
				foundInvalid = true;
			}
		}

		if(!foundInvalid) {
			return cookieHeader;
		}

		return StringUtils.trimCharacter(validatedCookieHeader.toString().trim(), ';');

	}

	/**
	 * Validates the value of a cookie specified by
	 * <code>name</code> against the ARMR Http cookie validation rules
	 * whose path matches the current request URI
	 *
	 * @param name the cookie name
	 * @param value the cookie value
	 * @return null if a rule was matched that forbids the cookie value or the cookie
	 * value otherwise.
	 */
	public static String validateRequestCookie(String name, String value) {
		HttpRuleStorage storage = getHttpRuleStorage();

		if(storage == null) {
			return value;
		}

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);

		return storage.validateCookie(uri, name, value);
	}

	/**
	 * Validates the value of a header specified by
	 * <code>name</code> against the ARMR Http header validation rules
	 * whose path matches the current request URI
	 *
	 * @param name the header name
	 * @param value the header value
	 * @return null if a rule was matched that forbids the header value or the header
	 * value otherwise.
	 */
	public static String validateRequestHeader(String name, String value) {
		if(value == null) {
			return null;
		}

		HttpRuleStorage storage = getHttpRuleStorage();

		if(storage == null) {
			return value;
		}

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);

		return storage.validateHeader(uri, name, value);
	}

	public static String validateMethod(String method) {
		if(method == null) {
			return null;
		}

		HttpRuleStorage storage = getHttpRuleStorage();

		if(storage == null) {
			return method;
		}

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);

		return storage.validateMethod(uri, method);
	}

	private static ArmrHttp getHeaderInjectionRule(HttpRuleStorage storage) {
		// Skips the URI lookup entirely when no header injection rules are stored.
		if(!storage.hasHeaderInjectionRules()) {
			return null;
		}

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		return storage.getHeaderInjectionRule(uri);
	}

	private static ArmrHttp getCookieInjectionRule(HttpRuleStorage storage) {
		if(!storage.hasCookiesInjectionRules()) {
			return null;
		}

		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
		return storage.getCookieInjectionRule(uri);
	}

	/**
	 * Only COOKIES and HEADERS are handled. Any other type returns null after the self-test check.
	 */
	private static ArmrHttp getInjectionRule(ArmrHttpInjectionType injectionType, HttpRuleStorage storage) {
		if(injectionType == ArmrHttpInjectionType.COOKIES) {
			return getCookieInjectionRule(storage);
		} else if(injectionType == ArmrHttpInjectionType.HEADERS) {
			return getHeaderInjectionRule(storage);
		} else {
			BuiltInSelfTest.ARMR.failIfEnabled(injectionType, "COOKIES and HEADERS are the only possibilities");

            return null;
		}
	}

	/**
	 * True when a cookie injection rule applies to the current URI.
	 */
	public static boolean shouldPerformCRLFInjectionAttackOnCookies() {
		HttpRuleStorage storage = getHttpRuleStorage();

		return storage != null && getInjectionRule(ArmrHttpInjectionType.COOKIES, storage) != null;
	}

	public static boolean validateCRLFInjectionAttackOnCookies(String type, String name, String input) {
		return validateCRLFInjectionAttack(ArmrHttpInjectionType.COOKIES, type, name, input);
	}

	public static boolean validateCRLFInjectionAttackOnHeaders(String type, String name, String input) {
		return validateCRLFInjectionAttack(ArmrHttpInjectionType.HEADERS, type, name, input);
	}

	private static boolean validateCRLFInjectionAttack(ArmrHttpInjectionType injectionLocation, String type,
													   String name, String input) {
		HttpRuleStorage storage = getHttpRuleStorage();
		ArmrHttp rule;

		// Returns true only when a rule applies, the input holds a tainted newline and the rule's
		// action is protect. Logging happens whenever the rule asks for it, whether or not the
		// action is protect.
		if(storage != null && (rule = getInjectionRule(injectionLocation, storage)) != null) {
			if(!containsTaintedCRLF(input)) {
				return false;
			}

			if(rule.getAction().shouldLog() == ArmrBoolean.TRUE) {
				CefEvent event = storage.getLogger().buildRuleExecutionEvent(
						rule, "HTTP response header injection", CefEventLimits.isAboveLimit(rule));
                event.addExtension("componentType", type);
                event.addExtension("componentName", name);
                event.addExtension("componentValue", input);
                event.commit();
			}

			return HttpArmrRuleReader.isProtectAction(rule);
		}

		return false;
	}

	/**
	 * Only a newline character that carries taint data counts; untainted newlines are ignored. The
	 * taint array is indexed by character position in the input.
	 */
	private static boolean containsTaintedCRLF(String input) {
		if(StringUtils.isNullOrEmpty(input)) {
			return false;
		}

		TaintData[] taintData = TaintBackend.getTaintData(input);
		int inputLength = input.length();

		for(int i = 0; i < inputLength; i++) {
			char c = input.charAt(i);

			if(taintData[i] != null && StringUtils.isNewLine(c)) {
				return true;
			}
		}

		return false;
	}
}
