/*
 * Wraps a servlet output stream so that everything written through it is checked first by the HTML
 * lexer verifier set up in ServletOutputVerifier. Each print, println and write call turns its
 * value into text, a char or bytes. It passes that to verifier and the inherited checkResult, and
 * forwards the original call to the real stream only when the result is allowed. A result the
 * lexer rewrote is written in its place through writeString. A syntax mutation closes the stream
 * and makes the call throw an IOException. Calls with nothing to check, such as flush, isReady and
 * setWriteListener, go straight to the stream.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.UnsafeUtils;

public final class ServletOutputStreamProxy extends ServletOutputVerifier {

    /**
     * Each field binds one ServletOutputStream method by internal name and descriptor, so print,
     * println, isReady and setWriteListener can be called on a stream that is typed here only as
     * OutputStream.
     */
    private static final MegamorphicMethod isReady = new MegamorphicMethod<Boolean>("javax/servlet/ServletOutputStream.isReady()Z");
    private static final MegamorphicMethod setWriteListener = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.setWriteListener(Ljavax/servlet/WriteListener;)V");
    private static final MegamorphicMethod printBoolean = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(Z)V");
    private static final MegamorphicMethod printChar = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(C)V");
    private static final MegamorphicMethod printDouble = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(D)V");
    private static final MegamorphicMethod printFloat = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(F)V");
    private static final MegamorphicMethod printInt = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(I)V");
    private static final MegamorphicMethod printLong = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(J)V");
    private static final MegamorphicMethod printString = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.print(Ljava/lang/String;)V");
    private static final MegamorphicMethod println = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println()V");
    private static final MegamorphicMethod printlnBoolean = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(Z)V");
    private static final MegamorphicMethod printlnChar = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(C)V");
    private static final MegamorphicMethod printlnDouble = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(D)V");
    private static final MegamorphicMethod printlnFloat = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(F)V");
    private static final MegamorphicMethod printlnInt = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(I)V");
    private static final MegamorphicMethod printlnLong = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(J)V");
    private static final MegamorphicMethod printlnString = new MegamorphicMethod<Void>("javax/servlet/ServletOutputStream.println(Ljava/lang/String;)V");

    /**
     * Used both as the separator handed to the superclass and as the text checked by
     * verifyLineSeparator, so println() verifies exactly "\r\n".
     */
    private static final String CRLF = "\r\n";

    /**
     * The same object is the proxied target, the destination of forwarded calls and what
     * getServletOutput returns.
     */
    private final OutputStream sos;

    /**
     * The stream must be an OutputStream; any other object fails the cast with a
     * ClassCastException after the superclass has already set up the verifier.
     */
    ServletOutputStreamProxy(String contentType, Object servletOutputStream) {
        super(contentType, servletOutputStream, "javax.servlet.ServletOutputStream", CRLF);

        this.sos = (OutputStream) servletOutputStream;
    }

    /**
     * <p>
     * Writes each character of the string to the underlying stream as a single byte.
     * A null string is written as "null".
     * </p>
     *
     * @param str
     *         the string to write
     */
    @Override
    protected void writeString(String str) {
        try {
            if (str == null) {
                str = "null";
            }

            // OutputStream.write(int) keeps only the low eight bits, so 'é' (U+00E9) is written as
            // byte 0xE9, while '€' (U+20AC) becomes 0xAC.
            final int len = str.length();
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                sos.write(c);
            }
        } catch (IOException e) {
            // writeString declares no checked exceptions, so the IOException is handed to
            // UnsafeUtils.throwException rather than being thrown directly.
            UnsafeUtils.throwException(e);
            // impossible to return
        }
    }

    @Override
    protected CheckedResult checkResult(Result result, boolean newLine) {
        // The superclass has already closed the stream when the result is a syntax mutation; this
        // override then turns the DENIED result into an IOException for the calling print or
        // write.
        final CheckedResult checkedResult = super.checkResult(result, newLine);
        if (checkedResult.isDenied()) {
            UnsafeUtils.throwException(new IOException());
        }
        return checkedResult;
    }

    @Override
    protected void closeWriterOrStream() {
        try {
            // Close failures are logged at debug level and swallowed, because this runs inside
            // checkResult in the middle of a verification.
            sos.close();
        } catch (Exception e) {
            VMLog.debug(LogCategory.SERVLET, e);
        }
    }

    @Override
    public Object getServletOutput() {
        // Returns the wrapped stream itself, not the proxy.
        return sos;
    }


    @ObjectProxyMethod
    public boolean isReady() {
        // Pure pass-through; readiness has nothing to verify.
        return isReady.invokeBoolean(sos);
    }

    @ObjectProxyMethod
    public void print(boolean b) throws IOException {
        // The verifier sees the text form ("true" or "false"), while the real stream receives the
        // primitive boolean.
        if (verify(String.valueOf(b))) {
            printBoolean.invoke(sos, b);
        }
    }

    @ObjectProxyMethod
    public void print(char c) throws IOException {
        if (verify(c)) {
            // The char is boxed through CharacterUtils.valueOf before the call is made.
            printChar.invoke(sos, CharacterUtils.valueOf(c));
        }
    }

    @ObjectProxyMethod
    public void print(double d) throws IOException {
        // For example 1.5 is verified as "1.5"; the stream is given the double and does its own
        // formatting.
        if (verify(String.valueOf(d))) {
            printDouble.invoke(sos, d);
        }
    }

    @ObjectProxyMethod
    public void print(float f) throws IOException {
        if (verify(String.valueOf(f))) {
            printFloat.invoke(sos, f);
        }
    }

    @ObjectProxyMethod
    public void print(int i) throws IOException {
        if (verify(String.valueOf(i))) {
            printInt.invoke(sos, i);
        }
    }

    @ObjectProxyMethod
    public void print(long l) throws IOException {
        if (verify(String.valueOf(l))) {
            printLong.invoke(sos, l);
        }
    }

    @ObjectProxyMethod
    public void print(String str) throws IOException {
        // String.valueOf turns a null str into "null" for the verifier, while the stream is still
        // passed null.
        if (verify(String.valueOf(str))) {
            printString.invoke(sos, str);
        }
    }

    @ObjectProxyMethod
    public void println() throws IOException {
        // A bare println checks only the CRLF separator.
        if (verifyLineSeparator()) {
            println.invoke(sos);
        }
    }

    @ObjectProxyMethod
    public void println(boolean b) throws IOException {
        // verifyln checks the value with ADD_NEWLINE and then checks the separator on its own
        // unless the value was consumed; the call is forwarded only when both pass.
        if (verifyln(String.valueOf(b))) {
            printlnBoolean.invoke(sos, b);
        }
    }

    @ObjectProxyMethod
    public void println(char c) throws IOException {
        // Same two-step check as println(boolean), with the char boxed before forwarding.
        if (verifyln(c)) {
            printlnChar.invoke(sos, CharacterUtils.valueOf(c));
        }
    }

    @ObjectProxyMethod
    public void println(double d) throws IOException {
        if (verifyln(String.valueOf(d))) {
            printlnDouble.invoke(sos, d);
        }
    }

    @ObjectProxyMethod
    public void println(float f) throws IOException {
        if (verifyln(String.valueOf(f))) {
            printlnFloat.invoke(sos, f);
        }
    }

    @ObjectProxyMethod
    public void println(int i) throws IOException {
        if (verifyln(String.valueOf(i))) {
            printlnInt.invoke(sos, i);
        }
    }

    @ObjectProxyMethod
    public void println(long l) throws IOException {
        if (verifyln(String.valueOf(l))) {
            printlnLong.invoke(sos, l);
        }
    }

    @ObjectProxyMethod
    public void println(String str) throws IOException {
        // Same null-to-"null" conversion as print(String), followed by the separator check.
        if (verifyln(String.valueOf(str))) {
            printlnString.invoke(sos, str);
        }
    }

    @ObjectProxyMethod("setWriteListener(Ljavax/servlet/WriteListener;)V")
    public void setWriteListener(Object writeListener) {
        // The listener is forwarded unverified.
        setWriteListener.invoke(sos, writeListener);
    }

    @ObjectProxyMethod
    public void write(byte[] buf) throws IOException {
        // The whole array goes through the verifier before the stream sees any of it.
        if (verify(buf)) {
            sos.write(buf);
        }
    }

    @ObjectProxyMethod
    public void write(byte[] buf, int off, int len) throws IOException {
        // off and len are passed on to the verifier unchanged.
        if (verify(buf, off, len)) {
            sos.write(buf, off, len);
        }
    }

    @ObjectProxyMethod
    public void write(int i) throws IOException {
        // The verifier sees the low eight bits of the int as a char, the same byte that the
        // stream emits. The stream receives the int itself.
        if (verify((char) (i & 0xFF))) {
            sos.write(i);
        }
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        // Flushing writes no new data, so it is not verified.
        sos.flush();
    }

    @ObjectProxyMethod
    public void close() throws IOException {
        // Unlike closeWriterOrStream, a failure while closing here is passed on to the caller.
        verifier.disableVerification();
        sos.close();
    }

    private boolean verify(final String str) throws IOException {
        // NO_NEWLINE means that a value rewritten by the lexer is written back without a trailing
        // separator.
        return checkResult(verifier.verify(str), NO_NEWLINE).isAllowed();
    }

    private boolean verify(char c) throws IOException {
        return checkResult(verifier.verify(c), NO_NEWLINE).isAllowed();
    }

    private boolean verify(byte[] b) throws IOException {
        return checkResult(verifier.verify(b), NO_NEWLINE).isAllowed();
    }

    private boolean verify(byte[] b, int start, int end) throws IOException {
        return checkResult(verifier.verify(b, start, end), NO_NEWLINE).isAllowed();
    }

    @Override
    protected boolean verifyLineSeparator() {
        // The separator is checked as its own verifier input, separately from any value before it.
        return checkResult(verifier.verify(CRLF), NO_NEWLINE).isAllowed();
    }

    private boolean verifyln(final String str) throws IOException {
        // Delegates to the inherited verifyln, which adds the separator handling.
        return verifyln(verifier.verify(str));
    }

    private boolean verifyln(char c) throws IOException {
        return verifyln(verifier.verify(c));
    }

}
