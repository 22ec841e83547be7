/*
 * Forwards java.io.Reader calls to a wrapped reader object, using one static MegamorphicMethod
 * handle per Reader method signature. The read() and char-array reads go through a
 * StreamReaderSecurityHandler owned by this proxy, which returns the wrapped reader's count
 * unchanged. The CharBuffer read, close, mark, markSupported, ready, reset and skip forward
 * directly. SecureBufferedReaderProxy builds on this class through the package-private constructor
 * and the protected reader and handler fields.
 */
package valvirel.core.security.io;

import java.util.regex.Pattern;

import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureReaderProxy extends ObjectProxy {
  /**
   * Has the same shape as the input stream pattern: pkg.SecureReaderProxy$Proxy7 matches. A name
   * ending in SecureBufferedReaderProxy$Proxy7 fails, because the prefix may hold only lowercase
   * letters and dots.
   */
  private static final Pattern SECURE_READER_PROXY_PTRN = Pattern.compile("^([a-z.]+)SecureReaderProxy\\$Proxy\\d+$");
  private static final String READER_FQN = "java.io.Reader";

  protected final Object reader;
  /**
   * Protected so the buffered reader subclass sends readLine through this same handler instance.
   */
  protected final StreamReaderSecurityHandler securityHandler;

  public SecureReaderProxy(Object reader) {
    this(reader, READER_FQN);
  }

  /**
   * Package-private, so only classes in this package can set the superclass name the proxy is
   * built against.
   */
  SecureReaderProxy(Object reader, String superClassFqn) {
    super(reader, superClassFqn);
    this.reader = reader;
    this.securityHandler = new StreamReaderSecurityHandler();
  }

  /**
   * Returns false for null instead of failing on getClass, and otherwise decides by class name
   * only.
   */
  public static boolean isInstanceOfSecureReaderProxy(Object obj) {
    if (obj == null) {
      return false;
    }

    String objClassName = obj.getClass().getName();
    return SECURE_READER_PROXY_PTRN.matcher(objClassName).matches();
  }

  private final static MegamorphicMethod<Integer> READER_READ =
      new MegamorphicMethod<>("java/io/Reader.read()I");

  @ObjectProxyMethod
  public int read() throws Exception {
    // A single-char read yields a char value from 0 to 65535, or -1; handle(Object, int) passes it
    // to the external entity check.
    return securityHandler.handle(reader, READER_READ.invokeInt(reader));
  }

  private final static MegamorphicMethod<Integer> READER_READ_CHARBUFFER =
      new MegamorphicMethod<>("java/io/Reader.read(Ljava.nio.CharBuffer;)I");

  @ObjectProxyMethod
  public int read(Object target) throws Exception {
    // Returns the wrapped reader's count directly, with no handler call.
    return READER_READ_CHARBUFFER.invokeInt(reader, target);
  }

  private final static MegamorphicMethod<Integer> READER_READ_CHARS =
      new MegamorphicMethod<>("java/io/Reader.read([C)I");

  @ObjectProxyMethod
  public int read(char[] chars) throws Exception {
    // Calls handle(int, char[]), which returns the count it is given.
    return securityHandler.handle(READER_READ_CHARS.invokeInt(reader, chars), chars);
  }

  private final static MegamorphicMethod<Integer> READER_READ_CHARS_OFF_LEN =
      new MegamorphicMethod<>("java/io/Reader.read([CII)I");

  @ObjectProxyMethod
  public int read(char[] cbuf, int off, int len) throws Exception {
    // The external entity check gets the chars just read, which are cbuf[off] onward for the
    // returned count. A return of -1 at end of stream is passed back unchanged.
    return securityHandler.handle(READER_READ_CHARS_OFF_LEN.invokeInt(reader, cbuf, off, len), cbuf, off, len);
  }

  /**
   * Close, mark, markSupported, ready, reset and skip all forward to the wrapped reader without
   * the handler.
   */
  private final static MegamorphicMethod<Void> READER_CLOSE =
      new MegamorphicMethod<>("java/io/Reader.close()V");

  @ObjectProxyMethod
  public void close() throws Exception {
    READER_CLOSE.invoke(reader);
  }

  private final static MegamorphicMethod<Void> READER_MARK =
      new MegamorphicMethod<>("java/io/Reader.mark(I)V");

  @ObjectProxyMethod
  public void mark(int readAheadLimit) throws Exception {
    READER_MARK.invoke(reader, readAheadLimit);
  }

  private final static MegamorphicMethod<Boolean> READER_MARKSUPPORTED =
      new MegamorphicMethod<>("java/io/Reader.markSupported()Z");

  @ObjectProxyMethod
  public boolean markSupported() {
    return READER_MARKSUPPORTED.invokeBoolean(reader);
  }

  private final static MegamorphicMethod<Boolean> READER_READY =
      new MegamorphicMethod<>("java/io/Reader.ready()Z");

  @ObjectProxyMethod
  public boolean ready() throws Exception {
    return READER_READY.invokeBoolean(reader);
  }

  private final static MegamorphicMethod<Void> READER_RESET =
      new MegamorphicMethod<>("java/io/Reader.reset()V");

  @ObjectProxyMethod
  public void reset() throws Exception {
    READER_RESET.invoke(reader);
  }

  private final static MegamorphicMethod<Void> READER_SKIP =
      new MegamorphicMethod<>("java/io/Reader.skip(J)J");

  @ObjectProxyMethod
  public long skip(long n) throws Exception {
    return READER_SKIP.invokeLong(reader, n);
  }
}
