package valvirel.core.access;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.utils.MegamorphicMethod;

/**
 * ServletResponse and HttpServletResponse operations on responses passed as Object, resolved by JVM descriptor.
 */
public class ServletResponseAccess extends Access {

  private static ServletResponseAccess access;

  public static void install(final ServletResponseAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static ServletResponseAccess get() {
    return access;
  }

  final MegamorphicMethod addCookie = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.addCookie(Ljavax/servlet/http/Cookie;)V");
  final MegamorphicMethod addHeader = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.addHeader(Ljava/lang/String;Ljava/lang/String;)V");
  final MegamorphicMethod setHeader = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
  final MegamorphicMethod sendError = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.sendError(ILjava/lang/String;)V");
  final MegamorphicMethod sendRedirect = new MegamorphicMethod("javax/servlet/http/HttpServletResponse.sendRedirect(Ljava/lang/String;)V");
  final MegamorphicMethod getContentType = new MegamorphicMethod("javax/servlet/ServletResponse.getContentType()Ljava/lang/String;");
  final MegamorphicMethod getOutputStream = new MegamorphicMethod("javax/servlet/ServletResponse.getOutputStream()Ljavax/servlet/ServletOutputStream;");
  final MegamorphicMethod getWriter = new MegamorphicMethod("javax/servlet/ServletResponse.getWriter()Ljava/io/PrintWriter;");
  final MegamorphicMethod setContentLength = new MegamorphicMethod("javax/servlet/ServletResponse.setContentLength(I)V");

  public void addCookie(final Object response, final Object cookie) {
    addCookie.invoke(response, cookie);
  }

  public void addHeader(final Object response, final String name, final String value) {
    addHeader.invoke(response, name, value);
  }

  public void setHeader(final Object response, final String name, final String value) {
    setHeader.invoke(response, name, value);
  }

  public void sendError(final Object response, final int code, final String message) throws IOException {
    sendError.invoke(response, code, message);
  }

  public void sendRedirect(final Object response, final String location) throws IOException {
    sendRedirect.invoke(response, location);
  }

  public String getContentType(final Object response) {
    return getContentType.invokeString(response);
  }

  public OutputStream getOutputStream(final Object response) throws IOException {
    return (OutputStream) getOutputStream.invoke(response);
  }

  /** Returns the response's PrintWriter. */
  public Object getWriter(final Object response) throws IOException {
    return getWriter.invoke(response);
  }

  public void setContentLength(final Object response, final int length) {
    setContentLength.invoke(response, length);
  }

  /** Whether the response implements HttpServletResponse. */
  public boolean isHttpServletResponse(final Object response) {
    return sendError.isInstanceOf(response);
  }
}
