/*
 * Answers CSRF rule questions by fetching the HTTP rule storage anew on every call, and compares
 * session and request tokens. When no HTTP storage exists each query falls back to its own
 * default: not enabled, allow the action, not whitelisted, protect only POST, validate
 * X-Requested-With, no single token, and the token name _X-CSRF-TOKEN. CSRFInjector relies on the
 * scheme, whitelist, method and token-name answers to decide where a token may go.
 */
package valvirel.core.jaf.csrf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class CsrfStpBackend {

	private static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
	private static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
	private static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";

	/**
	 * Compared by class name, so no Tomcat classes are needed to compile this.
	 */
	private static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";

	/**
	 * Matched case-insensitively against values such as "https" from URL.getProtocol.
	 */
	private static final String[] SCHEMES_SUPPORTED = {"HTTP", "HTTPS"};
	
	public static boolean isRuleEnabled(){ 
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

		if(httpRuleStorage == null){
			return false;
		}
		
		return !httpRuleStorage.getCsrfStpStorage().isEmpty();
	}

	boolean isSchemeSupported(String scheme) {
		for(String schemeSupported : SCHEMES_SUPPORTED){
			if(schemeSupported.equalsIgnoreCase(scheme)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true to continue when there is no storage or no CSRF rule; otherwise logs the
	 * condition and lets the rule decide.
	 */
	public boolean logAndApplyAction(String failingCondition){ 
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

		if(httpRuleStorage != null){
			CsrfStpRuleStorage csrfStpRuleStorage = httpRuleStorage.getCsrfStpStorage();
			if(csrfStpRuleStorage.isEmpty()){
				return true;
			} 
			
			csrfStpRuleStorage.logEvent(failingCondition);
			return csrfStpRuleStorage.isAllowed();
		}
		return true;
	}
	
	public boolean isURIWhitelisted(String uri) {
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

		if(httpRuleStorage == null){
			return false;
		}
		
		return httpRuleStorage.getCsrfStpStorage().isURIWhitelisted(uri);
	}
	

	/**
	 * Without configured methods only POST is protected, e.g. "post" gives true and "get" false.
	 */
	public boolean isRuleEnforcingProtectionForMethod(String method){
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

		if(httpRuleStorage != null){
			CsrfStpRuleStorage csrfStpRuleStorage = httpRuleStorage.getCsrfStpStorage();
			if(csrfStpRuleStorage.areMethodsConfigured()){
				return csrfStpRuleStorage.isMethodProtectionEnabled(method);
			} 
		}
		return CSRFHttpMethod.POST == CSRFHttpMethod.resolve(method);
	}

	public boolean isValidateXRequestedWithHeaderEnabled(){
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		// Defaults to validating when no storage exists.
		return httpRuleStorage == null || httpRuleStorage.getCsrfStpStorage().isValidateXRequestedWithHeaderEnabled();
	}

	public boolean isSingleTokenEnabled(){
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		return httpRuleStorage != null && httpRuleStorage.getCsrfStpStorage().isSingleTokenEnabled();
	}
	
	/**
	 * Checks run in order, so a request lacking both tokens reports the session token as missing;
	 * the final comparison is exact and case-sensitive.
	 */
	public static void verifyCSRFTokens(String sessionCSRFToken, String requestCSRFToken) throws CSRFException{
		if(StringUtils.isNullOrEmpty(sessionCSRFToken)){
			throw new CSRFException(LOG_MESSAGE_MISSING_SESSION_TOKEN);
		}

		if(StringUtils.isNullOrEmpty(requestCSRFToken)){
			throw new CSRFException(LOG_MESSAGE_MISSING_REQUEST_TOKEN);
		}

		if(!requestCSRFToken.equals(sessionCSRFToken)){
			throw new CSRFException(LOG_MESSAGE_TOKEN_MISMATCH);
		}
	}

	/**
	 * The parameter name to be used in redirects and links.
	 */
	public String getRequestCSRFTokenName() {
		HttpRuleStorage httpRuleStorage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);

		if(httpRuleStorage != null){
			return httpRuleStorage.getCsrfStpStorage().getCSRFTokenName();
		}
		
		return "_X-CSRF-TOKEN";
	}

	/**
	 * The servlet must be non-null; only the exact class matches, not a subclass.
	 */
	public boolean isDefaultServlet(Object servlet) {
		return servlet.getClass().getName().equals(TOMCAT_DEFAULT_SERVLET); 
	}
	
}
