package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.security.io.SecureBufferedReaderProxy;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.security.io.SecureServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public final class ServletRequestTraps {

	private static final boolean IS_DEBUG = DebugOptions.isDebug();

	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
	static CsrfStpHandle csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend());
	private static final CSRFOriginsHandle CSRF_ORIGINS_HANDLE = new CSRFOriginsHandle();
	private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();
	private static final SessionHandle SESSION_HANDLE = new SessionHandle();
	static Tainter tainter = new Tainter(TaintSource.HTTP_SERVLET);
	private static final CookieTainter COOKIE_TAINTER = new CookieTainter();

	private static void checkNull(Object target) {
		if (target == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Trap for Filter.doFilter.
	 *
	 * @param filter      instance of javax.servlet.Filter
	 * @param req         instance of javax.servlet.HttpServletRequest
	 * @param res         instance of javax.servlet.HttpServletResponse
	 * @param filterChain javax.servlet.FilterChain
	 * @throws Exception
	 * @throws IOException
	 */
	public static void doFilter(Object filter, Object req, Object res, Object filterChain) throws Exception, IOException {
		processServletRequest(filter, req, res, filterChain, true);
	}

	/**
	 * Trap for Servlet.service.
	 *
	 * @param servlet instance of javax.servlet.Servlet
	 * @param req     instance of javax.servlet.HttpServletRequest
	 * @param res     instance of javax.servlet.HttpServletResponse
	 * @throws Exception
	 * @throws IOException
	 */
	public static void servletService(Object servlet, Object req, Object res) throws Exception, IOException {
		processServletRequest(servlet, req, res, null, false);
	}

	/**
	 * Update security states and call the original servlet/Filter
	 * Processes both Servlet.service and Filter.doFilter methods; the request is blocked
	 * if the security rules forbid it.
	 *
	 * @param servletOrFilter an instance of javax.servlet.Servlet or javax.servlet.Filter (must not be null)
	 * @param req             a javax.servlet.HttpServletRequest
	 * @param res             a javax.servlet.HttpServletResponse
	 * @param filterChain     a javax.servlet.FilterChain (may be null for Servlet processing)
	 * @param isFilter        indicates whether 'servletOrFilter' is a filter or a servlet
	 */
	private static void processServletRequest(Object servletOrFilter, Object req, Object res, Object filterChain, boolean isFilter) throws Exception, IOException {
		checkNull(servletOrFilter);

		boolean isHttpServletRequest = ServletRequestAccess.get().isHttpServletRequest(req);
		boolean isHttpServletResponse = ServletResponseAccess.get().isHttpServletResponse(res);
		ThreadEvent event = ServletServiceEvent.startEvent();
		try {
			if (!isFilter) {
				// ServletResponseTraps.setContentLength reads the servlet of the response under this key
				ServletServiceEvent.setCurrentState(event, res, servletOrFilter);
			}
			boolean isAllowed = true;
			if (isHttpServletRequest && isHttpServletResponse) {
				if (IS_DEBUG) {
					VMLog.debug(LogCategory.HTTP, "Processing request URI: " + ServletRequestAccess.get().getRequestURI(req));
				}
				isAllowed = isHttpRequestAllowed(req, res, event);
			}
			if (isAllowed) {
				try {
					invokeServletOrFilter(servletOrFilter, req, res, filterChain, isFilter);
				} catch (Throwable t) {
					// uncatchable throwables carry the rule whose action has to be applied
					if (SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED && t instanceof UncatchableThrowable) {
						ServletSecurityController.applyAction(((UncatchableThrowable) t).getRuleCause());
					} else {
						ThrowableUtils.rethrowAsUncheckedException(t);
					}
				}
			}
		} finally {
			ThreadEvent.endEvent(event);
		}
	}

	private static boolean isHttpRequestAllowed(Object req, Object res, ThreadEvent event) throws Exception, IOException {
		try {
			setHttpSecurityStates(req, res);
			return performSecurityActions(event, req, res);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			// allow the request when exception
			return true;
		}
	}

	static void invokeServletOrFilter(Object servletOrFilter, Object req, Object res, Object filterChain, boolean isFilter) throws Exception, IOException {
		if (isFilter) {
			FilterAccess.get().doFilter(servletOrFilter, req, res, filterChain);
		} else {
			ServletAccess.get().service(servletOrFilter, req, res);
		}
	}

	private static void setHttpSecurityStates(Object req, Object res) {
		if (!ArmrRules.containsActiveRules()) {
			return;
		}
		try {
			ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			boolean respondTrap = ServletServiceEvent.getCurrentServletResponse(event) != null;
			if (!respondTrap) {
				ServletServiceEvent.setHttpRequestURI(event, ServletRequestAccess.get().getRequestURI(req));
				ServletServiceEvent.setHttpRequestMethod(event, ServletRequestAccess.get().getMethod(req));
			}
			ServletServiceEvent.seenHttpServletRequest(event, ServletRequestAccess.get().isHttpServletRequest(req));
			ServletServiceEvent.setCurrentHttpRequestURI(event, ServletRequestAccess.get().getRequestURI(req));

			if (!TaintData.IS_DISABLED_TAINT_METADATA) {
				ServletServiceEvent.setHttpCookiesCsv(event, encodeHttpCookiesToCsv(req));
				ServletServiceEvent.setHttpSessionID(event, getHttpSessionId(req));
				ServletServiceEvent.setLocalName(event, ServletRequestAccess.get().getLocalName(req));
				ServletServiceEvent.setRequestLocalAddress(event, ServletRequestAccess.get().getLocalAddr(req));
				ServletServiceEvent.setRequestRemoteIpAddress(event, ServletRequestAccess.get().getRemoteAddr(req));
				ServletServiceEvent.setRequestRemoteUser(event, ServletRequestAccess.get().getRemoteUserOrNull(req));
				ServletServiceEvent.setServerName(event, ServletRequestAccess.get().getServerName(req));
				ServletServiceEvent.setServletResponse(event, res);
			}
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				VMLog.debug(LogCategory.TAINTING, t);
			}
		}
	}

	/**
	 * @return the cookies of the request, represented as a string
	 * e.g., "Name0=Value0,Name1=Value1"
	 */
	static String encodeHttpCookiesToCsv(Object req) {
		Object[] cookies = ServletRequestAccess.get().getCookies(req);
		return encodeHttpCookiesToCsv(cookies);
	}

	/**
	 * Encodes the specified cookies to a CSV in the following form,
	 * and does encoding, in case the cookies contain commas and/or equals
	 * characters.
	 * e.g., "Name0=Value0,Name1=Value1"
	 */
	static String encodeHttpCookiesToCsv(Object[] cookies) {
		if (cookies == null || cookies.length == 0) {
			return "";
		}
		ArrayList<String> cookiesEscaped = new ArrayList<>(cookies.length);
		CookieAccess cookieAccess = CookieAccess.get();
		for (Object cookie : cookies) {
			if (cookie != null) {
				String cookieValuePair = cookieAccess.getName(cookie) + "=" + cookieAccess.getValue(cookie);
				cookiesEscaped.add(CefLogUtils.encodeSpecialCharacters(cookieValuePair));
			}
		}
		return StringUtils.join(cookiesEscaped, ",");
	}

	/**
	 * @return the HTTP session ID or "Unknown" if not available
	 */
	private static String getHttpSessionId(Object req) {
		try {
			Object httpSession = ServletRequestAccess.get().getSessionOrNull(req, false);
			if (httpSession == null) {
				return "Unknown";
			}
			return HttpSessionAccess.get().getId(httpSession);
		} catch (Throwable t) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(t);
			}
			return "Unknown";
		}
	}

	private static boolean performSecurityActions(ThreadEvent event, Object req, Object res) {
		if (event != null) {
			String httpMethod;
			if (HttpRuleBackend.isInputValidationEnabled()) {
				httpMethod = getMethod(req);
				if (StringUtils.isNullOrEmpty(httpMethod)) {
					return false;
				}
			} else {
				httpMethod = ServletRequestAccess.get().getMethod(req);
			}
			if (!csrfStpHandle.validateAndSetCSRFTokens(req, res)) {
				return false;
			}

			if (!CSRF_ORIGINS_HANDLE.hasValidOrigin(req, httpMethod)) {
				ServletServiceEvent.csrfOriginValidationFailed(event);
			}
			HEADER_HANDLE.setHttpResponseHeaders(res, event);
		}
		SESSION_HANDLE.regenerateSessionID(req);
		return true;
	}

	/**
	 * Validates, sanitizes and taints the value of a request parameter.
	 * Returns null after a failed CSRF origin validation or when the sanitizer reports an attack.
	 *
	 * @param req  a javax.servlet.HttpServletRequest
	 * @param name the name of the parameter
	 * @return the tainted value of the request parameter 'name', represented as a String
	 */
	public static String getParameter(Object req, String name) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}
		String value = ServletRequestAccess.get().getParameterOrNull(req, name);
		value = HttpRuleBackend.validateParameter(name, value);
		if (StringSanitizer.isSanitizationEnabled()) {
			String attribute = LoggingDetails.requestParameter(name);
			LoggingDetails details = new LoggingDetails(attribute);
			ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
			SanitizerResult result = StringSanitizer.logAndSanitize(value, details, uri);
			if (result == SanitizerResult.ATTACK) {
				return null;
			}
		}
		return tainter.taint(value);
	}

	/**
	 * Validates, sanitizes and taints the values of the parameter map.
	 * Returns an empty map after a failed CSRF origin validation.
	 *
	 * @param req a javax.servlet.HttpServletRequest
	 * @return the Map of the request parameters, represented as a Map
	 */
	@KeepClassMember
	public static Object getParameterMap(Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return CollectionsAccess.get().emptyMap();
		}
		Object map = ServletRequestAccess.get().getParameterMap(req);
		if (map == null || MapAccess.get().isEmpty(map)) {
			return map;
		}
		boolean isTaintingEnabled = tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
		boolean isSanitizationEnabled = StringSanitizer.isSanitizationEnabled();

		if (isTaintingEnabled || isInputValidationEnabled || isSanitizationEnabled) {
			// Map to be returned
			Object secureMap = MapAccess.get().newHashMap(MapAccess.get().size(map));
			Object iter = MapAccess.get().entrySetIterator(map);
			while (IteratorAccess.get().hasNext(iter)) {
				Object mapEntry = IteratorAccess.get().next(iter);
				Object parameterName = MapEntryAccess.get().getKey(mapEntry);
				Object value = MapEntryAccess.get().getValue(mapEntry);
				if ((parameterName instanceof String) && (value instanceof String[])) {
					String name = (String) parameterName;
					String[] values = (String[]) value;
					if (isInputValidationEnabled) {
						values = HttpRuleBackend.validateParameter(name, values);
						if (values == null) {
							continue;
						}
					}
					// sanitize the validated data
					if (StringSanitizer.isSanitizationEnabled()) {
						String attribute = LoggingDetails.requestParameterMap(name);
						LoggingDetails details = new LoggingDetails(attribute);
						ThreadEvent event = ServletServiceEvent.getCurrentEvent();
						String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
						SanitizerResult result = StringSanitizer.logAndSanitize(values, details, uri);
						if (result == SanitizerResult.ATTACK) {
							continue;
						}
					}
					if (isTaintingEnabled) {
						values = tainter.taint(values);
					}
					MapAccess.get().put(secureMap, name, values);
				} else {
					if (IS_DEBUG) {
						VMLog.debug(LogCategory.SERVLET, "Unknown type in getParameterMap()." +
								"Map element was not validated nor tainted.");
					}
					MapAccess.get().put(secureMap, parameterName, value);
				}
			}
			return CollectionsAccess.get().unmodifiableMap(secureMap);
		}
		return map;
	}

	/**
	 * Validates, sanitizes and taints the values of a request parameter.
	 * Returns null after a failed CSRF origin validation or when the sanitizer reports an attack.
	 *
	 * @param req the original javax.servlet.HttpServletRequest
	 * @return the tainted values of the parameter 'name', as an array of strings
	 */
	public static String[] getParameterValues(Object req, String name) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}
		String[] values = ServletRequestAccess.get().getParameterValues(req, name);
		if (values == null || values.length == 0) {
			return values;
		}
		if (HttpRuleBackend.isInputValidationEnabled()) {
			values = HttpRuleBackend.validateParameter(name, values);
		}
		// sanitize the validated data
		if (StringSanitizer.isSanitizationEnabled()) {
			String attribute = LoggingDetails.requestParameterValues(name);
			LoggingDetails details = new LoggingDetails(attribute);
			ThreadEvent event = ServletServiceEvent.getCurrentEvent();
			String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
			SanitizerResult result = StringSanitizer.logAndSanitize(values, details, uri);
			if (result == SanitizerResult.ATTACK) {
				return null;
			}
		}

		if (tainter.isTaintingEnabled()) {
			values = tainter.taint(values);
		}
		return values;
	}

	/**
	 * Processes parameter names for input validation and taint tracking.
	 * Returns an empty enumeration after a failed CSRF origin validation.
	 *
	 * @param req the original javax.servlet.HttpServletRequest
	 * @return an enumeration over the names of the parameters, represented as an enumeration of Strings
	 */
	public static Enumeration<String> getParameterNames(Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return CollectionsAccess.get().emptyEnumeration();
		}
		final Enumeration<String> parameterNames = ServletRequestAccess.get().getParameterNames(req);
		if (parameterNames == null || !parameterNames.hasMoreElements()) {
			return parameterNames;
		}
		boolean isTaintingEnabled = tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

		if (isTaintingEnabled || isInputValidationEnabled) {
			final ArrayList<String> validParameterNames;
			if (isInputValidationEnabled) {
				validParameterNames = new ArrayList<String>() {
					@Override
					public boolean add(String parameterName) {
						// drop names whose validated parameter value is null
						if (getParameter(req, parameterName) != null) {
							return super.add(tainter.taint(parameterName));
						}
						return false;
					}
				};
			} else {
				validParameterNames = new TaintedArrayList();
			}
			while (parameterNames.hasMoreElements()) {
				validParameterNames.add(parameterNames.nextElement());
			}
			return CollectionsAccess.get().enumerationFromArray(validParameterNames.toArray());
		}
		return parameterNames;
	}

	public static Object getReader(Object req) {
		ServletRequestAccess access = ServletRequestAccess.get();
		BufferedReader bufReader = (BufferedReader) access.getReader(req);
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		Object cachedBufReader = ServletServiceEvent.getCurrentStateValue(event, bufReader);
		if (cachedBufReader != null) {
			return cachedBufReader;
		}
		return newSecureBufferedReader(bufReader);
	}

	public static Object getInputStream(Object req) {

		ServletRequestAccess access = ServletRequestAccess.get();
		InputStream servletInputStream = (InputStream) access.getInputStream(req);
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();

		if (event == null) {
			return servletInputStream;
		}
		if (StringSanitizer.isSanitizationEnabled()) {
			ServletServiceEvent.setCurrentHttpRequestURI(event, access.getRequestURI(req));
			ServletServiceEvent.setRequestRemoteIpAddress(event, access.getRemoteAddr(req));
			ServletServiceEvent.setRequestLocalAddress(event, access.getLocalAddr(req));
			ServletServiceEvent.setRequestLocalPort(event, String.valueOf(access.getLocalPort(req)));
		}
		InputStream is = (InputStream) access.getInputStream(req);
		Object cachedIs = ServletServiceEvent.getCurrentStateValue(event, is);
		if (cachedIs != null) {
			return cachedIs;
		}
		return newSecureInputStream(is);
	}

	public static Object getSession(Object httpServletRequest, boolean create) {
		checkNull(httpServletRequest);
		Object httpSession = ServletRequestAccess.get().getSessionOrNull(httpServletRequest, create);
		if (httpSession == null) {
			return null;
		}
		try {
			if (csrfStpHandle.isRuleEnabled()) {
				csrfStpHandle.bindCSRFTokensToSession(httpSession);
			}
		} catch (Throwable t) {
			VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
			VMLog.debug(LogCategory.CSRF_STP, t);
		}
		try {
			if (HttpSessionAccess.get().isNew(httpSession)) {
				ThreadEvent event = ServletServiceEvent.getCurrentEvent();
				if (event != null) {
					String sessionId = HttpSessionAccess.get().getId(httpSession);
					ServletServiceEvent.setHttpSessionID(event, sessionId);
				}
			}
		} catch (Throwable t) {
			VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the ServletServiceEvent");
			VMLog.debug(LOG_CATEGORY, t);
		}
		return httpSession;
	}

	public static Object getSession(Object req) {
		return getSession(req, true);
	}

	/**
	 * Validates the HTTP method of the request.
	 *
	 * @return the validated method name
	 */
	public static String getMethod(Object req) {
		checkNull(req);
		String method = ServletRequestAccess.get().getMethod(req);
		return HttpRuleBackend.validateMethod(method);
	}

	private static boolean isCookieHeader(String name) {
		return name.toLowerCase().contains("cookie");
	}

	/**
	 * Validates and taints an HTTP header value.
	 * Returns null for cookie headers after a failed CSRF origin validation.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static String getHeader(Object req, String name) {
		checkNull(req);
		String value = ServletRequestAccess.get().getHeader(req, name);
		if (isCookieHeader(name)) {
			if (ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
				return null;
			}
		}
		value = HttpRuleBackend.validateRequestHeader(name, value);
		return tainter.taint(value);
	}

	/**
	 * Validates and taints each value of an HTTP header.
	 * Returns an empty enumeration for cookie headers after a failed CSRF origin validation.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static Enumeration<String> getHeaders(Object req, String name) {
		checkNull(req);

		final Enumeration<String> headers = ServletRequestAccess.get().getHeadersOrNull(req, name);
		if (headers == null || !headers.hasMoreElements()) {
			return headers;
		}
		try {
			boolean isCookieHeader = isCookieHeader(name);
			if (isCookieHeader) {
				if (ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent())) {
					return CollectionsAccess.get().emptyEnumeration();
				}
			}
			boolean isTaintingEnabled = tainter.isTaintingEnabled();
			boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

			if (isTaintingEnabled || isInputValidationEnabled) {
				final ArrayList<String> validHeaders;
				if (isInputValidationEnabled) {
					if (!isCookieHeader) {
						validHeaders = new ArrayList<String>() {
							@Override
							public boolean add(String value) {
								String validatedValue = HttpRuleBackend.validateRequestHeader(name, value);
								if (validatedValue != null) {
									return super.add(tainter.taint(validatedValue));
								}
								return false;
							}
						};
					} else {
						validHeaders = new ArrayList<String>() {
							@Override
							public boolean add(String cookieHeader) {
								cookieHeader = HttpRuleBackend.getValidatedCookieHeader(cookieHeader);
								if (cookieHeader != null) {
									return super.add(tainter.taint(cookieHeader));
								}
								return false;
							}
						};
					}
				} else {
					validHeaders = new TaintedArrayList();
				}
				while (headers.hasMoreElements()) {
					String value = headers.nextElement();
					validHeaders.add(value);
				}
				return CollectionsAccess.get().enumerationFromArray(validHeaders.toArray());
			}
		} catch (Throwable t) {
			VMLog.debugWithTrace(LogCategory.SERVLET, t);
			return ServletRequestAccess.get().getHeadersOrNull(req, name);
		}

		return headers;
	}

	/**
	 * Validates and taints the HTTP header names; null names are skipped.
	 *
	 * @return an enumeration over the names of the HTTP headers, represented as strings
	 */
	public static Enumeration<String> getHeaderNames(Object req) {
		checkNull(req);

		final Enumeration<String> headerNames = ServletRequestAccess.get().getHeaderNamesOrNull(req);
		if (headerNames == null || !headerNames.hasMoreElements()) {
			return headerNames;
		}
		boolean isTaintingEnabled = tainter.isTaintingEnabled();
		boolean isInputValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

		if (isTaintingEnabled || isInputValidationEnabled) {
			final ArrayList<String> validHeaderNames;
			if (isInputValidationEnabled) {
				validHeaderNames = new ArrayList<String>() {
					@Override
					public boolean add(String headerName) {
						// drop names whose validated header value is null
						if (getHeader(req, headerName) != null) {
							return super.add(tainter.taint(headerName));
						}
						return false;
					}
				};
			} else {
				validHeaderNames = new TaintedArrayList();
			}
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				if (headerName != null) {
					validHeaderNames.add(headerName);
				}
			}
			return CollectionsAccess.get().enumerationFromArray(validHeaderNames.toArray());
		}
		return headerNames;
	}

	/**
	 * Taints the returned path info.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static String getPathInfo(Object req) {
		checkNull(req);
		String param = ServletRequestAccess.get().getPathInfoOrNull(req);
		return tainter.taint(param);
	}

	/**
	 * Taints the returned translated path.
	 */
	public static String getPathTranslated(Object req) {
		checkNull(req);
		String param = ServletRequestAccess.get().getPathTranslatedOrNull(req);
		return tainter.taint(param);
	}

	/**
	 * Validates and taints the returned query string.
	 */
	public static String getQueryString(Object req) {
		checkNull(req);
		String query = ServletRequestAccess.get().getQueryStringOrNull(req);
		if (query != null && HttpRuleBackend.isInputValidationEnabled()) {
			query = InputValidationHandle.getValidatedQueryString(query);
		}
		return tainter.taint(query);
	}

	/**
	 * Taints the returned request URI.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static String getRequestURI(Object req) {
		checkNull(req);
		String param = ServletRequestAccess.get().getRequestURI(req);
		return tainter.taint(param);
	}

	/**
	 * Taints the returned request URL.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static StringBuffer getRequestURL(Object req) {
		checkNull(req);
		StringBuffer param = ServletRequestAccess.get().getRequestURL(req);
		return tainter.taint(param);
	}

	/**
	 * Taints the returned servlet path.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 */
	public static String getServletPath(Object req) {
		checkNull(req);
		String param = ServletRequestAccess.get().getServletPath(req);
		return tainter.taint(param);
	}

	/**
	 * Validates and taints the cookies of the request.
	 * Returns null after a failed CSRF origin validation.
	 *
	 * @param req javax.servlet.HttpServletRequest
	 * @return an array of tainted cookies, represented as cookie objects
	 */
	public static Object[] getCookies(Object req) {
		checkNull(req);
		if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
			return null;
		}
		Object[] cookies = ServletRequestAccess.get().getCookies(req);
		if (cookies == null) {
			return null;
		}
		if (HttpRuleBackend.isInputValidationEnabled()) {
			cookies = InputValidationHandle.getValidatedCookies(cookies);
		}
		COOKIE_TAINTER.taintCookies(cookies);
		return cookies;
	}

	/**
	 * An ArrayList of tainted strings
	 */
	public static final class TaintedArrayList extends ArrayList<String> {

		@Override
		public boolean add(String value) {
			return super.add(tainter.taint(value));
		}
	}

	private static Object newSecureInputStream(InputStream is) {
		if (!MarshalRuleStorage.isExternalXmlEnabled() && !StringSanitizer.isSanitizationEnabled()) {
			return is;
		}
		SecureInputStreamProxy proxy;
		try {
			proxy = new SecureServletInputStreamProxy(is);
		} catch (Throwable failed) {
			BuiltInSelfTest.SERVLET.failIfEnabled(failed);
			return is;
		}
		Object cachedIs = proxy.getImpl();
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		ServletServiceEvent.setCurrentState(event, is, cachedIs);
		return cachedIs;
	}

	private static Object newSecureBufferedReader(BufferedReader bufReader) {
		if (!MarshalRuleStorage.isExternalXmlEnabled()) {
			return bufReader;
		}
		SecureReaderProxy proxy;
		try {
			proxy = new SecureBufferedReaderProxy(bufReader);
		} catch (Throwable failed) {
			BuiltInSelfTest.SERVLET.failIfEnabled(failed);
			return bufReader;
		}
		Object cachedBufReader = proxy.getImpl();
		ThreadEvent event = ServletServiceEvent.getCurrentEvent();
		ServletServiceEvent.setCurrentState(event, bufReader, cachedBufReader);
		return cachedBufReader;
	}
}
