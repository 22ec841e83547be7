/*
 * Routes servlet and JSP calls that instrumented code makes to static hooks, each of which
 * forwards to the matching abstract Impl method on one registered instance. Each InvokeHookFor
 * annotation names a call as owner/name(descriptor), and its optional types entry lists further
 * owners for the same call. The receiver of the original call becomes the first parameter and
 * every later argument keeps its position. A subclass has to be constructed before any hooked call
 * runs, since every static hook reads the shared impl field. Five hooks reject a null receiver
 * themselves before delegating: both getSession overloads, setHeader, getOut and popBody.
 */
package valvirel.core.trampolines;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Call-site hooks for servlet and JSP calls. The receiver arrives as the first argument, and every
 * servlet type is passed as Object, so the class names no servlet class directly.
 */
public abstract class ServletTrampoline extends BootstrapTrampoline {

    /**
     * Set once by the first subclass constructed. A hooked call made before that throws
     * NullPointerException here rather than reaching the container.
     */
    private static ServletTrampoline impl;

    /**
     * First instance wins: later subclasses are constructed normally but never receive calls.
     */
    protected ServletTrampoline() {
        // Nothing ever clears impl, so once set it keeps the same instance for as long as this
        // class is loaded.
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Receives the filter and the three original arguments unchanged. Because Exception is
     * declared, any checked exception an implementation throws can pass back to the instrumented
     * call site.
     */
    protected abstract void doFilterImpl(Object filter, Object servletRequest, Object servletResponse, Object filterChain) throws Exception, IOException;

    protected abstract String getParameterImpl(Object servletRequest, String name);

    protected abstract String[] getParameterValuesImpl(Object servletRequest, String name);

    protected abstract Object getParameterMapImpl(Object servletRequest);

    protected abstract Enumeration getParameterNamesImpl(Object servletRequest);

    /**
     * Typed as Object because the original result is a servlet type, which this class never names.
     */
    protected abstract Object getReaderImpl(Object servletRequest) throws IOException;

    protected abstract Object getInputStreamImpl(Object servletRequest) throws IOException;

    /**
     * This overload serves getSession(boolean) and the next serves getSession(), so each
     * descriptor keeps its own implementation. When reached through the static hooks, the request
     * is never null.
     */
    protected abstract Object getSessionImpl(Object servletRequest, boolean create);

    protected abstract Object getSessionImpl(Object servletRequest);

    protected abstract String getHeaderImpl(Object servletRequest, String name);

    protected abstract String getMethodImpl(Object servletRequest);

    protected abstract String getPathInfoImpl(Object servletRequest);

    protected abstract String getPathTranslatedImpl(Object servletRequest);

    protected abstract String getQueryStringImpl(Object servletRequest);

    protected abstract String getRequestURIImpl(Object servletRequest);

    /**
     * Returns the same StringBuffer type as the original call, so callers receive it with no
     * change of type.
     */
    protected abstract StringBuffer getRequestURLImpl(Object servletRequest);

    protected abstract String getServletPathImpl(Object servletRequest);

    protected abstract Enumeration getHeadersImpl(Object servletRequest, String name);

    protected abstract Enumeration getHeaderNamesImpl(Object servletRequest);

    /**
     * The static getCookies hook passes its servletRequest here. The element type is Object, so no
     * servlet Cookie class is named.
     */
    protected abstract Object[] getCookiesImpl(Object httpRequest);

    /**
     * Mirrors serviceImpl's pairing with doFilterImpl: the servlet first, then the request and
     * response exactly as the caller passed them.
     */
    protected abstract void serviceImpl(Object servlet, Object servletRequest, Object servletResponse) throws Exception, IOException;

    protected abstract void setContentLengthImpl(Object httpResponse, int len);

    protected abstract void setContentLengthLongImpl(Object httpResponse, long len);

    /**
     * Reached from setHeader only after the response has been checked for null.
     */
    protected abstract void setHeaderImpl(Object httpResponse, String name, String value);

    protected abstract void addHeaderImpl(Object httpResponse, String name, String value);

    protected abstract void addCookieImpl(Object servletResponse, Object cookie);

    protected abstract void sendRedirectImpl(Object httpResponse, String location) throws IOException;

    protected abstract Object getWriterImpl(Object response) throws IOException;

    /**
     * Unlike the other stream and writer results, this one is declared as java.io.OutputStream,
     * which the original ServletOutputStream result type extends.
     */
    protected abstract OutputStream getOutputStreamImpl(Object response) throws IOException;

    /**
     * Both JSP methods are reached only with a non-null pageContext, because their hooks test for
     * null first.
     */
    protected abstract Object getOutImpl(Object pageContext);

    protected abstract Object popBodyImpl(Object pageContext);

    /**
     * The filter that would have received doFilter arrives as the first argument, followed by the
     * original call's arguments in order.
     */
    @InvokeHookFor(method = "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
    public static void doFilter(Object filter, Object servletRequest, Object servletResponse, Object filterChain) throws Exception, IOException {
        // Nothing wraps or catches here, so any exception from doFilterImpl reaches the code that
        // made the hooked call.
        impl.doFilterImpl(filter, servletRequest, servletResponse, filterChain);
    }

    /**
     * getParameter is declared on ServletRequest. types also lists HttpServletRequest, because
     * calls compiled against that interface name it as the owner in the call instruction.
     */
    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;", types = {"javax/servlet/http/HttpServletRequest"})
    public static String getParameter(Object servletRequest, String name) {
        // For example, req.getParameter("id") on an HttpServletRequest reference becomes
        // getParameter(req, "id"), which returns impl.getParameterImpl(req, "id"). A null name is
        // handed on as is.
        return impl.getParameterImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;", types = {"javax/servlet/http/HttpServletRequest"})
    public static String[] getParameterValues(Object servletRequest, String name) {
        // The array the implementation returns goes straight back to the caller, without being
        // copied here.
        return impl.getParameterValuesImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;", types = {"javax/servlet/http/HttpServletRequest"})
    public static Object getParameterMap(Object servletRequest) {
        // Declared as Object although the original call returns a Map.
        return impl.getParameterMapImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;", types = {"javax/servlet/http/HttpServletRequest"})
    public static Enumeration getParameterNames(Object servletRequest) {
        return impl.getParameterNamesImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;", types = {"javax/servlet/http/HttpServletRequest"})
    public static Object getReader(Object servletRequest) throws IOException {
        // An IOException from getReaderImpl propagates to the caller, as it would from the
        // original call.
        return impl.getReaderImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;", types = {"javax/servlet/http/HttpServletRequest"})
    public static Object getInputStream(Object servletRequest) throws IOException {
        return impl.getInputStreamImpl(servletRequest);
    }

    /**
     * This hook and the other explicit null checks keep the NullPointerException a direct call on
     * a null receiver would raise. Hooks without such a check hand a null receiver to the
     * implementation.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;")
    public static Object getSession(Object servletRequest, boolean create) {
        if (servletRequest == null) throw new NullPointerException();
        return impl.getSessionImpl(servletRequest, create);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;")
    public static Object getSession(Object servletRequest) {
        // The test comes before impl is read, so a null request throws here even when no
        // implementation has been registered.
        if (servletRequest == null) throw new NullPointerException();
        return impl.getSessionImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;")
    public static String getHeader(Object servletRequest, String name) {
        // Neither the request nor the name is checked, so a null value of either reaches
        // getHeaderImpl.
        return impl.getHeaderImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;")
    public static String getMethod(Object servletRequest) {
        return impl.getMethodImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;")
    public static String getPathInfo(Object servletRequest) {
        return impl.getPathInfoImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;")
    public static String getPathTranslated(Object servletRequest) {
        return impl.getPathTranslatedImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;")
    public static String getQueryString(Object servletRequest) {
        return impl.getQueryStringImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;")
    public static String getRequestURI(Object servletRequest) {
        return impl.getRequestURIImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;")
    public static StringBuffer getRequestURL(Object servletRequest) {
        // Whatever buffer getRequestURLImpl returns, including null, is passed back to the caller
        // unchanged.
        return impl.getRequestURLImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;")
    public static String getServletPath(Object servletRequest) {
        return impl.getServletPathImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;")
    public static Enumeration getHeaders(Object servletRequest, String name) {
        return impl.getHeadersImpl(servletRequest, name);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;")
    public static Enumeration getHeaderNames(Object servletRequest) {
        return impl.getHeaderNamesImpl(servletRequest);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;")
    public static Object[] getCookies(Object servletRequest) {
        // The Object[] result stands in for the original Cookie[] return type.
        return impl.getCookiesImpl(servletRequest);
    }

    /**
     * The service method comes from Servlet, with HttpServlet listed in types. A call written
     * against an HttpServlet reference names that class as the owner.
     */
    @InvokeHookFor(method = "javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", types = {"javax/servlet/http/HttpServlet"})
    public static void service(Object servlet, Object servletRequest, Object servletResponse) throws Exception, IOException {
        // The servlet, the request and the response are forwarded in the same order as the
        // original service arguments.
        impl.serviceImpl(servlet, servletRequest, servletResponse);
    }

    /**
     * Throws before delegating, as the original call would on a null response. addHeader below has
     * no such check.
     */
    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V")
    public static void setHeader(Object httpResponse, String name, String value) {
        if (httpResponse == null) throw new NullPointerException();
        impl.setHeaderImpl(httpResponse, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V")
    public static void addHeader(Object httpResponse, String name, String value) {
        // The name and value reach addHeaderImpl in the order the caller gave them.
        impl.addHeaderImpl(httpResponse, name, value);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V")
    public static void addCookie(Object servletResponse, Object cookie) {
        // The cookie is passed on as Object, untouched.
        impl.addCookieImpl(servletResponse, cookie);
    }

    @InvokeHookFor(method = "javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V")
    public static void sendRedirect(Object httpResponse, String location) throws IOException {
        // The location string is not inspected here. Any IOException from the implementation
        // reaches the caller.
        impl.sendRedirectImpl(httpResponse, location);
    }


    /**
     * The int and long variants are hooked separately, since each descriptor matches only one of
     * them.
     */
    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLength(I)V", types = {"javax/servlet/http/HttpServletResponse"})
    public static void setContentLength(Object httpResponse, int len) {
        // A length such as 1024 stays an int on this path. Calls with the J descriptor reach only
        // setContentLengthLong.
        impl.setContentLengthImpl(httpResponse, len);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.setContentLengthLong(J)V", types = {"javax/servlet/http/HttpServletResponse"})
    public static void setContentLengthLong(Object httpResponse, long len) {
        impl.setContentLengthLongImpl(httpResponse, len);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;", types = {"javax/servlet/http/HttpServletResponse"})
    public static Object getWriter(Object servletResponse) throws IOException {
        // Declared as Object, while getOutputStream below uses a concrete stream type.
        return impl.getWriterImpl(servletResponse);
    }

    @InvokeHookFor(method = "javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;", types = {"javax/servlet/http/HttpServletResponse"})
    public static OutputStream getOutputStream(Object servletResponse) throws IOException {
        return impl.getOutputStreamImpl(servletResponse);
    }

    /**
     * getOut is looked up on PageContext, and types adds JspContext as a further owner for the
     * same call.
     */
    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.getOut()Ljavax/servlet/jsp/JspWriter;", types = {"javax/servlet/jsp/JspContext"})
    public static Object getOut(Object pageContext) {
        if (pageContext == null) throw new NullPointerException();
        // A null check like the one in popBody below. Any non-null context goes straight to
        // getOutImpl.
        return impl.getOutImpl(pageContext);
    }

    /**
     * popBody keeps the null-receiver NullPointerException of a direct call, like getOut.
     */
    @InvokeHookFor(method = "javax/servlet/jsp/PageContext.popBody()Ljavax/servlet/jsp/JspWriter;", types = {"javax/servlet/jsp/JspContext"})
    public static Object popBody(Object pageContext) {
        if (pageContext == null) throw new NullPointerException();
        // Whatever popBodyImpl returns, including null, goes back to the JSP code that made the
        // call.
        return impl.popBodyImpl(pageContext);
    }

}
