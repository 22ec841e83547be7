package valvirel.core.servlet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.lexer.Result;
import valvirel.core.proxies.ObjectProxy;

/**
 * Base for proxies that run servlet output through an HtmlLexerHandle verifier built from the
 * response content type.
 */
abstract class ServletOutputVerifier extends ObjectProxy {

    protected static final boolean ADD_NEWLINE = true;
    protected static final boolean NO_NEWLINE = false;

    protected final String lineSeparator;

    protected final HtmlLexerHandle verifier;

    protected ServletOutputVerifier(String contentType, Object namespace, String superType, String[] superFaces, String lineSeparator) {
        super(namespace, superType, superFaces);

        verifier = HtmlLexerHandle.createVerifier(contentType);
        this.lineSeparator = lineSeparator;
    }

    protected ServletOutputVerifier(String contentType, Object namespace, String superType, String lineSeparator) {
        super(namespace, superType);

        verifier = HtmlLexerHandle.createVerifier(contentType);
        this.lineSeparator = lineSeparator;
    }

    protected abstract Object getServletOutput();

    public final Object getVerifiedOutput() {
        return getImpl();
    }

    /**
     * <p>
     * Writes the string directly to the underlying output, bypassing verification.
     * </p>
     *
     * @param str
     *         the string to write
     */
    protected abstract void writeString(String str);

    protected abstract boolean verifyLineSeparator();


    protected abstract void closeWriterOrStream();


    /**
     * Maps a lexer result to an outcome. Passing output is ALLOWED. A modified result has its
     * lexed data written here directly and is CONSUMED. Incomplete input is BUFFERED, and a syntax
     * mutation closes the output and is DENIED.
     */
    protected CheckedResult checkResult(Result result, boolean newLine) {
        if (result.pass) {
            return CheckedResult.ALLOWED;
        } else if (!result.isSyntaxMutation()) {
            if (HtmlLexerHandle.BUFFERLESS_LEXING) {
                // when buffering is disabled we always allow parsed data to proceed
                return CheckedResult.ALLOWED;
            } else if (result.isModified()) {
                writeString(result.getLexedData());
                // The separator is written after the lexed data, and only when it verifies.
                // verifyln passes true for newLine; the proxy's single-value checks pass false.
                if (newLine && verifyLineSeparator()) {
                    writeString(lineSeparator);
                }
                return CheckedResult.CONSUMED;
            } else if (result.incomplete) {
                return CheckedResult.BUFFERED;
            }

            // this should never be reached
            BuiltInSelfTest.LEXING.failIfEnabled("this should never be reached");
            return CheckedResult.ALLOWED;
        } else {
            // a syntax mutation closes the output and denies the write
            closeWriterOrStream();
            return CheckedResult.DENIED;
        }
    }

    protected boolean verifyln(Result resultForValue) {
        final CheckedResult checkedValue = checkResult(resultForValue, ADD_NEWLINE);
        // if the value is consumed by the lexer, the line separator was already handled
        // if not then the line separator still has to be verified
        boolean isCRLFAllowed = true;
        if (!checkedValue.isConsumed()) {
            isCRLFAllowed = verifyLineSeparator();
        }

        // True only if the value and, where still needed, the separator are both allowed.
        return checkedValue.isAllowed() && isCRLFAllowed;
    }

}
