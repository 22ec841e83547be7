package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CSRFException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

/**
 * Csrf Synchronizer Token Pattern Handle.
 * 
 */
@Inaccessible
class CsrfStpHandle {	
    private static final int HTTP_ERROR_CODE = 403;
	private static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";

	private final CsrfStpBackend csrfStpBackend;

	CsrfStpHandle(CsrfStpBackend backend) {
		this.csrfStpBackend = backend;
	}

	/**
	 * Inserts CSRF token into the passed <code>httpSession</code>
	 * 
	 * @param httpSession, a HttpSession
	 */
	void bindCSRFTokensToSession(final Object httpSession) {
		String csrfToken = generateCsrfToken(); 
		for(String csrfTokenKey : CSRFHttpMethod.TOKEN_KEYS) {
			final String sessionCSRFToken = (String) HttpSessionAccess.get().getAttribute(httpSession, csrfTokenKey);	
			final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			final String eventCSRFToken = (String) ServletServiceEvent.getCurrentStateValue(event, csrfTokenKey);
			if (StringUtils.isNullOrEmpty(sessionCSRFToken) && StringUtils.isNullOrEmpty(eventCSRFToken)) {
				if (!csrfStpBackend.isSingleTokenEnabled()) {
					csrfToken = generateCsrfToken();
				}
				HttpSessionAccess.get().setAttribute(httpSession, csrfTokenKey, csrfToken);
				ServletServiceEvent.setCurrentState(event, csrfTokenKey, csrfToken);
			}
		}
	}

	/**
	 * Generates CSRF token
	 */
	String generateCsrfToken() {
		return NonceGenerator.generateUrlSafeNonce();
	}

	/**
	 * Validates CSRF token in the request, if found invalid returns enforce action
	 * 
	 * @param req, a HttpServletRequest
	 * @param res, a HttpServletResponse
	 * @return the response to enforce action
	 */
	boolean validateAndSetCSRFTokens(final Object req, final Object res) {
		try {
			if (!isRuleEnabled()) {
				return true;
			}
			// Validating the CSRF token
			if (isRequestCSRFTokenValid(req, res)) {
				setCSRFTokens(req);
				return true;
			}
			return false;
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return true;
		}
	}

	/**
	 * Set the CSRF tokens in the current event.
	 * 
	 * @param httpServletRequest the HTTP servlet request
	 */
	void setCSRFTokens(Object httpServletRequest) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();

		try {
			final StringBuffer requestURLBuffer = ServletRequestAccess.get().getRequestURL(httpServletRequest);
			if (requestURLBuffer != null) {
                String requestURL = requestURLBuffer.toString();
				if (!StringUtils.isNullOrEmpty(requestURL)) {
					ServletServiceEvent.setCurrentState(event, "X-Oceanic-Request-URL", requestURL);
				}
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
		}
        Object httpSession;

		try {
			httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, false);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return;
		}
        if (httpSession == null) {
			return;
		}
		try {
			for (final String csrfTokenKey : CSRFHttpMethod.TOKEN_KEYS) {
                String sessionCSRFToken = (String) HttpSessionAccess.get().getAttribute(httpSession, csrfTokenKey);
				ServletServiceEvent.setCurrentState(event, csrfTokenKey, sessionCSRFToken);
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
		}
	}

	public boolean isRuleEnabled() {
		return CsrfStpBackend.isRuleEnabled();
	}

	/**
	 * Returns the existing session of the request without creating one.
	 *
	 * @param request   the request
	 * @return the session if available, <code>null</code> otherwise
	 */
    static Object getSession(Object request) {
		try {
			return ServletRequestAccess.get().getSessionOrNull(request, false);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return null;
		}		
	}
	
	/**
	 * Check whether CSRF validation should be done for the current request, similar to the servlet filter.
	 * 
	 * @param httpServletRequest the http servlet request
	 * @return true, if validation should be done
	 */
	boolean isValidationRequiredForRequest(final Object httpServletRequest) {
		final Object httpSession = getSession(httpServletRequest);
		if (httpSession == null) {
			return false;
		}
		
		try {
			final String method = ServletRequestAccess.get().getMethod(httpServletRequest);
			final String contentType = ServletRequestAccess.get().getContentTypeOrNull(httpServletRequest);

			// Exclude multipart content
			if (HttpUtils.isMultipartContent(method, contentType)) {
				return false;
			}
			if (!CSRFHttpMethod.isSupported(method)) {
				return false;
			}
			if (isURIWhitelisted(ServletRequestAccess.get().getRequestURI(httpServletRequest))) {
				return false;				
			}
			if (!isRuleEnforcingProtectionForMethod(method)) {
				return false;
			} 		
			if (HttpSessionAccess.get().isNew(httpSession)) {
				return false;
			} 
			if (ServletRequestAccess.get().getHeader(httpServletRequest, "X-Requested-With") == null) {
				return true;
			} 		
			return csrfStpBackend.isValidateXRequestedWithHeaderEnabled();
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
		}
		return false;
	}

