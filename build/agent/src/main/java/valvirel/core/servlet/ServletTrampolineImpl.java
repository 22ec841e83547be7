/*
 * Implements the servlet trampoline hooks by forwarding the request-side calls (filter chain,
 * parameters, body reader and stream, session, headers, URI parts, cookies and service) to
 * ServletRequestTraps, and the response-side calls (content length, headers, cookies, redirects,
 * writers, output streams and page-context bodies) to ServletResponseTraps. It keeps no state of
 * its own: servlets, requests, responses and page contexts travel as plain Object, so this class
 * needs no servlet API types to compile. Results are returned as the traps give them, except where
 * a response trap returns Object and the value is cast to the writer or stream type the hook
 * declares.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

/**
 * Forwards servlet trampoline calls to the servlet request and response traps.
 */
public final class ServletTrampolineImpl extends ServletTrampoline
{
    @Override
    protected void doFilterImpl(
        Object filter,
        Object servletRequest,
        Object servletResponse,
        Object filterChain)
        throws Exception, IOException
    {
         // Whatever the trap throws passes straight to the trampoline caller, since this method
         // declares Exception and catches nothing.
         ServletRequestTraps.doFilter(
            filter,
            servletRequest,
            servletResponse,
            filterChain);
    }

    @Override
    protected String getParameterImpl(Object servletRequest, String name)
    {
        return ServletRequestTraps.getParameter(servletRequest, name);
    }

    @Override
    protected String[] getParameterValuesImpl(Object servletRequest, String name)
    {
        return ServletRequestTraps.getParameterValues(servletRequest, name);
    }

    @Override
    protected Object getParameterMapImpl(Object servletRequest)
    {
        return ServletRequestTraps.getParameterMap(servletRequest);
    }

    @Override
    protected Enumeration getParameterNamesImpl(Object servletRequest)
    {
        return ServletRequestTraps.getParameterNames(servletRequest);
    }

    @Override
    protected Object getReaderImpl(Object servletRequest)
    {
        return ServletRequestTraps.getReader(servletRequest);
    }

    @Override
    protected Object getInputStreamImpl(Object servletRequest)
    {
        return ServletRequestTraps.getInputStream(servletRequest);
    }

    /**
     * The create flag is handed to the trap unchanged, keeping the meaning of the two getSession
     * overloads distinct.
     */
    @Override
    protected Object getSessionImpl(Object servletRequest, boolean create) {
        return ServletRequestTraps.getSession(servletRequest, create);
    }

    @Override
    protected Object getSessionImpl(Object servletRequest) {
        // Maps to the trap overload without a create flag, so the trap rather than this class
        // chooses what to do when no session exists.
        return ServletRequestTraps.getSession(servletRequest);
    }

    @Override
    protected String getHeaderImpl(Object servletRequest, String name) {
        return ServletRequestTraps.getHeader(servletRequest, name);
    }

    @Override
    protected String getMethodImpl(Object servletRequest) {
        return ServletRequestTraps.getMethod(servletRequest);
    }

    @Override
    protected String getPathInfoImpl(Object servletRequest) {
        return ServletRequestTraps.getPathInfo(servletRequest);
    }

    @Override
    protected String getPathTranslatedImpl(Object servletRequest) {
        return ServletRequestTraps.getPathTranslated(servletRequest);
    }

    @Override
    protected String getQueryStringImpl(Object servletRequest) {
        return ServletRequestTraps.getQueryString(servletRequest);
    }

    @Override
    protected String getRequestURIImpl(Object servletRequest) {
        return ServletRequestTraps.getRequestURI(servletRequest);
    }

    @Override
    protected StringBuffer getRequestURLImpl(Object servletRequest) {
        return ServletRequestTraps.getRequestURL(servletRequest);
    }

    @Override
    protected String getServletPathImpl(Object servletRequest) {
        return ServletRequestTraps.getServletPath(servletRequest);
    }

    @Override
    protected Enumeration getHeadersImpl(Object servletRequest, String name) {
        return ServletRequestTraps.getHeaders(servletRequest, name);
    }

    @Override
    protected Enumeration getHeaderNamesImpl(Object servletRequest) {
        return ServletRequestTraps.getHeaderNames(servletRequest);
    }

    @Override
    protected Object[] getCookiesImpl(Object servletRequest) {
        return ServletRequestTraps.getCookies(servletRequest);
    }

    @Override
    protected void serviceImpl(Object servlet, Object servletRequest, Object servletResponse)
        throws Exception, IOException
    {
        // Both servlet service and filter calls end up in ServletRequestTraps, so the request
        // traps see the start of request handling as well as later reads such as parameters and
        // headers.
        ServletRequestTraps.servletService(servlet, servletRequest, servletResponse);
    }

    @Override
    protected void setContentLengthImpl(Object response, int len) {
        ServletResponseTraps.setContentLength(response, len);
    }

    @Override
    protected void setContentLengthLongImpl(Object response, long len) {
        // The response trap accepts only an int, so the long is clamped before narrowing; for
        // example 3,000,000,000 becomes 2,147,483,647, whereas a plain cast would wrap it to a
        // negative length.
        ServletResponseTraps.setContentLength(response, (int) Math.min(len, Integer.MAX_VALUE));
    }

    @Override
    protected void setHeaderImpl(Object httpResponse, String name, String value) {
        ServletResponseTraps.setHeader(httpResponse, name, value);
    }

    @Override
    protected void addHeaderImpl(Object httpResponse, String name, String value) {
        ServletResponseTraps.addHeader(httpResponse, name, value);
    }

    @Override
    protected void addCookieImpl(Object httpResponse, Object cookie) {
        ServletResponseTraps.addCookie(httpResponse, cookie);
    }

    @Override
    protected void sendRedirectImpl(Object httpResponse, String location) throws IOException {
        ServletResponseTraps.sendRedirect(httpResponse, location);
    }

    @Override
    protected PrintWriter getWriterImpl(Object servletResponse) throws IOException {
        // The trap returns Object, so this cast is where the result is checked; if the trap
        // returned anything other than a PrintWriter, a ClassCastException would be thrown here to
        // the caller.
        Object result = ServletResponseTraps.invokeGetWriter(servletResponse);
        return (PrintWriter) result;
    }

    @Override
    protected OutputStream getOutputStreamImpl(Object servletResponse) throws IOException {
        // Same cast as in getWriterImpl, here checked against OutputStream, which is the type the
        // trampoline hook declares.
        Object result = ServletResponseTraps.invokeGetOutputStream(servletResponse);
        return (OutputStream) result;
    }

    @Override
    protected Writer getOutImpl(Object pageContext) {
        // The page context is passed through untyped and the trap's result must be a Writer for
        // this cast to succeed.
        Object result = ServletResponseTraps.invokeGetOut(pageContext);
        return (Writer) result;
    }

    @Override
    protected Writer popBodyImpl(Object pageContext) {
        // As with getOutImpl, the result of the popBody trap is cast to Writer before being
        // returned.
        Object result = ServletResponseTraps.invokePopBody(pageContext);
        return (Writer) result;
    }
}
