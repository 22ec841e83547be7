/*
 * Wraps a java.io.BufferedReader so that each line returned by readLine passes through the
 * handler's line checks before it reaches the caller. The single-character and array reads, mark,
 * skip and close come from the parent reader proxy. The private constructor fixes the superclass
 * name to BufferedReader.
 */
package valvirel.core.security.io;

import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.MegamorphicMethod;

public class SecureBufferedReaderProxy extends SecureReaderProxy {

  private static final String BUFFERED_READER_FQN = "java.io.BufferedReader";

  /**
   * Both handles name BufferedReader methods and are invoked on the wrapped reader object held by
   * the parent.
   */
  private final static MegamorphicMethod<String> bufferedReader_readLine =
      new MegamorphicMethod<>("java/io/BufferedReader.readLine()Ljava/lang/String;");

  private final static MegamorphicMethod<Object> bufferedReader_lines =
      new MegamorphicMethod<>("java/io/BufferedReader.lines()Ljava/util/stream/Stream;");

  public SecureBufferedReaderProxy(Object reader) {
    this(reader, BUFFERED_READER_FQN);
  }

  private SecureBufferedReaderProxy(Object reader, String superClassFqn) {
    super(reader, superClassFqn);
  }

  @ObjectProxyMethod("readLine()Ljava/lang/String;")
  public String readLine() throws Exception {
    String line = bufferedReader_readLine.invokeString(reader);
    return securityHandler.handleLine(line);
  }

  @ObjectProxyMethod("lines()Ljava/util/stream/Stream;")
  public Object lines() throws Exception {
    // The Stream from lines() goes to handleLines, which returns the object it was given.
    Object lines = bufferedReader_lines.invoke(reader);
    return securityHandler.handleLines(lines);
  }

}
