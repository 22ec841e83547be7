/*
 * Adds the four javax.servlet.ServletInputStream methods to the input stream proxy and builds the
 * proxy against that superclass name. readLine is the only method here that uses the handler: it
 * sends the bytes of each line to the external entity and multipart line checks. isFinished,
 * isReady and setReadListener forward directly to the wrapped stream, and the plain InputStream
 * methods come from the parent.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.MegamorphicMethod;

public class SecureServletInputStreamProxy extends SecureInputStreamProxy {
  private static final String SERVLET_INPUT_STREAM_FQN = "javax.servlet.ServletInputStream";

  /**
   * Every handle names a ServletInputStream method, so the wrapped object must be a
   * ServletInputStream for these calls to dispatch.
   */
  private static final MegamorphicMethod<Object> servletInputStream_readLine =
      new MegamorphicMethod<>("javax/servlet/ServletInputStream.readLine([BII)I");

  private static final MegamorphicMethod<Object> servletInputStream_isFinished =
      new MegamorphicMethod<>("javax/servlet/ServletInputStream.isFinished()Z");

  private static final MegamorphicMethod<Object> servletInputStream_isReady =
      new MegamorphicMethod<>("javax/servlet/ServletInputStream.isReady()Z");

  private static final MegamorphicMethod<Object> servletInputStream_setReadListener =
      new MegamorphicMethod<>("javax/servlet/ServletInputStream.setReadListener(Ljavax/servlet/ReadListener;)V");

  public SecureServletInputStreamProxy(InputStream is) {
    this(is, SERVLET_INPUT_STREAM_FQN);
  }

  private SecureServletInputStreamProxy(InputStream is, String superClassFqn) {
    super(is, superClassFqn);
  }

  @ObjectProxyMethod
  public int readLine(byte[] b, int off, int len) throws IOException {
    // The wrapped call fills b from off and returns the byte count, or -1 at end of stream. The
    // handler checks those bytes as one line and returns the same count.
    int numBytesRead = servletInputStream_readLine.invokeInt(inputStream, b, off, len);
    return streamReaderSecurityHandler.handleLine(numBytesRead, b, off, len);
  }

  @ObjectProxyMethod
  public boolean isFinished() {
    return servletInputStream_isFinished.invokeBoolean(inputStream);
  }

  @ObjectProxyMethod
  public boolean isReady() {
    return servletInputStream_isReady.invokeBoolean(inputStream);
  }

  /**
   * The parameter is typed Object, and the annotation value carries the ReadListener descriptor.
   */
  @ObjectProxyMethod("setReadListener(Ljavax/servlet/ReadListener;)V")
  public void setReadListener(Object readListener) {
    servletInputStream_setReadListener.invoke(inputStream, readListener);
  }
}
