/*
 * Forwards write, append, flush and close to a java.io.Writer passed as a plain Object; install
 * sets the single instance that get returns, which is null until install has run.
 */
package valvirel.core.access;

import java.io.IOException;
import java.io.Writer;

public class WriterAccess extends Access {

  private static WriterAccess access;

  public static void install(final WriterAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static WriterAccess get() {
    return access;
  }

  /**
   * Unlike the PrintWriterAccess versions, these calls let the Writer's IOException propagate, so
   * callers must handle I/O failure; a non-Writer argument throws ClassCastException.
   */
  public void write(final Object writer, final int value) throws IOException {
    ((Writer)writer).write(value);
  }

  public void write(final Object writer, final char[] chars) throws IOException {
    ((Writer)writer).write(chars);
  }

  public void write(final Object writer, final char[] chars, int offset, int length) throws IOException {
    ((Writer)writer).write(chars, offset, length);
  }

  public void write(final Object writer, final String string) throws IOException {
    ((Writer)writer).write(string);
  }

  public void write(final Object writer, final String string, int offset, int length) throws IOException {
    ((Writer)writer).write(string, offset, length);
  }

  /**
   * append returns the Writer itself, typed as Object, and a null sequence appends the four
   * characters null.
   */
  public Object append(final Object writer, final CharSequence sequence) throws IOException {
    return ((Writer)writer).append(sequence);
  }

  public Object append(final Object writer, final CharSequence sequence, int start, int end) throws IOException {
    return ((Writer)writer).append(sequence, start, end);
  }

  public Object append(final Object writer, final char value) throws IOException {
    return ((Writer)writer).append(value);
  }

  public void flush(final Object writer) throws IOException {
    ((Writer)writer).flush();
  }

  public void close(final Object writer) throws IOException {
    ((Writer)writer).close();
  }
}
