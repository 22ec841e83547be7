package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

@SuppressWarnings("JavaDoc")
final class ServletResponseTraps
{
    /**
     * Lower-cased once at class load, so matching is case-insensitive. "writer", "stream" and
     * "jsp" are matched as substrings, so a list such as "writer,jsp" disables both, while "all"
     * must be the whole value.
     */
    private static final String DISABLE_OUTPUT_VERIFIERS = Flag.getValue("oceanic.DisableHttpOutputVerifiers").toLowerCase();
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
    /**
     * Used only to reach the instance factory methods below.
     */
    private static final ServletResponseTraps INSTANCE = new ServletResponseTraps();

    private static final String LOCATION_HEADER = "Location";

    private ServletResponseTraps() {
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();
    /**
     * The handle shares its backend with setContentLength, so both act on one CSRF state.
     */
    private static final CsrfStpHandle CSRF_STP_HANDLE = new CsrfStpHandle(CSRF_STP_BACKEND);
    private static final RedirectHandle REDIRECT_HANDLE = new RedirectHandle();
    private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();

    private static final String[] HTML_CONTENT_TYPES;

    static
    {
        HTML_CONTENT_TYPES = new String[]{"text/html"};
    }

    /**
     * Caller guarantees a non-empty value. The match is a case-insensitive prefix after trimming,
     * so " Text/HTML; charset=UTF-8" counts as HTML.
     */
    private static boolean isSupportedContentType(String contentType) {
        contentType = contentType.trim();
        for (String type : HTML_CONTENT_TYPES) {
            if (contentType.regionMatches(true, 0, type, 0, type.length())) {
                return true;
            }
        }
        return false;
    }

    private static boolean xssRuleForURIEnabled() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
            if (requestURI != null) {
                return XssBackend.shouldEnforceHTMLLexing(requestURI);
            }
        }
        return false;
    }
    /**
     * Unlike xssRuleForURIEnabled, a null URI is still passed on, so a default XSS rule can apply
     * without a URI.
     */
    private static boolean xssRuleForURIorDefaultEnabled() {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event != null) {
            String requestURI = ServletServiceEvent.getCurrentHttpRequestURI(event);
            return (XssBackend.getXssRuleForUriOrDefault(requestURI) != null);
        }
        return false;
    }

    /**
     * A null or empty content type is treated like HTML and falls through to the rule checks at
     * the end.
     */
    private static boolean shouldCreateVerifier(Object response, Object output, String contentType) {
        if (response != null && output != null) {
            // Always ignore objects of our own.
            if (output.getClass().getName().startsWith("valvirel")) {
                return false;
            }
            // Do not create a verifier, if the response is not HttpServletResponse..
            if (!ServletResponseAccess.get().isHttpServletResponse(response)) {
                return false;
            }
            // A given content type that is not HTML is only verified when the URI enforces HTML lexing.
            if (!StringUtils.isNullOrEmpty(contentType)) {
                if (!isSupportedContentType(contentType)) {
                    return xssRuleForURIEnabled();
                }
            }
        } else {
            // Without a response or output object there is nothing to verify.
            if (IS_DEBUG) {
                VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
            }
            return false;
        }
        // HTML output needs a verifier if an XSS rule applies to this URI or by default, or if the
        // CSRF STP rule is on.
        return xssRuleForURIorDefaultEnabled() ||  CSRF_STP_HANDLE.isRuleEnabled();
    }

    /**
     * Will try to obtain the actual content type from the HttpServletResponse object.
     */
    private static String getContentType(Object response) {
        String contentType;
        try {
            // Any failure yields null, which shouldCreateVerifier then treats as HTML.
            contentType = ServletResponseAccess.get().getContentType(response);
        }
        catch (Exception failed) {
            VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of the" +
                    "Servlet response: " + response);
            contentType = null;
        }
        return contentType;
    }


    // PrintWriter proxy ----------------------------------------------------------------------------------------------

    private static synchronized Object newPrintWriter(String contentType, Object output) {
        ServletOutputVerifier verifier = INSTANCE.newPrintWriterVerifier(contentType, output);
        // A null verifier means construction failed, and the caller keeps the unwrapped output.
        if (verifier == null) {
            return output;
        }
        return getVerifiedOutput(verifier, output);
    }


    // JSPWriter proxy ------------------------------------------------------------------------------------------------

    private static synchronized Object newJspWriter(String contentType, Object output) {
        ServletOutputVerifier verifier = INSTANCE.newJspWriterVerifier(contentType, output);
        if (verifier == null) {
            return output;
        }

        // Classes that cannot be proxied get an uninitialized instance of the same class instead.
        if (shouldTrapWithZombieClass(output)) {
            Object zombieInstance = UnsafeUtils.allocateInstance(output.getClass());
            // Tag the instance with the verifier
            Tag tag = TagAccessor.getTag(zombieInstance);
            tag.reference = verifier;
            // Cache the instance for the original JspWriter
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            // The instance is handed out only when it can be cached against the original output.
            // Otherwise the unwrapped output is used.
            if (event != null) {
                ServletServiceEvent.setCurrentState(event, output, zombieInstance);
                return zombieInstance;
            }
            return output;
        }
        return getVerifiedOutput(verifier, output);
    }

    private static final String[] ZOMBIED_CLASSES;

    static
    {
        // Compared by exact class name, so subclasses of these classes are proxied normally.
        ZOMBIED_CLASSES = new String[] {
                "weblogic/servlet/internal/ServletOutputStreamImpl".replace('/','.'),
                "weblogic/servlet/jsp/JspWriterImpl".replace('/', '.')
        };
    }

    /**
     * Checks whether the class of the output is one that is trapped with a zombie instance.
     *
     * @param output output object to check
     * @return true if we cannot add our verifier as a proxy on 'output'
     */
    private static boolean shouldTrapWithZombieClass(Object output) {
        for (String zombiedClass : ZOMBIED_CLASSES) {
            if (zombiedClass.equals(output.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    // OutputStream proxy ---------------------------------------------------------------------------------------------

    private static synchronized Object newServletOutputStream(String contentType, Object output) {
        ServletOutputVerifier verifier = INSTANCE.newServletOutputStreamVerifier(contentType, output);
        if (verifier == null) {
            return output;
        }
        if (shouldTrapWithZombieClass(output)) {
            OutputStream zombieInstance = (OutputStream) UnsafeUtils.allocateInstance(output.getClass());
            // Tag the instance with the verifier
            Tag tag = TagAccessor.getTag(zombieInstance);
            tag.reference = verifier;
            // Cache the instance for the original output stream
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                ServletServiceEvent.setCurrentState(event, output, zombieInstance);
                return zombieInstance;
            }
            return output;
        }
        return getVerifiedOutput(verifier, output);
    }

    /**
     * Gets the verified output from the verifier and caches it for the original output.
     *
     * @param verifier the constructed verifier
     * @param output Servlet API output provided by user as instance we are verifying.
     * @return final output to use
     */
    private static Object getVerifiedOutput(ServletOutputVerifier verifier, Object output) {
        Object verifiedOutput = verifier.getVerifiedOutput();
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Callers reach this only after a lookup found a current event. The cache maps the
        // original output to its wrapper, so later calls for the same original get the same
        // wrapper.
        ServletServiceEvent.setCurrentState(event, output, verifiedOutput);
        return verifiedOutput;
    }

    private ServletOutputVerifier newPrintWriterVerifier(String contentType, Object output) {
        try {
            // Any Throwable, including errors, is reported to the self-test and turned into null,
            // so a failing proxy never breaks the response.
            return new ServletPrintWriterProxy(contentType, output);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    private ServletOutputVerifier newJspWriterVerifier(String contentType, Object output) {
        try {
            return new JspWriterProxy(contentType, output);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    private ServletOutputVerifier newServletOutputStreamVerifier(String contentType, Object output) {
        try {
            return new ServletOutputStreamProxy(contentType, output);
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return null;
        }
    }

    /**
     * We check to see that the given output is already cached in the current thread state.
     *
     * @param output PrintWriter object to check in cache.
     * @return tainted PrintWriter from cache
     */
    private static Object lookupPrintWriter(Object output, String contentType) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Without a current event there is no place to cache the verifier.
        if (event == null) {
            return output;
        }
        // A cache hit returns the wrapper made earlier in this event, so repeated getWriter calls
        // do not stack verifiers.
        Object prevWriter = ServletServiceEvent.getCurrentStateValue(event, output);
        if (prevWriter != null) {
            return prevWriter;
        }
        // Create a proxy
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: "
                    + output.getClass().getName());
        }
        return newPrintWriter(contentType, output);
    }

    static Object invokeGetWriter(Object response) throws IOException
    {
        // The real call runs outside the try, so its IOException or IllegalStateException reaches
        // the caller as it would without the trap.
        Object output = ServletResponseAccess.get().getWriter(response);
        try {
            if (DISABLE_OUTPUT_VERIFIERS.contains("writer") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: "
                            + output.getClass().getName());
                }
                return output;
            }

            String contentType = getContentType(response);
            // This one wrapper class, matched by its full name, is never given a writer verifier.
            if (!shouldCreateVerifier(response, output, contentType)
                    || "oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(output.getClass().getName())) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + output
                                    + " with content-type: " + contentType
                    );
                }
                return output;

            }
            Object taintedWriter = lookupPrintWriter(output, contentType);
            // A null result falls back to the original writer.
            return (taintedWriter == null) ? output : taintedWriter;
        }
        catch (Throwable t) {
            // Anything failing after the real call is reported, and the unwrapped output is
            // returned.
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    /**
     * Looks up the verified output cached for the given output stream, or creates a new verifier.
     */
    private static Object lookupOutputStream(String contentType, Object output) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Without a current event there is no place to cache the verifier.
        if (event == null) {
            return output;
        }
        Object prevOutput = ServletServiceEvent.getCurrentStateValue(event, output);
        if (prevOutput != null) {
            return prevOutput;
        }
        // Create a proxy
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Creating new StreamWriter verifier for class: "
                    + output.getClass().getName());
        }
        return newServletOutputStream(contentType, output);
    }

    static Object invokeGetOutputStream(Object response) throws IOException {
        Object output = ServletResponseAccess.get().getOutputStream(response);
        try {
            // Same as the writer path but keyed on "stream", with no per-class exclusion.
            if (DISABLE_OUTPUT_VERIFIERS.contains("stream") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: "
                            + output.getClass().getName());
                }
                return output;
            }

            String contentType = getContentType(response);
            if (!shouldCreateVerifier(response, output, contentType)) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + output
                                    + " with content-type: " + contentType
                    );
                }
                return output;
            }
            Object taintedWriter = lookupOutputStream(contentType, output);
            return (taintedWriter == null) ? output : taintedWriter;
        }
        catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    /**
     * Looks up the tainted JspWriter cached for the given output, or creates a new verifier.
     *
     * @param output JspWriter object to check.
     * @return the tainted JspWriter
     */
    private static Object lookupJspWriter(Object output, String contentType) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        // Without a current event there is no place to cache the verifier.
        if (event == null) {
            return output;
        }
        Object prevWriter = ServletServiceEvent.getCurrentStateValue(event, output);
        if (prevWriter != null) {
            return prevWriter;
        }
        // Create a proxy
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + output.getClass().getName());
        }
        return newJspWriter(contentType, output);
    }

    /**
     * Wrap a JspWriter (the Object 'output') or get an already wrapped and tainted JSP writer.
     *
     * @param output JspWriter as Object
     * @return either output (if not trapped) or tainted implementation.
     */
    private static Object getJspWriter(Object output, Object jspPageContext) {
        try {
            if (DISABLE_OUTPUT_VERIFIERS.contains("jsp") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
                if (IS_DEBUG) {
                    VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: "
                            + output.getClass().getName());
                }
                return output;
            }

            // The content type comes from the page context's response. A null response makes
            // shouldCreateVerifier return false.
            Object response = JspContextAccess.get().getResponse(jspPageContext);

            String contentType = getContentType(response);
            if (!shouldCreateVerifier(response, output, contentType)) {
                return output;
            }
            Object taintedWriter = lookupJspWriter(output, contentType);
            return (taintedWriter == null) ? output : taintedWriter;
        }
        catch (Throwable t) {
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            return output;
        }
    }

    /**
     * getOut and popBody both go through getJspWriter, so the writer restored by popBody is also
     * wrapped or taken from the cache.
     */
    static Object invokeGetOut(Object jspPageContext) {
        Object output = JspContextAccess.get().getOut(jspPageContext);
        // Get the proxy instance
        return getJspWriter(output, jspPageContext);
    }

    static Object invokePopBody(Object jspPageContext) {
        Object output = JspContextAccess.get().popBody(jspPageContext);
        // Get the proxy instance
        return getJspWriter(output, jspPageContext);
    }

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Throws a NullPointerException for a null object, as a call on the response itself would.
     */
    private static void checkNull(Object anyObject) {
        if (anyObject == null) {
            throw new NullPointerException();
        }
    }

    /**
     * When the CSRF STP rule is on and this response maps to a servlet that is not the default
     * servlet, the Content-Length call is skipped entirely.
     */
    static void setContentLength(Object httpServletResponse, int length) {
        checkNull(httpServletResponse);
        if (CSRF_STP_HANDLE.isRuleEnabled()) {
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (event != null) {
                Object servlet = ServletServiceEvent.getCurrentStateValue(event, httpServletResponse);
                if (servlet != null && !CSRF_STP_BACKEND.isDefaultServlet(servlet)) {
                    return;
                }
            }
        }
        ServletResponseAccess.get().setContentLength(httpServletResponse, length);
    }

    /**
     * Checks the tainted attributes of the cookie for CRLF injection before adding it to the response.
     *
     * @param httpServletResponse the HttpServletResponse object
     * @param cookie a created Cookie object
     */
    public static void addCookie(Object httpServletResponse, Object cookie) {
        // Only tainted attributes are checked, in the order name, value, domain, path, comment.
        // The cookie name is passed as context each time, and the first check returning true drops
        // the whole cookie.
        if (HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies()) {
            String name = CookieAccess.get().getName(cookie);
            if (TaintBackend.isTainted(name)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-name", name, name)) {
                    return;
                }
            }
            String value = CookieAccess.get().getValue(cookie);
            if (TaintBackend.isTainted(value)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-value", name, value)) {
                    return;
                }
            }
            String domain = CookieAccess.get().getDomain(cookie);
            if (TaintBackend.isTainted(domain)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-domain", name, domain)) {
                    return;
                }
            }
            String path = CookieAccess.get().getPath(cookie);
            if (TaintBackend.isTainted(path)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-path", name, path)) {
                    return;
                }
            }
            String comment = CookieAccess.get().getComment(cookie);
            if (TaintBackend.isTainted(comment)) {
                if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-comment", name, comment)) {
                    return;
                }
            }
        }
        ServletResponseAccess.get().addCookie(httpServletResponse, cookie);
    }

    /**
     * Checks the header for CRLF injection and unvalidated redirects before adding it to the
     *   given HttpServletResponse object.
     *
     * @param httpServletResponse the HttpServletResponse object
     * @param name the name of the header to create
     * @param value the value of the header to create
     */
    public static void addHeader(Object httpServletResponse, String name, String value) {
        checkNull(httpServletResponse);

        // The name must be non-null. "Location" is matched ignoring case and surrounding spaces.
        boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        boolean isNameTainted = TaintBackend.isTainted(name);
        // Taint is read from the original value before the CSRF rewrite below can replace it.
        boolean isValueTainted = TaintBackend.isTainted(value);

        // Order matters: name and value CRLF checks, the redirect check, the CSRF rewrite, then
        // the header rule. Any check returning true drops the header.
        if (isNameTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
                return;
            }
        }

        if (isValueTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
                return;
            }
        }

        if (isLocationHeader && isValueTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            boolean isAttackAndRuleInDeny = REDIRECT_HANDLE.isRedirectAttack(httpServletResponse, value);
            if (isAttackAndRuleInDeny) {
                return;
            }
        }

        // The rewrite applies to every Location value, tainted or not, and runs after the checks
        // so they see the original value.
        if (isLocationHeader) {
            if (CSRF_STP_HANDLE.isRuleEnabled()) {
                value = CSRF_STP_HANDLE.handleHttpRedirect(value);
            }
        }

        if (HEADER_HANDLE.isRuleEnabled()) {
            // When this returns true, the header replaces existing values through setHeader
            // instead of being appended.
            if (HEADER_HANDLE.removeInjectedHeader(name)) {
                ServletResponseAccess.get().setHeader(httpServletResponse, name, value);
                return;
            }
        }

        ServletResponseAccess.get().addHeader(httpServletResponse, name, value);
    }

    /**
     * Checks the header for CRLF injection and unvalidated redirects before setting it on the
     *   given HttpServletResponse object.
     *
     * @param httpServletResponse the HttpServletResponse object
     * @param name the name of the header to create
     * @param value the value of the header to create
     */
    static void setHeader(Object httpServletResponse, String name, String value) {
        checkNull(httpServletResponse);

        boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
        boolean isNameTainted = TaintBackend.isTainted(name);
        boolean isValueTainted = TaintBackend.isTainted(value);

        if (isNameTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
                return;
            }
        }

        if (isValueTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
                return;
            }
        }

        if (isLocationHeader && isValueTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            boolean isAttackAndRuleInDeny = REDIRECT_HANDLE.isRedirectAttack(httpServletResponse, value);
            if (isAttackAndRuleInDeny) {
                return;
            }
        }

        if (isLocationHeader) {
            if (CSRF_STP_HANDLE.isRuleEnabled()) {
                value = CSRF_STP_HANDLE.handleHttpRedirect(value);
            }
        }

        if (HEADER_HANDLE.isRuleEnabled()) {
            // The result is ignored here because setHeader replaces existing values anyway.
            HEADER_HANDLE.removeInjectedHeader(name);
        }

        ServletResponseAccess.get().setHeader(httpServletResponse, name, value);
    }

    /**
     * Checks the location for CRLF injection and unvalidated redirects before sending the redirect.
     *
     * @param httpServletResponse the HttpServletResponse object
     * @param location the location for the redirect
     */
    static void sendRedirect(Object httpServletResponse, String location) throws IOException {
        // Mirrors setHeader for a Location value, using the fixed header name for the CRLF check.
        checkNull(httpServletResponse);
        boolean isValueTainted = TaintBackend.isTainted(location);

        if (isValueTainted) {
            if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", "Location", location)) {
                return;
            }
        }

        if (isValueTainted && REDIRECT_HANDLE.isRuleEnabled()) {
            boolean isAttackAndRuleInDeny = REDIRECT_HANDLE.isRedirectAttack(httpServletResponse, location);
            if (isAttackAndRuleInDeny) {
                return;
            }
        }

        // Every redirect target passes through the CSRF rewrite, not only tainted ones.
        if (CSRF_STP_HANDLE.isRuleEnabled()) {
            location = CSRF_STP_HANDLE.handleHttpRedirect(location);
        }

        ServletResponseAccess.get().sendRedirect(httpServletResponse, location);
    }

}
