package valvirel.core.servlet;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.proxies.ObjectProxyMethod;

/**
 * Wraps the PrintWriter of a servlet response and checks each write, print, println, printf,
 * format and append against the verifier before passing it on. A denied write closes the writer,
 * and later writes are dropped as PrintWriter drops writes after an error.
 */
public final class ServletPrintWriterProxy extends ServletOutputVerifier {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private final PrintWriter writer;

    ServletPrintWriterProxy(String contentType, Object printWriter) {
        super(contentType, printWriter, "java.io.PrintWriter", LINE_SEPARATOR);
        this.writer = (PrintWriter) printWriter;
    }

    @Override
    protected Object getServletOutput() {
        return writer;
    }

    @Override
    protected void writeString(String str) {
        writer.write(str == null ? "null" : str);
    }

    @Override
    protected boolean verifyLineSeparator() {
        return checkResult(verifier.verify(lineSeparator), NO_NEWLINE).isAllowed();
    }

    @Override
    protected void closeWriterOrStream() {
        writer.close();
    }

    private boolean verify(String str) {
        return checkResult(verifier.verify(str), NO_NEWLINE).isAllowed();
    }

    private boolean verifyln(String str) {
        return verifyln(verifier.verify(str));
    }

    private PrintWriter self() {
        return (PrintWriter) getVerifiedOutput();
    }

    @ObjectProxyMethod
    public void write(int c) {
        if (checkResult(verifier.verify((char) c), NO_NEWLINE).isAllowed()) {
            writer.write(c);
        }
    }

    @ObjectProxyMethod
    public void write(char[] buf) {
        if (checkResult(verifier.verify(buf), NO_NEWLINE).isAllowed()) {
            writer.write(buf);
        }
    }

    @ObjectProxyMethod
    public void write(char[] buf, int off, int len) {
        if (checkResult(verifier.verify(buf, off, len), NO_NEWLINE).isAllowed()) {
            writer.write(buf, off, len);
        }
    }

    @ObjectProxyMethod
    public void write(String s) {
        if (verify(s)) {
            writer.write(s);
        }
    }

    @ObjectProxyMethod
    public void write(String s, int off, int len) {
        if (checkResult(verifier.verify(s, off, len), NO_NEWLINE).isAllowed()) {
            writer.write(s, off, len);
        }
    }

    @ObjectProxyMethod
    public void print(boolean b) {
        if (verify(String.valueOf(b))) {
            writer.print(b);
        }
    }

    @ObjectProxyMethod
    public void print(char c) {
        if (checkResult(verifier.verify(c), NO_NEWLINE).isAllowed()) {
            writer.print(c);
        }
    }

    @ObjectProxyMethod
    public void print(int i) {
        if (verify(String.valueOf(i))) {
            writer.print(i);
        }
    }

    @ObjectProxyMethod
    public void print(long l) {
        if (verify(String.valueOf(l))) {
            writer.print(l);
        }
    }

    @ObjectProxyMethod
    public void print(float f) {
        if (verify(String.valueOf(f))) {
            writer.print(f);
        }
    }

    @ObjectProxyMethod
    public void print(double d) {
        if (verify(String.valueOf(d))) {
            writer.print(d);
        }
    }

    @ObjectProxyMethod
    public void print(char[] s) {
        if (checkResult(verifier.verify(s), NO_NEWLINE).isAllowed()) {
            writer.print(s);
        }
    }

    @ObjectProxyMethod
    public void print(String s) {
        if (verify(String.valueOf(s))) {
            writer.print(s);
        }
    }

    @ObjectProxyMethod
    public void print(Object obj) {
        String s = String.valueOf(obj);
        if (verify(s)) {
            writer.print(s);
        }
    }

    @ObjectProxyMethod
    public void println() {
        if (verifyLineSeparator()) {
            writer.println();
        }
    }

    @ObjectProxyMethod
    public void println(boolean b) {
        if (verifyln(String.valueOf(b))) {
            writer.println(b);
        }
    }

    @ObjectProxyMethod
    public void println(char c) {
        if (verifyln(verifier.verify(c))) {
            writer.println(c);
        }
    }

    @ObjectProxyMethod
    public void println(int i) {
        if (verifyln(String.valueOf(i))) {
            writer.println(i);
        }
    }

    @ObjectProxyMethod
    public void println(long l) {
        if (verifyln(String.valueOf(l))) {
            writer.println(l);
        }
    }

    @ObjectProxyMethod
    public void println(float f) {
        if (verifyln(String.valueOf(f))) {
            writer.println(f);
        }
    }

    @ObjectProxyMethod
    public void println(double d) {
        if (verifyln(String.valueOf(d))) {
            writer.println(d);
        }
    }

    @ObjectProxyMethod
    public void println(char[] s) {
        if (verifyln(verifier.verify(s))) {
            writer.println(s);
        }
    }

    @ObjectProxyMethod
    public void println(String s) {
        if (verifyln(String.valueOf(s))) {
            writer.println(s);
        }
    }

    @ObjectProxyMethod
    public void println(Object obj) {
        String s = String.valueOf(obj);
        if (verifyln(s)) {
            writer.println(s);
        }
    }

    @ObjectProxyMethod
    public PrintWriter printf(String format, Object[] args) {
        return format(format, args);
    }

    @ObjectProxyMethod
    public PrintWriter printf(Locale l, String format, Object[] args) {
        return format(l, format, args);
    }

    @ObjectProxyMethod
    public PrintWriter format(String format, Object[] args) {
        write(String.format(format, args));
        return self();
    }

    @ObjectProxyMethod
    public PrintWriter format(Locale l, String format, Object[] args) {
        write(String.format(l, format, args));
        return self();
    }

    @ObjectProxyMethod
    public PrintWriter append(CharSequence csq) {
        write(String.valueOf(csq));
        return self();
    }

    @ObjectProxyMethod
    public PrintWriter append(CharSequence csq, int start, int end) {
        CharSequence seq = (csq == null) ? "null" : csq;
        write(seq.subSequence(start, end).toString());
        return self();
    }

    @ObjectProxyMethod
    public PrintWriter append(char c) {
        write(c);
        return self();
    }

    @ObjectProxyMethod
    public void flush() {
        writer.flush();
    }

    @ObjectProxyMethod
    public void close() {
        verifier.disableVerification();
        writer.close();
    }

    @ObjectProxyMethod
    public boolean checkError() {
        return writer.checkError();
    }
}
