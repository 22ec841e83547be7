/*
 * Forwards each print, println, printf, format, write, append, flush and close call to a
 * java.io.PrintWriter passed as Object. PrintWriter catches its own IOExceptions and sets an
 * internal error flag instead of throwing. Callers therefore learn about output failures only
 * through checkError. The printf, format and append variants return the writer so calls can chain,
 * and the overloads that take a locale cast the extra argument to Locale.
 */
package valvirel.handle.access;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.access.PrintWriterAccess;

@SuppressWarnings("unused")
public class GuestPrintWriterAccess extends PrintWriterAccess {

    @Override
    public boolean checkError(Object printWriter) {
        // Flushes the stream before reporting. Once any write has failed, this returns true for
        // the rest of the writer's life.
        return ((PrintWriter) printWriter).checkError();
    }

    @Override
    public void print(Object printWriter, boolean b) {
        ((PrintWriter) printWriter).print(b);
    }

    public void print(Object printWriter, char c) {
        ((PrintWriter) printWriter).print(c);
    }

    public void print(Object printWriter, int i) {
        ((PrintWriter) printWriter).print(i);
    }

    public void print(Object printWriter, long l) {
        ((PrintWriter) printWriter).print(l);
    }

    public void print(Object printWriter, float f) {
        ((PrintWriter) printWriter).print(f);
    }

    public void print(Object printWriter, double d) {
        ((PrintWriter) printWriter).print(d);
    }

    /**
     * A null char array throws NullPointerException. By contrast, print of a null String writes
     * the text null.
     */
    public void print(Object printWriter, char[] chars) {
        ((PrintWriter) printWriter).print(chars);
    }

    public  void print(Object printWriter, String s) {
        ((PrintWriter) printWriter).print(s);
    }

    /**
     * Writes String.valueOf(o), so a null object prints as null.
     */
    public void print(Object printWriter, Object o) {
        ((PrintWriter) printWriter).print(o);
    }

    public void println(Object printWriter) {
        ((PrintWriter) printWriter).println();
    }

    public void println(Object printWriter, boolean b) {
        ((PrintWriter) printWriter).println(b);
    }

    public void println(Object printWriter, char c) {
        ((PrintWriter) printWriter).println(c);
    }

    public void println(Object printWriter, int i) {
        ((PrintWriter) printWriter).println(i);
    }

    public 
 void println(Object printWriter, long l) {
        ((PrintWriter) printWriter).println(l);
    }

    public void println(Object printWriter, float f) {
        ((PrintWriter) printWriter).println(f);
    }

    public void println(Object printWriter, double d) {
        ((PrintWriter) printWriter).println(d);
    }

    /**
     * As with print, a null char array throws NullPointerException.
     */
    public void println(Object printWriter, char[] chars) {
        ((PrintWriter) printWriter).println(chars);
    }

    public void println(Object printWriter, String s) {
        ((PrintWriter) printWriter).println(s);
    }

    public void println(Object printWriter, Object o) {
        ((PrintWriter) printWriter).println(o);
    }

    public Object printf(Object printWriter, String format, Object... args) {
        // Formats with the default locale. If the writer was built with automatic flushing, printf
        // and format flush afterwards.
        return ((PrintWriter) printWriter).printf(format, args);
    }

    public Object printf(Object printWriter, Object l, String format, Object... args) {
        // A null locale applies no localization.
        return ((PrintWriter) printWriter).printf((Locale) l, format, args);
    }

    public Object format(Object printWriter, String format, Object... args ) {
        return ((PrintWriter) printWriter).format(format, args);
    }

    public Object format(Object printWriter, Object l, String format, Object... args) {
        return ((PrintWriter) printWriter).format((Locale) l, format, args);
    }

    /**
     * Writes only the low sixteen bits of c, as a single char.
     */
    public final void write(Object writer, int c) {
        ((PrintWriter)writer).write(c);
    }

    public final void write(Object writer, char[] buf) {
        ((PrintWriter)writer).write(buf);
    }

    /**
     * Writes buf[off] through buf[off+len-1]. For example, off 2 and len 3 write indices 2, 3 and
     * 4.
     */
    public final void write(Object writer, char[] buf, int off, int len) {
        ((PrintWriter)writer).write(buf, off, len);
    }

    public final void write(Object writer, String s) {
        ((PrintWriter)writer).write(s);
    }

    public final void write(Object writer, String s, int off, int len) {
        ((PrintWriter)writer).write(s, off, len);
    }

    public final Object append(Object writer, CharSequence csq) {
        // A null sequence appends the four characters null.
        return ((PrintWriter)writer).append(csq);
    }

    public final Object append(Object writer, CharSequence csq, int start, int end) {
        // Appends the characters from start up to but not including end. For example, start 1 and
        // end 4 appends three characters.
        return ((PrintWriter)writer).append(csq, start, end);
    }

    public final Object append(Object writer, char c) {
        return ((PrintWriter)writer).append(c);
    }

    public final void flush(Object writer) {
        ((PrintWriter)writer).flush();
    }

    /**
     * After close, further writes are ignored except that they set the error flag reported by
     * checkError.
     */
    public final void close(Object writer) {
        ((PrintWriter)writer).close();
    }

}
