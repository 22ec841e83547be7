/*
 * Forwards printing, formatting, writing and error-flag calls to a java.io.PrintWriter passed in
 * as a plain Object, so callers never name that type. One static instance is set by install and
 * read by get, which returns null until install has run. Most methods cast and call the public
 * PrintWriter method directly. The autoFlush flag and the protected setError and clearError
 * methods go through field and method handles built from descriptor strings, because PrintWriter
 * offers no public way to reach them.
 */
package valvirel.core.access;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

public class PrintWriterAccess extends Access {

  private static PrintWriterAccess access;

  public static void install(final PrintWriterAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static PrintWriterAccess get() {
    return access;
  }

  /**
   * Each descriptor string gives the owning class in internal slash form and the member name, plus
   * the JVM signature for methods; ()V means no arguments and a void result.
   */
  final MegamorphicMethod clearError = new MegamorphicMethod(getPlatformLoader(), "java/io/PrintWriter.clearError()V");
  final MegamorphicMethod setError = new MegamorphicMethod(getPlatformLoader(), "java/io/PrintWriter.setError()V");
  final MegamorphicField autoFlush = new MegamorphicField(getPlatformLoader(), "java/io/PrintWriter.autoFlush");

  /**
   * Reads PrintWriter's private autoFlush flag through the field handle, because the class has no
   * getter for it.
   */
  public boolean autoFlush(final Object printWriter) {
    return autoFlush.getBoolean(printWriter);
  }

  /**
   * Called directly because checkError is public; it flushes the stream first and then reports
   * whether the error flag is set.
   */
  public boolean checkError(final Object printWriter) {
    return ((PrintWriter)printWriter).checkError();
  }

  public void setError(final Object printWriter) {
    setError.invoke(printWriter);
  }

  /**
   * When the handle reports the method unsupported, nothing is invoked and any error flag already
   * set stays set.
   */
  public void clearError(final Object printWriter) {
    if (clearError.isSupported())
      clearError.invoke(printWriter);
  }

  /**
   * Each print and println overload casts and forwards unchanged, and a non-PrintWriter argument
   * fails with ClassCastException. PrintWriter records I/O failures in its error flag instead of
   * throwing, so these methods need no throws clause.
   */
  public void print(final Object printWriter, final boolean value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final char value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final int value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final long value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final float value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final double value) {
    ((PrintWriter)printWriter).print(value);
  }

  public void print(final Object printWriter, final char[] chars) {
    ((PrintWriter)printWriter).print(chars);
  }

  public void print(final Object printWriter, final String string) {
    ((PrintWriter)printWriter).print(string);
  }

  public void print(final Object printWriter, final Object object) {
    ((PrintWriter)printWriter).print(object);
  }

  public void println(final Object printWriter) {
    ((PrintWriter)printWriter).println();
  }

  public void println(final Object printWriter, final boolean value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final char value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final int value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final long value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final float value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final double value) {
    ((PrintWriter)printWriter).println(value);
  }

  public void println(final Object printWriter, final char[] chars) {
    ((PrintWriter)printWriter).println(chars);
  }

  public void println(final Object printWriter, final String string) {
    ((PrintWriter)printWriter).println(string);
  }

  public void println(final Object printWriter, final Object object) {
    ((PrintWriter)printWriter).println(object);
  }

  public Object printf(final Object printWriter, final String string, final Object... args) {
    return ((PrintWriter)printWriter).printf(string, args);
  }

  /**
   * The locale arrives as Object, matching what LocaleAccess.getDefault returns, and is cast to
   * Locale; any other type throws ClassCastException.
   */
  public Object printf(final Object printWriter, final Object locale, final String string, final Object... args) {
    return ((PrintWriter)printWriter).printf((Locale)locale, string, args);
  }

  public Object format(final Object printWriter, final String string, final Object... args) {
    return ((PrintWriter)printWriter).format(string, args);
  }

  public Object format(final Object printWriter, final Object locale, final String string, final Object... args) {
    return ((PrintWriter)printWriter).format((Locale)locale, string, args);
  }

  /**
   * Only the low 16 bits of the value are used, so 0x10041 writes the same single character as
   * 0x41.
   */
  public void write(final Object writer, final int value) {
    ((PrintWriter)writer).write(value);
  }

  public void write(final Object writer, final char[] chars) {
    ((PrintWriter)writer).write(chars);
  }

  public void write(final Object writer, final char[] chars, int offset, int length) {
    ((PrintWriter)writer).write(chars, offset, length);
  }

  public void write(final Object writer, final String string) {
    ((PrintWriter)writer).write(string);
  }

  public void write(final Object writer, final String string, int offset, int length) {
    ((PrintWriter)writer).write(string, offset, length);
  }

  public Object append(final Object writer, final CharSequence sequence) {
    return ((PrintWriter)writer).append(sequence);
  }

  /**
   * Appends sequence.subSequence(start, end). A null sequence is treated as the four characters
   * null, so start and end index into those characters.
   */
  public Object append(final Object writer, final CharSequence sequence, int start, int end) {
    return ((PrintWriter)writer).append(sequence, start, end);
  }

  public Object append(final Object writer, final char value) {
    return ((PrintWriter)writer).append(value);
  }

  public void flush(final Object writer) {
    ((PrintWriter)writer).flush();
  }

  /**
   * After close, later writes do not throw; the PrintWriter sets its error flag instead, which
   * checkError then reports.
   */
  public void close(final Object writer) {
    ((PrintWriter)writer).close();
  }
}
