/*
 * Forwards java.io.InputStream calls to a wrapped stream object, using one static
 * MegamorphicMethod handle per InputStream method signature. The read overloads pass their result
 * through a StreamReaderSecurityHandler that this proxy creates, which returns the same value.
 * available, close, mark, markSupported, reset and skip go straight to the wrapped stream.
 * Subclasses use the package-private constructor to set a different superclass name, and share the
 * stream and handler through protected fields.
 */
package valvirel.core.security.io;

import java.util.regex.Pattern;

import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureInputStreamProxy extends ObjectProxy {
  /**
   * Matches names like a.b.SecureInputStreamProxy$Proxy12: a prefix of lowercase letters and dots,
   * then this simple name, $Proxy and digits. A name ending in
   * SecureServletInputStreamProxy$Proxy3 does not match, since its prefix would hold uppercase
   * letters.
   */
  private static final Pattern SECURE_INPUT_STREAM_PROXY_PTRN = Pattern.compile("^([a-z.]+)SecureInputStreamProxy\\$Proxy\\d+$");
  private static final String INPUT_STREAM_FQN = "java.io.InputStream";

  protected final Object inputStream;
  protected final StreamReaderSecurityHandler streamReaderSecurityHandler;

  public SecureInputStreamProxy(Object is) {
    this(is, INPUT_STREAM_FQN);
  }

  /**
   * Package-private, so only classes in this package can choose the superclass name given to
   * ObjectProxy.
   */
  SecureInputStreamProxy(Object inputStream, String superClassFqn) {
    super(inputStream, superClassFqn);
    this.inputStream = inputStream;
    this.streamReaderSecurityHandler = new StreamReaderSecurityHandler();
  }

  /**
   * Recognises proxies by class name alone, and returns false for null instead of failing on
   * getClass.
   */
  public static boolean isInstanceOfSecureInputStreamProxy(Object obj) {
    if (obj == null) {
      return false;
    }

    String objClassName = obj.getClass().getName();
    return SECURE_INPUT_STREAM_PROXY_PTRN.matcher(objClassName).matches();
  }

  private final static MegamorphicMethod<Integer> INPUTSTREAM_READ =
      new MegamorphicMethod<>("java/io/InputStream.read()I");

  @ObjectProxyMethod
  public int read() throws Exception {
    // The wrapped read runs first, and its result goes to the handler: a byte value from 0 to 255,
    // or -1 at end of stream.
    return streamReaderSecurityHandler.handle(inputStream, INPUTSTREAM_READ.invokeInt(inputStream));
  }

  private final static MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES =
      new MegamorphicMethod<>("java/io/InputStream.read([B)I");

  @ObjectProxyMethod
  public int read(byte[] bytes) throws Exception {
    // The handler returns the count unchanged, so -1 at end of stream still reaches the caller.
    return streamReaderSecurityHandler.handle(INPUTSTREAM_READ_BYTES.invokeInt(inputStream, bytes), bytes);
  }

  private final static MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES_OFF_LEN =
      new MegamorphicMethod<>("java/io/InputStream.read([BII)I");

  @ObjectProxyMethod
  public int read(byte[] bytes, int off, int len) throws Exception {
    // The handler sees the bytes just stored in bytes from off onward and returns that same count.
    // For example, a read of 10 bytes at off 4 fills bytes[4..13].
    return streamReaderSecurityHandler.handle(
        INPUTSTREAM_READ_BYTES_OFF_LEN.invokeInt(inputStream, bytes, off, len), bytes, off, len);
  }

  private final static MegamorphicMethod<Integer> INPUTSTREAM_AVAILABLE =
      new MegamorphicMethod<>("java/io/InputStream.available()I");

  /**
   * The methods from here on forward to the wrapped stream without involving the handler.
   */
  @ObjectProxyMethod
  public int available() throws Exception {
    return INPUTSTREAM_AVAILABLE.invokeInt(inputStream);
  }

  private final static MegamorphicMethod<Void> INPUTSTREAM_CLOSE =
      new MegamorphicMethod<>("java/io/InputStream.close()V");

  @ObjectProxyMethod
  public void close() throws Exception {
    INPUTSTREAM_CLOSE.invoke(inputStream);
  }

  private final static MegamorphicMethod<Void> INPUTSTREAM_MARK =
      new MegamorphicMethod<>("java/io/InputStream.mark(I)V");

  @ObjectProxyMethod
  public void mark(int readlimit) {
    INPUTSTREAM_MARK.invoke(inputStream, readlimit);
  }

  private final static MegamorphicMethod<Boolean> INPUTSTREAM_MARKSUPPORTED =
      new MegamorphicMethod<>("java/io/InputStream.markSupported()Z");

  @ObjectProxyMethod
  public boolean markSupported() {
    return INPUTSTREAM_MARKSUPPORTED.invokeBoolean(inputStream);
  }

  private final static MegamorphicMethod<Void> INPUTSTREAM_RESET =
      new MegamorphicMethod<>("java/io/InputStream.reset()V");

  @ObjectProxyMethod
  public void reset() throws Exception {
    INPUTSTREAM_RESET.invoke(inputStream);
  }

  private final static MegamorphicMethod<Void> INPUTSTREAM_SKIP =
      new MegamorphicMethod<>("java/io/InputStream.skip(J)J");

  @ObjectProxyMethod
  public long skip(long n) throws Exception {
    return INPUTSTREAM_SKIP.invokeLong(inputStream, n);
  }
}
