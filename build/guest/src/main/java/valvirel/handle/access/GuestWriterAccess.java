/*
 * Forwards each write, append, flush and close call to a java.io.Writer that arrives as a plain
 * Object, so callers holding only untyped references can drive a writer through the WriterAccess
 * methods.
 */
package valvirel.handle.access;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.access.WriterAccess;

public class GuestWriterAccess extends WriterAccess {
  

  /**
   * Writer.write(int) keeps only the low 16 bits, so a character of 0x10041 writes 'A'; an
   * instance that is not a Writer fails with ClassCastException before anything is written.
   */
  public void write(Object instance, int character) throws IOException {

      ((Writer) instance).write(character);

  }

  public void write(Object instance, char[] buffer) throws IOException {

      ((Writer) instance).write(buffer);

  }

  public void write(Object instance, char[] buffer, int offset, int length) throws IOException {

      ((Writer) instance).write(buffer, offset, length);

  }

  public void write(Object instance, String string) throws IOException {

      ((Writer) instance).write(string);

  }

  public void write(Object instance, String string, int offset, int length) throws IOException {

      ((Writer) instance).write(string, offset, length);

  }

  /**
   * The result is whatever Writer.append returns, which is the writer itself unless a subclass
   * overrides it, so callers can chain appends.
   */
  public Object append(Object instance, CharSequence sequence) throws IOException {

      return ((Writer) instance).append(sequence);

  }

  public Object append(Object instance, CharSequence sequence, int start, int end) throws IOException {

      return ((Writer) instance).append(sequence, start, end);

  }

  public Object append(Object instance, char character) throws IOException {

      return ((Writer) instance).append(character);

  }

  public void flush(Object instance) throws IOException {

      ((Writer) instance).flush();

  }

  public void close(Object instance) throws IOException {

      ((Writer) instance).close();

  }


}
