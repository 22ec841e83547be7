/*
 * Wraps a JSP writer, or a body-content writer, so that calls carrying text to write, print,
 * println or append are first checked by the inherited verifier and forwarded to the wrapped
 * writer only when the check allows them. The proxy's superclass is chosen from the writer's type,
 * and its extra interface names are found per writer class and kept in a small cache. checkResult
 * is the single point where a denied result leads to an IOException. Buffer and body calls such as
 * flush, clearBuffer or getString are passed straight through, while close and clear also change
 * the verifier's state.
 */
package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.cache.LRUCache;
import valvirel.core.cache.Pair;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * JSP writer proxied object.
 */
final public class JspWriterProxy extends ServletOutputVerifier {
    /**
     * Handed to the superclass as the line separator that verifyLineSeparator checks; falls back
     * to "\n" when the system property is absent.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Writer class to detected interface names, holding at most 8 classes, so that
     * detectProxyInterfaces runs once per class while the entry stays cached.
     */
    private static final LRUCache PREV_JSP_WRITERS = new LRUCache(8);

    /**
     * The wrapped writer: every forwarded call targets it, and getServletOutput hands it back.
     */
    private final Object jspWriter;

    /**
     * A cache hit returns the stored array even when that array is null, because the test is on
     * the pair and not on its value, so classes with no matching interface are also detected only
     * once.
     */
    private static String[] getProxyInterfaces(Object writer) {
        Class writerClass = writer.getClass();
        Pair prev = PREV_JSP_WRITERS.lookupPair(writerClass);
        if (prev != null) {
            return (String[]) prev.valueRef;
        }

        String[] ifaces = detectProxyInterfaces(writerClass);
        PREV_JSP_WRITERS.insert(writerClass, ifaces);
        return ifaces;
    }

    /**
     * Collects, in declaration order, the names of directly declared interfaces that match one of
     * the two fixed names, and returns null when none match. The array starts at length 1 and
     * doubles when full: for three matches it grows 1, 2, 4 and is then trimmed to 3. Interfaces
     * inherited through superclasses are not returned by getInterfaces, so they are not found.
     */
    private static String[] detectProxyInterfaces(Class writerClass) {
        int kept = 0;
        String[] proxyFaces = null;
        // trying to keep the declaration order of interfaces
        Class[] ifaces = writerClass.getInterfaces();
        for (Class next: ifaces) {
            String className = next.getName();
            if (isWebLogicByteWriter(className) || isJspCommonExtraWriter(className)) {
                if (proxyFaces == null) {
                    proxyFaces = new String[1];
                } else if (proxyFaces.length == kept) {
                    proxyFaces = ArraysUtils.copyOf(proxyFaces, kept * 2);
                }
                proxyFaces[kept++] = className;
            }
        }

        // Trims the spare slots left by doubling, so the array length equals the number of
        // matches.
        if (proxyFaces != null && kept < proxyFaces.length) {
            proxyFaces = ArraysUtils.copyOf(proxyFaces, kept);
        }
        return proxyFaces;
    }

    private static boolean isWebLogicByteWriter(String className) {
        return className.equals("weblogic.servlet.jsp.ByteWriter");
    }

    private static boolean isJspCommonExtraWriter(String className) {
        return className.equals("com.evermind.server.http.JspCommonExtraWriter");
    }

    /**
     * Returns an internal slash-form class name: the body-content type when the writer is an
     * instance of it, otherwise the plain JSP writer type.
     */
    private static String getProxySuperclass(Object writer) {
        if (BodyContentAccess.get().isInstanceOf(writer)) {
            return "javax/servlet/jsp/tagext/BodyContent";
        }
        return "javax/servlet/jsp/JspWriter";
    }

    /**
     * Both the superclass and the interface names are derived from the writer before super runs,
     * because they are constructor arguments.
     */
    JspWriterProxy(String contentType, Object writer) {
        super(contentType, writer, getProxySuperclass(writer), getProxyInterfaces(writer), LINE_SEPARATOR);
        this.jspWriter = writer;
    }

    @Override public Object getServletOutput() {
        return jspWriter;
    }

    /**
     * On a denied result a new IOException is handed to UnsafeUtils.throwException. The result is
     * returned in every case, and callers forward output only when it reports allowed.
     */
    @Override protected CheckedResult checkResult(Result result, boolean newLine) {
        CheckedResult checkedResult = super.checkResult(result, newLine);
        if (checkedResult.isDenied()) {
            UnsafeUtils.throwException(new IOException());
        }
        return checkedResult;
    }

    /**
     * A failure while closing is logged at debug level under the HTTP category and is not
     * rethrown.
     */
    @Override protected void closeWriterOrStream() {
        try {
            JspWriterAccess.get().close(jspWriter);
        } catch (Exception ioe) {
            VMLog.debug(LogCategory.HTTP, ioe);
        }
    }

