/*
 * Decides whether a POST request that has a session passes a CSRF origin check. It compares the
 * values of the Origin, Referer and X-Forwarded-For headers with the Host and X-Forwarded-Host
 * headers. hasValidOrigin needs a current thread event and the HTTP rule storage, and returns true
 * whenever a precondition is not met. If the CSRF storage lists always-allowed hosts, a source
 * header matching one of them accepts the request at once. Otherwise the source values go to the
 * host comparison, where a missing source or a mismatch is logged and settled by the storage's
 * isAllowed. Any Throwable raised while checking is reported to the servlet self-test, and the
 * request is then allowed.
 */
package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.DomainNameUtils;

/**
 * CSRF Origins Handle .
 * 
 */
@Inaccessible
class CSRFOriginsHandle {
	/**
	 * When this flag is set, hasSession looks for the named cookie instead of asking the servlet
	 * API for a session.
	 */
	private static final boolean IS_SESSION_COOKIE_SPECIFIED_BY_USER = Flag
			.isSpecifiedByUser("oceanic.SessionCookieName");
	private static final String SESSION_COOKIE_NAME = Flag
			.getValue("oceanic.SessionCookieName");

	/**
	 * The order is kept in the collected arrays: sourceHosts[i] always holds the value of
	 * SOURCE_HEADERS[i], absent headers as null, and these arrays are what gets logged.
	 */
	private static final String[] SOURCE_HEADERS = { "Origin", "Referer",
			"X-Forwarded-For" };
	private static final String[] TARGET_HEADERS = { "Host", "X-Forwarded-Host" };

	/**
	 * With a user-named cookie, the cookie being present counts as a session even if no servlet
	 * session exists; otherwise an existing session is looked up without creating one.
	 */
	private boolean hasSession(Object request) {		
		if (IS_SESSION_COOKIE_SPECIFIED_BY_USER) {
			return null != CookieAccess.getCookieValue(ServletRequestAccess.get().getCookies(request), SESSION_COOKIE_NAME);
		}	
			return CsrfStpHandle.getSession(request) != null;
	}

	/**
	 * Case-insensitive, so "post" passes; "GET" or null gives false.
	 */
	private boolean isSupportedHttpMethod(final String httpMethod) {
        return CSRFHttpMethod.POST.name().equalsIgnoreCase(httpMethod);
	}

    /**
     * Reports false when no event is bound to the current thread.
     */
    public boolean hasCSRFOriginValidationFailed() {
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		if (event != null) {
			return ServletServiceEvent.hasCSRFOriginValidationFailed(event);
		}
		return false;
	}

	/**
	 * True means the request may proceed; a missing thread event lets it through unchecked.
	 */
	boolean hasValidOrigin(Object request, String httpMethod) {
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		if (event == null) {			
			return true;
		}
		HttpRuleStorage storage = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
		// Method and storage checks run first, so the cookie or session lookup and the URI rule
		// lookup happen only for POST requests.
		if ( storage != null
				&& isSupportedHttpMethod(httpMethod)
				&& hasSession(request) 
			&& storage.shouldValidateUriCSRFOrigins(ServletServiceEvent.getCurrentHttpRequestURI(event)) ) {
			// Failures inside validation are caught below, and the method then falls through to
			// allow the request.
			try {
				final CsrfRuleStorage csrfRuleStorage =	storage.getCsrfStorage();
				if (csrfRuleStorage.hasAlwaysAllowedHosts()) {
					final String[] sourceHosts = validateWithAllowedHosts(request, csrfRuleStorage);
					// Null here means an allowed host matched, so the origin comparison is
					// skipped.
					if (sourceHosts == null) {
						return true;
					}
					return validateWithHostHeaders(csrfRuleStorage, request, sourceHosts);
				}
				return validateWithHostHeaders(csrfRuleStorage, request);
			} catch (Throwable t) {
				if (BuiltInSelfTest.SERVLET.isEnabled()) {
					BuiltInSelfTest.SERVLET.fail(t);
				}
			}
		}
		return true;
	}

	/**
	 * Returns null as soon as any non-null source header is an allowed host; otherwise returns all
	 * three raw values so the caller need not read the headers again.
	 */
	private static String[] validateWithAllowedHosts(final Object request, final CsrfRuleStorage csrfStorage) {
		final String[] sourceHosts = new String[SOURCE_HEADERS.length];
		for (int i = 0; i < SOURCE_HEADERS.length; i++) {
			final String sourceHeaderValue = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
			if (sourceHeaderValue != null && csrfStorage.isAllowedHost(sourceHeaderValue)) {
				return null;
			}
			sourceHosts[i] = sourceHeaderValue;
		}
		return sourceHosts;
	}

	private static boolean validateWithHostHeaders(final CsrfRuleStorage csrfRuleStorage, final Object request) {
		final String[] sourceHosts = new String[SOURCE_HEADERS.length];
		for (int i = 0; i < SOURCE_HEADERS.length; i++) {
			sourceHosts[i] = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
		}
		return validateWithHostHeaders(csrfRuleStorage, request, sourceHosts);
	}

	private static boolean validateWithHostHeaders(final CsrfRuleStorage csrfRuleStorage, final Object request, final String[] sourceHosts) {
		// No usable source value means no comparison is possible, so the configured action decides
		// the outcome.
		if (!ArraysUtils.containsElements(sourceHosts)) {
			return applyAction(csrfRuleStorage, "Missing source origin");
		}

		final String[] targetHosts = new String[TARGET_HEADERS.length];
		for (int i=0; i < TARGET_HEADERS.length; i++) {
			String targetHost = ServletRequestAccess.get().getHeader(request, TARGET_HEADERS[i]);
			if (targetHost != null) {
				// A port is dropped, e.g. "shop.example:8443" becomes "shop.example"; a colon at
				// index 0 leaves the value unchanged.
				final int portDelimiterIndex = targetHost.indexOf(':');
				if (portDelimiterIndex > 0) {
					targetHost = targetHost.substring(0, portDelimiterIndex);
				}
				// The first source value that lies in the target's domain accepts the request;
				// later headers are not read.
				for (final String sourceHost : sourceHosts) {
					if (sourceHost != null && DomainNameUtils.isUrlInDomain(sourceHost, targetHost)) {
						return true;
					}
				}
				// Only non-matching, present targets are stored for the log; absent headers stay
				// null.
				targetHosts[i] = targetHost;
			}
		}
		return applyAction(csrfRuleStorage, "Source origin does not match target origin", sourceHosts, targetHosts);
	}

	/**
	 * The event is always logged, and the storage's isAllowed result decides whether a failed
	 * check still lets the request through.
	 */
	static boolean applyAction(final CsrfRuleStorage csrfRuleStorage, final String reason, final String[] origins, final String[] targets) {
		csrfRuleStorage.logEvent(reason, origins, targets);
		return csrfRuleStorage.isAllowed();
	}

	/**
	 * Used when there were no source values, so there are no origins or targets to report.
	 */
	private static boolean applyAction(final CsrfRuleStorage csrfRuleStorage, final String reason) {
		return applyAction(csrfRuleStorage, reason, null, null);
	}

}
