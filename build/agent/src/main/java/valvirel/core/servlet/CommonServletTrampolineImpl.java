/*
 * Implements ServletTrampoline's hooks by forwarding each intercepted servlet, filter, request,
 * response or page-context call to the matching static method of ServletRequestTraps or
 * ServletResponseTraps. All objects pass as Object, so the class needs no servlet types at compile
 * time. It keeps no state: each method is a single forward that returns the trap's result as it
 * is, except that setContentLengthLongImpl narrows its value and getOutputStreamImpl casts its
 * result. Request-side hooks go to ServletRequestTraps and response-side hooks to
 * ServletResponseTraps.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

public final class CommonServletTrampolineImpl extends ServletTrampoline {

	/**
	 * The filter chain is passed along, so continuing the chain is left to the trap; its
	 * exceptions propagate to the caller.
	 */
	@Override
	protected void doFilterImpl(final Object filter, final Object servletRequest, final Object servletResponse, 
			final Object filterChain) throws Exception, IOException {
		ServletRequestTraps.doFilter(filter, servletRequest, servletResponse, filterChain);
	}

	/**
	 * The four parameter hooks keep the request's name lookups apart, each with its own trap
	 * method, so single, multi-value, map and name reads can be handled separately.
	 */
	@Override
	protected String getParameterImpl(final Object servletRequest, final String name) {
		return ServletRequestTraps.getParameter(servletRequest, name);
	}

	@Override
	protected String[] getParameterValuesImpl(final Object servletRequest, final String name) {
		return ServletRequestTraps.getParameterValues(servletRequest, name);
	}

	@Override
	protected Object getParameterMapImpl(final Object servletRequest) {
		return ServletRequestTraps.getParameterMap(servletRequest);
	}

	@Override
	protected Enumeration getParameterNamesImpl(final Object servletRequest) {
		return ServletRequestTraps.getParameterNames(servletRequest);
	}

	/**
	 * The reader and input-stream hooks both return Object; the caller must cast to the stream
	 * type it expects.
	 */
	@Override
	protected Object getReaderImpl(final Object servletRequest) {
		return ServletRequestTraps.getReader(servletRequest);
	}

	@Override
	protected Object getInputStreamImpl(final Object servletRequest) {
		return ServletRequestTraps.getInputStream(servletRequest);
	}

	/**
	 * The overload with a create flag and the one without go to distinct trap overloads, so the
	 * flag is never guessed for the one-argument form.
	 */
	@Override
	protected Object getSessionImpl(final Object servletRequest, final boolean create) {
		return ServletRequestTraps.getSession(servletRequest, create);
	}

	@Override
	protected Object getSessionImpl(final Object servletRequest) {
		return ServletRequestTraps.getSession(servletRequest);
	}

	@Override
	protected String getHeaderImpl(final Object servletRequest, final String name) {
		return ServletRequestTraps.getHeader(servletRequest, name);
	}

	@Override
	protected String getMethodImpl(final Object servletRequest) {
		return ServletRequestTraps.getMethod(servletRequest);
	}

	@Override
	protected String getPathInfoImpl(final Object servletRequest) {
		return ServletRequestTraps.getPathInfo(servletRequest);
	}

	@Override
	protected String getPathTranslatedImpl(final Object servletRequest) {
		return ServletRequestTraps.getPathTranslated(servletRequest);
	}

	@Override
	protected String getQueryStringImpl(final Object servletRequest) {
		return ServletRequestTraps.getQueryString(servletRequest);
	}

	@Override
	protected String getRequestURIImpl(final Object servletRequest) {
		return ServletRequestTraps.getRequestURI(servletRequest);
	}

	@Override
	protected StringBuffer getRequestURLImpl(final Object servletRequest) {
		return ServletRequestTraps.getRequestURL(servletRequest);
	}

	@Override
	protected String getServletPathImpl(final Object servletRequest) {
		return ServletRequestTraps.getServletPath(servletRequest);
	}

	@Override
	protected Enumeration getHeadersImpl(Object servletRequest, final String name) {
		return ServletRequestTraps.getHeaders(servletRequest, name);
	}

	@Override
	protected Enumeration getHeaderNamesImpl(final Object servletRequest) {
		return ServletRequestTraps.getHeaderNames(servletRequest);
	}

	@Override
	protected Object[] getCookiesImpl(final Object servletRequest) {
		return ServletRequestTraps.getCookies(servletRequest);
	}

	/**
	 * Servlet service calls take the same route as doFilter, with servlet, request and response
	 * forwarded together.
	 */
	@Override
	protected void serviceImpl(final Object servlet, final Object servletRequest, final Object servletResponse) 
			throws Exception, IOException {
		ServletRequestTraps.servletService(servlet, servletRequest, servletResponse);
	}

	@Override
	protected void setContentLengthImpl(final Object response, final int len) {
		ServletResponseTraps.setContentLength(response, len);
	}

	/**
	 * The trap only takes an int, so large values are capped: 5000000000 becomes 2147483647, while
	 * 1024 stays 1024; negative values pass through unchanged.
	 */
	@Override
	protected void setContentLengthLongImpl(final Object response, final long len) {
		ServletResponseTraps.setContentLength(response, (int) Math.min(len, Integer.MAX_VALUE));
	}

	@Override
	protected void setHeaderImpl(final Object httpResponse, final String name, final String value) {
		ServletResponseTraps.setHeader(httpResponse, name, value);
	}

	@Override
	protected void addHeaderImpl(final Object httpResponse, final String name, final String value) {
		ServletResponseTraps.addHeader(httpResponse, name, value);
	}

	/**
	 * An IOException from the trap propagates to the redirecting caller.
	 */
	@Override
	protected void sendRedirectImpl(final Object httpResponse, final String location) throws IOException {
		ServletResponseTraps.sendRedirect(httpResponse, location);
	}

	/**
	 * The writer is returned as Object with no cast, unlike the output stream below.
	 */
	@Override
	protected Object getWriterImpl(final Object servletResponse) throws IOException {
		return ServletResponseTraps.invokeGetWriter(servletResponse);
	}

	/**
	 * The cast throws ClassCastException if the trap returns something other than an OutputStream;
	 * null passes through.
	 */
	@Override
	protected OutputStream getOutputStreamImpl(final Object servletResponse) throws IOException {
		final Object result = ServletResponseTraps.invokeGetOutputStream(servletResponse);
		return (OutputStream) result;
	}

	/**
	 * Takes a page context rather than a response, but still goes to ServletResponseTraps, as does
	 * popBodyImpl.
	 */
	@Override
	protected Object getOutImpl(final Object pageContext) {
		return ServletResponseTraps.invokeGetOut(pageContext);
	}

	@Override
	protected Object popBodyImpl(final Object pageContext) {
		return ServletResponseTraps.invokePopBody(pageContext);
	}

	/**
	 * The cookie object is forwarded untouched; both arguments are untyped.
	 */
	@Override
	protected void addCookieImpl(final Object httpResponse, final Object cookie) {
		ServletResponseTraps.addCookie(httpResponse, cookie);
	}

}