	/**
	 * Checks for CSRF vulnerability, if found vulnerable returns enforce action
	 * 
	 * @param httpServletRequest a HttpServletRequest
	 * @param httpServletResponse a HttpServletResponse
	 * @return true, only if request is not vulnerable to CSRF
	 * @throws IOException
	 */
	boolean isRequestCSRFTokenValid(final Object httpServletRequest, final Object httpServletResponse) throws IOException {
		if (!isValidationRequiredForRequest(httpServletRequest)) {
			return true;
		}

		Object httpSession = null;

		try {
			httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, false);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return true;
		}
		if (httpSession != null) {
			try {
				validateCSRFToken(httpSession, httpServletRequest);
			} catch (CSRFException e) {
				return applyCSRFAction(e.getMessage(), httpServletResponse);
			} catch (Throwable t) {
				if (BuiltInSelfTest.SERVLET.isEnabled()) {
					BuiltInSelfTest.SERVLET.fail(t);
				}
				return true;
			}
		}
		return true;
	}

    boolean isURIWhitelisted(String uri) {
		return this.csrfStpBackend.isURIWhitelisted(uri);
	}

    boolean isRuleEnforcingProtectionForMethod(String method) {
		return this.csrfStpBackend.isRuleEnforcingProtectionForMethod(method);
	}

	/**
	 * Validates the session token against the request token for the request method.
	 * 
	 * @param httpSession      - a HttpSession
	 * @param servletRequest - a ServletRequest
	 * @throws CSRFException
	 */
	private void validateCSRFToken(Object httpSession, Object servletRequest) throws CSRFException {
        CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(ServletRequestAccess.get().getMethod(servletRequest));
		
		if (!csrfHttpMethod.isSupported()) {
			return;
		}
			
		final String sessionCSRFToken = (String) HttpSessionAccess.get().getAttribute(httpSession, csrfHttpMethod.tokenKey());
		final String requestCSRFToken  = ServletRequestAccess.get().getParameterOrNull(servletRequest, csrfStpBackend.getRequestCSRFTokenName());
		
		CsrfStpBackend.verifyCSRFTokens(sessionCSRFToken, requestCSRFToken);
	}

	/**
	 * Apply the action associated with detection of a CSRF attack.
	 * 
	 * @param failingCondition, the failing condition string to include in report
	 * @param httpServletResponse the HTTP servlet response
	 * @return whether the request is allowed access to resource item
	 * @throws IOException if an enforced action is aborted due to I/O exception
	 */
    private boolean applyCSRFAction(String failingCondition, Object httpServletResponse)
			throws IOException {
        boolean allowed = this.csrfStpBackend.logAndApplyAction(failingCondition);
		if (!allowed) {
			ServletResponseAccess.get().sendError(httpServletResponse, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
		}
		return allowed;
	}

	/**
	 * Handle HTTP redirect location injection.
	 *
	 * @param location, the location URL
	 * @return the new location URL
	 */
	String handleHttpRedirect(final String location) {
		final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        final String requestURL = (String) ServletServiceEvent.getCurrentStateValue(event, "X-Oceanic-Request-URL");
        final String csrfToken = (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey());
		return handleHttpRedirect(location, requestURL, csrfToken);
	}
	
	/**
	 * Handle HTTP redirect location injection.
	 * 
	 * @param location, the original location URL
	 * @param requestURL, the request request URL (-> source)
	 * @param csrfToken, the CSRF token for redirect
	 * @return the new location URL
	 */
	String handleHttpRedirect(final String location, final String requestURL, final String csrfToken) {
		if (requestURL != null && csrfToken != null) {
			final CSRFInjector csrfInjector = new CSRFInjector(this.csrfStpBackend, csrfToken, null, requestURL);
			if (isHttpRedirectInjectable(csrfInjector, location)) {
				return injectTokenIntoLocation(csrfInjector, location);
			}
		} else {
			VMLog.debug(LogCategory.HTTP, "The method 'httpServletResponse' was invoked but it was not possible to inject the CSRF token due to NULL value(s) passed to the method.\n"
					+ "  requestURL = " + requestURL + "\n"
					+ "  csrfToken = " + csrfToken);
		}
		return location;
	}

	boolean isHttpRedirectInjectable(final CSRFInjector csrfInjector, final String location) {
		return csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, location);
	}

	String injectTokenIntoLocation(final CSRFInjector csrfInjector, final String location) {
		return csrfInjector.injectCSRFTokenIntoUrl(location);
	}
	
}