    @ObjectProxyMethod
    public boolean isAutoFlush() {
        return JspWriterAccess.get().isAutoFlush(jspWriter);
    }

    @ObjectProxyMethod
    public int getBufferSize() {
        return JspWriterAccess.get().getBufferSize(jspWriter);
    }

    /**
     * The check sees only the int cast to char, its low 16 bits, while the full int is forwarded:
     * for 0x10041 the verifier sees 'A' (0x0041).
     */
    @ObjectProxyMethod
    public void write(int i) throws IOException {
        if (verify((char) i)) {
            JspWriterAccess.get().write(jspWriter, i);
        }
    }

    @ObjectProxyMethod
    public void write(char[] cbuf) throws IOException {
        if (verify(cbuf)) {
            JspWriterAccess.get().write(jspWriter, cbuf);
        }
    }

    @ObjectProxyMethod
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (verify(cbuf, off, len)) {
            JspWriterAccess.get().write(jspWriter, cbuf, off, len);
        }
    }

    @ObjectProxyMethod
    public void write(String str) throws IOException {
        if (verify(str)) {
            JspWriterAccess.get().write(jspWriter, str);
        }
    }

    @ObjectProxyMethod
    public void write(String str, int off, int len) throws IOException {
        if (verify(str, off, len)) {
            JspWriterAccess.get().write(jspWriter, str, off, len);
        }
    }

    /**
     * The descriptors let this one method serve append as declared by JspWriter, Writer and
     * Appendable. A null csq is checked as the text "null" through String.valueOf. For chaining it
     * returns getImpl() and not the wrapped writer.
     */
    @ObjectProxyMethod({
        "append(Ljava/lang/CharSequence;)Ljavax/servlet/jsp/JspWriter;",
        "append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
        "append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"
    })
    public Object append(CharSequence csq) throws IOException {
        if (verify(String.valueOf(csq))) {
            JspWriterAccess.get().append(jspWriter, csq);
        }
        return getImpl();
    }

    /**
     * start and end are handed to the verifier and to the wrapped writer unchanged.
     */
    @ObjectProxyMethod({
        "append(Ljava/lang/CharSequence;II)Ljavax/servlet/jsp/JspWriter;",
        "append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
        "append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;"
    })
    public Object append(CharSequence csq, int start, int end) throws IOException {
        if (verify(csq, start, end)) {
            JspWriterAccess.get().append(jspWriter, csq, start, end);
        }
        return getImpl();
    }

    @ObjectProxyMethod({
        "append(C)Ljavax/servlet/jsp/JspWriter;",
        "append(C)Ljava/io/Writer;",
        "append(C)Ljava/lang/Appendable;"
    })
    public Object append(char c) throws IOException {
        if (verify(c)) {
            JspWriterAccess.get().append(jspWriter, c);
        }
        return getImpl();
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        JspWriterAccess.get().flush(jspWriter);
    }

    /**
     * Verification is switched off before the wrapped writer closes, and nothing here switches it
     * back on.
     */
    @ObjectProxyMethod
    public void close() throws IOException {
        verifier.disableVerification();
        JspWriterAccess.get().close(jspWriter);
    }

    /**
     * The verifier is re-initialised only after the buffer has been discarded, so its state starts
     * over along with the emptied output; clearBuffer leaves the verifier untouched.
     */
    @ObjectProxyMethod
    public void clear() throws IOException {
        JspWriterAccess.get().clear(jspWriter);
        verifier.init();
    }

    @ObjectProxyMethod
    public void clearBuffer() throws IOException {
        JspWriterAccess.get().clearBuffer(jspWriter);
    }

    @ObjectProxyMethod
    public int getRemaining() {
        return JspWriterAccess.get().getRemaining(jspWriter);
    }

    /**
     * Checks LINE_SEPARATOR, the same string that println checks through verifyLineSeparator,
     * before the wrapped newLine runs.
     */
    @ObjectProxyMethod
    public void newLine() throws IOException {
        if (verifyLineSeparator()) {
            JspWriterAccess.get().newLine(jspWriter);
        }
    }

    /**
     * Each primitive print overload checks the String.valueOf text of its value, for example
     * "true" or "42", and then forwards the original value.
     */
    @ObjectProxyMethod
    public void print(boolean b) throws IOException {
        if (verify(String.valueOf(b))) {
            JspWriterAccess.get().print(jspWriter, b);
        }
    }

    @ObjectProxyMethod
    public void print(char c) throws IOException {
        if (verify(c)) {
            JspWriterAccess.get().print(jspWriter, CharacterUtils.valueOf(c));
        }
    }

    @ObjectProxyMethod
    public void print(int i) throws IOException {
        if (verify(String.valueOf(i))) {
            JspWriterAccess.get().print(jspWriter, i);
        }
    }

    @ObjectProxyMethod
    public void print(long l) throws IOException {
        if (verify(String.valueOf(l))) {
            JspWriterAccess.get().print(jspWriter, l);
        }
    }

    @ObjectProxyMethod
    public void print(float f) throws IOException {
        if (verify(String.valueOf(f))) {
            JspWriterAccess.get().print(jspWriter, f);
        }
    }

    @ObjectProxyMethod
    public void print(double d) throws IOException {
        if (verify(String.valueOf(d))) {
            JspWriterAccess.get().print(jspWriter, d);
        }
    }

    @ObjectProxyMethod
    public void print(char[] c) throws IOException {
        if (verify(c)) {
            JspWriterAccess.get().print(jspWriter, c);
        }
    }

    /**
     * A null String is checked as the four characters "null".
     */
    @ObjectProxyMethod
    public void print(String str) throws IOException {
        if (verify(String.valueOf(str))) {
            JspWriterAccess.get().print(jspWriter, str);
        }
    }

    @ObjectProxyMethod
    public void print(Object obj) throws IOException {
        if (verify(String.valueOf(obj))) {
            JspWriterAccess.get().print(jspWriter, obj);
        }
    }

    @ObjectProxyMethod
    public void println() throws IOException {
        if (verifyLineSeparator()) {
            JspWriterAccess.get().println(jspWriter);
        }
    }

    /**
     * Each println overload hands the verifier's result for its value to a verifyln(Result)
     * overload that is not declared in this class, instead of calling checkResult here with the
     * newLine flag.
     */
    @ObjectProxyMethod
    public void println(boolean b) throws IOException {
        if (verifyln(String.valueOf(b))) {
            JspWriterAccess.get().println(jspWriter, b);
        }
    }

    @ObjectProxyMethod
    public void println(char c) throws IOException {
        if (verifyln(c)) {
            JspWriterAccess.get().println(jspWriter, CharacterUtils.valueOf(c));
        }
    }

    @ObjectProxyMethod
    public void println(int i) throws IOException {
        if (verifyln(String.valueOf(i))) {
            JspWriterAccess.get().println(jspWriter, i);
        }
    }

    @ObjectProxyMethod
    public void println(long l) throws IOException {
        if (verifyln(String.valueOf(l))) {
            JspWriterAccess.get().println(jspWriter, l);
        }
    }

    @ObjectProxyMethod
    public void println(float f) throws IOException {
        if (verifyln(String.valueOf(f))) {
            JspWriterAccess.get().println(jspWriter, f);
        }
    }

    @ObjectProxyMethod
    public void println(double d) throws IOException {
        if (verifyln(String.valueOf(d))) {
            JspWriterAccess.get().println(jspWriter, d);
        }
    }

    @ObjectProxyMethod
    public void println(char[] c) throws IOException {
        if (verifyln(c)) {
            JspWriterAccess.get().println(jspWriter, c);
        }
    }

    @ObjectProxyMethod
    public void println(String str) throws IOException {
        if (verifyln(String.valueOf(str))) {
            JspWriterAccess.get().println(jspWriter, str);
        }
    }

    @ObjectProxyMethod
    public void println(Object obj) throws IOException {
        if (verifyln(String.valueOf(obj))) {
            JspWriterAccess.get().println(jspWriter, obj);
        }
    }

    /**
     * Forwarded through the extra-writer helper, which matches one of the two interface names that
     * detectProxyInterfaces may report.
     */
    @ObjectProxyMethod
    public void write(byte[] bytes) throws IOException {
        if (verify(bytes)) {
            JspCommonExtraWriterAccess.get().write(jspWriter, bytes);
        }
    }

    /**
     * When both values are present the string form is checked and the bytes are not; when only
     * bytes are given, the whole array from 0 is checked; when both are null the call is forwarded
     * without a check.
     */
    @ObjectProxyMethod
    public void write(byte[] asBytes, String asString) throws IOException {
        if (asString != null) {
            if (verify(asString)) {
                ByteWriterAccess.get().write(jspWriter, asBytes, asString);
            }
        } else if (asBytes != null) {
            if (verify(asBytes, 0, asBytes.length)) {
                ByteWriterAccess.get().write(jspWriter, asBytes, asString);
            }
        } else {
            ByteWriterAccess.get().write(jspWriter, asBytes, asString);
        }
    }

    /**
     * The buffer is never consumed here: the unchanged buffer object is forwarded after its
     * remaining bytes have been checked.
     */
    @ObjectProxyMethod
    public void write(Object asBuffer, String asString) throws IOException {
        if (asString != null) {
            if (verify(asString)) {
                ByteWriterAccess.get().write(jspWriter, asBuffer, asString);
            }
        } else if (asBuffer != null) {
            int off;
            // The check covers only the bytes between the buffer's position and its limit.
            int len = ByteBufferAccess.get().remaining(asBuffer);
            byte[] bytes;
            if (ByteBufferAccess.get().hasArray(asBuffer)) {
                // A buffer backed by an array is checked in place: with arrayOffset 4 and position
                // 10 the check starts at index 14 and is given len.
                off = ByteBufferAccess.get().position(asBuffer)
                        + ByteBufferAccess.get().arrayOffset(asBuffer);
                bytes = (byte[]) ByteBufferAccess.get().array(asBuffer);
            } else {
                // copy the remaining bytes and restore the buffer position
                int position = ByteBufferAccess.get().position(asBuffer);
                // Without a backing array the remaining bytes are copied out. The saved position
                // is then restored, so the wrapped writer still receives every byte.
                bytes = new byte[len];
                ByteBufferAccess.get().get(asBuffer, bytes);
                ByteBufferAccess.get().position(asBuffer, position);
                off = 0;
            }
            if (verify(bytes, off, len)) {
                ByteWriterAccess.get().write(jspWriter, asBuffer, asString);
            }
        } else {
            ByteWriterAccess.get().write(jspWriter, asBuffer, asString);
        }
    }

    @ObjectProxyMethod
    public void setInitCharacterEncoding(String encoding, boolean bool) {
        ByteWriterAccess.get().setInitCharacterEncoding(jspWriter, encoding, bool);
    }

    /**
     * The body-content calls from here down are forwarded without any check, including writeOut,
     * which copies the body to another writer.
     */
    @ObjectProxyMethod
    public void clearBody() {
        BodyContentAccess.get().clearBody(jspWriter);
    }

    /**
     * The descriptor names the JspWriter return type, which this method declares only as Object.
     */
    @ObjectProxyMethod("getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;")
    public Object getEnclosingWriter() {
        return BodyContentAccess.get().getEnclosingWriter(jspWriter);
    }

    @ObjectProxyMethod
    public Object getReader() {
        return BodyContentAccess.get().getReader(jspWriter);
    }

    @ObjectProxyMethod
    public String getString() {
        return BodyContentAccess.get().getString(jspWriter);
    }

    @ObjectProxyMethod
    public void writeOut(Object out) {
        BodyContentAccess.get().writeOut(jspWriter, out);
    }

    /**
     * Every private verify helper passes false as the newLine flag and reports whether the checked
     * result is allowed.
     */
    private boolean verify(char c) throws IOException {
        return checkResult(verifier.verify(c), false).isAllowed();
    }

    private boolean verify(String str) throws IOException {
        return checkResult(verifier.verify(str), false).isAllowed();
    }

    private boolean verify(String str, int offset, int len) throws IOException {
        return checkResult(verifier.verify(str, offset, len), false).isAllowed();
    }

    private boolean verify(CharSequence c, int start, int end) throws IOException {
        return checkResult(verifier.verify(c, start, end), false).isAllowed();
    }

    private boolean verify(char[] c, int start, int end) throws IOException {
        return checkResult(verifier.verify(c, start, end), false).isAllowed();
    }

    private boolean verify(char[] c) throws IOException {
        return checkResult(verifier.verify(c), false).isAllowed();
    }

    private boolean verify(byte[] b, int start, int end) throws IOException {
        return checkResult(verifier.verify(b, start, end), false).isAllowed();
    }

    private boolean verify(byte[] b) throws IOException {
        return checkResult(verifier.verify(b), false).isAllowed();
    }

    /**
     * Checks the inherited lineSeparator, which is the LINE_SEPARATOR passed to the superclass.
     */
    @Override protected boolean verifyLineSeparator() {
        return checkResult(verifier.verify(lineSeparator), false).isAllowed();
    }

    private boolean verifyln(String str) throws IOException {
        return verifyln(verifier.verify(str));
    }

    private boolean verifyln(char c) throws IOException {
        return verifyln(verifier.verify(c));
    }

    private boolean verifyln(char[] c) throws IOException {
        return verifyln(verifier.verify(c));
    }

    /**
     * Writes straight to the wrapped writer without going through the verifier. An IOException is
     * handed to UnsafeUtils.throwException because this override declares no checked exceptions.
     */
    @Override protected void writeString(String str) {
        try {
            JspWriterAccess.get().write(jspWriter, str);
        } catch (IOException ioe) {
            UnsafeUtils.throwException(ioe);
        }
    }
}
