/*
 * Takes the results of reads made by the reader and stream proxies, runs some of them through an
 * XML external entity check and a multipart data check, and returns the same value it was given.
 * The proxy's caller therefore sees the wrapped object's own result, while any IOException a check
 * throws goes on to that caller.
 */
package valvirel.core.security.handler;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.security.check.ExternalXmlEntityIOCheck;
import valvirel.core.security.check.MultipartDataIOCheck;

public final class StreamReaderSecurityHandler {
  /**
   * Each handler builds its own check objects, and each proxy builds its own handler, so proxies
   * never share these instances.
   */
  private final ExternalXmlEntityIOCheck externalXmlEntityIOCheck = new ExternalXmlEntityIOCheck();
  private final MultipartDataIOCheck multipartDataIOCheck = new MultipartDataIOCheck();

  /**
   * Covers single-unit reads, where numBytesRead is the value read or -1 at end of stream; only
   * the external entity check sees it, and ref is not passed on.
   */
  public int handle(Object ref, int numBytesRead) throws IOException {
    externalXmlEntityIOCheck.check(numBytesRead);
    return numBytesRead;
  }

  public int handle(int numBytesRead, char[] cbuf) throws IOException {
    return numBytesRead;
  }

  public int handle(int numBytesRead, CharBuffer target) throws IOException {
    return numBytesRead;
  }

  public int handle(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
    externalXmlEntityIOCheck.check(numBytesRead, cbuf, off, len);
    return numBytesRead;
  }

  /**
   * Whole lines go to both checks, external entity first; line can be null at end of stream, as
   * BufferedReader.readLine returns.
   */
  public String handleLine(String line) throws IOException {
    externalXmlEntityIOCheck.checkLine(line);
    multipartDataIOCheck.checkLine(line);
    return line;
  }

  public Object handleLines(Object lines) throws IOException {
    return lines;
  }

  public int handle(int numBytesRead, byte[] b) throws IOException {
    return numBytesRead;
  }

  public int handle(int numBytesRead, byte[] b, int off, int len) throws IOException {
    externalXmlEntityIOCheck.check(numBytesRead, b, off, len);
    return numBytesRead;
  }

  /**
   * Covers servlet line reads: both checks get the same bytes, b[off] onward for numBytesRead
   * bytes, and numBytesRead can be -1 at end of stream.
   */
  public int handleLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
    externalXmlEntityIOCheck.checkLine(numBytesRead, b, off, len);
    multipartDataIOCheck.checkLine(numBytesRead, b, off, len);
    return numBytesRead;
  }

}
