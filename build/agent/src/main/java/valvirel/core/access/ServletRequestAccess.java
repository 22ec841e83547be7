/*
 * Reads request data from a servlet request held as a plain Object: URI, headers, parameters,
 * addresses, cookies, the session and the body streams. Each accessor forwards to one method
 * handle built from a descriptor string naming javax.servlet.ServletRequest or
 * javax.servlet.http.HttpServletRequest, so the servlet API is referenced only by name. Results
 * come back as String, int or Object, and arrays and enumerations are cast to platform types.
 * install sets the single shared instance and get returns it, which is null before install has
 * run.
 */
package valvirel.core.access;

import java.util.Enumeration;

import valvirel.core.utils.MegamorphicMethod;

public class ServletRequestAccess extends Access {

  private static ServletRequestAccess access;

  public static void install(final ServletRequestAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static ServletRequestAccess get() {
    return access;
  }

  /**
   * Handles whose descriptor names HttpServletRequest apply only to HTTP requests; the rest are
   * declared on ServletRequest and apply to any request.
   */
  final MegamorphicMethod getRequestURI = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRequestURI()Ljava/lang/String;");

  final MegamorphicMethod getLocalAddr = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalAddr()Ljava/lang/String;");
  final MegamorphicMethod getLocalPort = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalPort()I");
  final MegamorphicMethod getLocalName = new MegamorphicMethod("javax/servlet/ServletRequest.getLocalName()Ljava/lang/String;");
  final MegamorphicMethod getServerName = new MegamorphicMethod("javax/servlet/ServletRequest.getServerName()Ljava/lang/String;");
  final MegamorphicMethod getRemoteAddr = new MegamorphicMethod("javax/servlet/ServletRequest.getRemoteAddr()Ljava/lang/String;");
  final MegamorphicMethod getRemoteUser = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRemoteUser()Ljava/lang/String;");
  /**
   * The descriptor's [Ljavax/servlet/http/Cookie; return type is an array of Cookie, which
   * getCookies exposes as Object[].
   */
  final MegamorphicMethod getCookies = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getCookies()[Ljavax/servlet/http/Cookie;");
  final MegamorphicMethod getSession = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getSession()Ljavax/servlet/http/HttpSession;");
  final MegamorphicMethod getParameter = new MegamorphicMethod("javax/servlet/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
  final MegamorphicMethod getParameterMap = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterMap()Ljava/util/Map;");
  final MegamorphicMethod getParameterValues = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
  final MegamorphicMethod getParameterNames = new MegamorphicMethod("javax/servlet/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
  /**
   * The Z in the descriptor is a boolean argument, the create flag passed by the two-argument
   * getSessionOrNull.
   */
  final MegamorphicMethod getSessionCreate = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getSession(Z)Ljavax/servlet/http/HttpSession;");
  final MegamorphicMethod getMethod = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getMethod()Ljava/lang/String;");
  final MegamorphicMethod getHeader = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");
  final MegamorphicMethod getHeaders = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
  final MegamorphicMethod getHeaderNames = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
  final MegamorphicMethod getPathInfo = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getPathInfo()Ljava/lang/String;");
  final MegamorphicMethod getPathTranslated = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getPathTranslated()Ljava/lang/String;");
  final MegamorphicMethod getQueryString = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getQueryString()Ljava/lang/String;");
  final MegamorphicMethod getRequestURL = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
  final MegamorphicMethod getServletPath = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getServletPath()Ljava/lang/String;");
  final MegamorphicMethod getUserPrincipal = new MegamorphicMethod("javax/servlet/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");

  final MegamorphicMethod getContentType = new MegamorphicMethod("javax/servlet/ServletRequest.getContentType()Ljava/lang/String;");
  final MegamorphicMethod getReader = new MegamorphicMethod("javax/servlet/ServletRequest.getReader()Ljava/io/BufferedReader;");
  final MegamorphicMethod getInputStream = new MegamorphicMethod("javax/servlet/ServletRequest.getInputStream()Ljavax/servlet/ServletInputStream;");

  /**
   * Methods ending in OrNull wrap servlet calls that return null when the value is absent, for
   * example when there is no known content type or no query string.
   */
  public String getContentTypeOrNull(final Object request) {
    return getContentType.invokeString(request);
  }

  public Object getUserPrincipalOrNull(final Object request) {
    return getUserPrincipal.invoke(request);
  }

  /**
   * Tests the request against HttpServletRequest by asking the getMethod handle, whose descriptor
   * names that interface.
   */
  public boolean isHttpServletRequest(final Object request) {
    return getMethod.isInstanceOf(request);
  }

  public String getServletPath(final Object request) {
    return getServletPath.invokeString(request);
  }

  /**
   * The servlet API returns a new StringBuffer that the caller may change, for example by
   * appending the query string, without altering the request.
   */
  public StringBuffer getRequestURL(final Object request) {
    return (StringBuffer)getRequestURL.invoke(request);
  }

  public String getQueryStringOrNull(final Object request) {
    return getQueryString.invokeString(request);
  }

  public String getPathTranslatedOrNull(final Object request) {
    return getPathTranslated.invokeString(request);
  }

  public String getPathInfoOrNull(final Object request) {
    return getPathInfo.invokeString(request);
  }

  /**
   * Containers may return null here when they do not allow access to header information.
   */
  public Enumeration getHeaderNamesOrNull(final Object request) {
    return (Enumeration)getHeaderNames.invoke(request);
  }

  public Enumeration getHeadersOrNull(final Object request, final String name) {
    return (Enumeration)getHeaders.invoke(request, name);
  }

  public String getHeader(final Object request, final String name) {
    return getHeader.invokeString(request, name);
  }

  public String getMethod(final Object request) {
    return getMethod.invokeString(request);
  }

  public Enumeration getParameterNames(final Object request) {
    return (Enumeration)getParameterNames.invoke(request);
  }

  /**
   * Returns null when the parameter is absent. For the query a=1&a=2 and the name a, it yields two
   * values: 1, then 2.
   */
  public String[] getParameterValues(final Object request, final String name) {
    return (String[])getParameterValues.invoke(request, name);
  }

  /**
   * The result is a java.util.Map from parameter names to String arrays, returned untyped.
   */
  public Object getParameterMap(final Object request) {
    return getParameterMap.invoke(request);
  }

  public String getParameterOrNull(final Object request, final String name) {
    return getParameter.invokeString(request, name);
  }

  public String getRequestURI(final Object request) {
    return getRequestURI.invokeString(request);
  }

  public String getLocalAddr(final Object request) {
    return getLocalAddr.invokeString(request);
  }

  /**
   * Returned as a primitive int through invokeInt rather than as a boxed Object.
   */
  public int getLocalPort(final Object request) {
    return getLocalPort.invokeInt(request);
  }

  public String getLocalName(final Object request) {
    return getLocalName.invokeString(request);
  }

  public String getServerName(final Object request) {
    return getServerName.invokeString(request);
  }

  public String getRemoteAddr(final Object request) {
    return getRemoteAddr.invokeString(request);
  }

  public String getRemoteUserOrNull(final Object request) {
    return getRemoteUser.invokeString(request);
  }

  /**
   * The servlet call returns null when the request carries no cookies, so callers must check for
   * null before iterating.
   */
  public Object[] getCookies(final Object request) {
    return (Object[])getCookies.invoke(request);
  }

  /**
   * Calls the no-argument getSession, which in the servlet API creates a session when none exists.
   */
  public Object getSessionOrNull(final Object request) {
    return getSession.invoke(request);
  }

  /**
   * With create false, the servlet call returns null if no session exists; with true, it creates
   * one, like the no-argument form.
   */
  public Object getSessionOrNull(final Object request, final boolean create) {
    return getSessionCreate.invoke(request, create);
  }

  /**
   * Servlet rules let a request use only one of getReader and getInputStream; calling the other
   * one afterwards throws IllegalStateException.
   */
  public Object getReader(final Object request) {
    return getReader.invoke(request);
  }

  public Object getInputStream(final Object request) {
    return getInputStream.invoke(request);
  }
}
