/*
 * Routes guest standard I/O through the host VM's System.in, System.out and System.err. Each
 * stdWrite first hands a String copy of the data to copyAndDebugWrite, which may dump a stack when
 * the text contains the TraceSTDIO filter and may echo it to the host stream. It then writes to
 * the real stream and passes any caught Throwable, or the PrintStream error flag, to
 * handleErrorAndInterrupt, which turns either into an IOException. Both flags are final and read
 * once in the static block, so changing them later has no effect; one shared instance is reached
 * through getInstance.
 */
package valvirel.host.io;

import sylara.unsafe.Inaccessible;

import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintStream;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

@Inaccessible
public final class ConsoleBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.HOST;
    // Trace writes to STDIO (std_out/std_err) whose text
    // contains this filter string.

    private static final String TRACE_STDIO_VALUE;
    // Copy STDIO from guest VM to host VM.

    private static final boolean PRINT_STDIO_TO_HOST;

    /**
     * Read once at class load; it decides whether failures caught in copyAndDebugWrite and
     * handleErrorAndInterrupt are also passed to VMLog.__assert.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    static {
        // A missing TraceSTDIO value leaves the field null, which isTraceStdioEnabled treats as
        // off, so traceStdio is never reached with a null filter.
        TRACE_STDIO_VALUE = Flag.getValue("oceanic.TraceSTDIO");
        PRINT_STDIO_TO_HOST = Flag.getBoolean("oceanic.print_stdio_to_host");
    }

    /**
     * System.console() is null when there is no interactive console, for example with redirected
     * input; this then fails with IOError wrapping a NullPointerException instead of returning
     * null.
     */
    public static char[] readPassword() {
        Console console = System.console();
        if (console != null) {
            return console.readPassword();
        } else {
            throw new IOError(new NullPointerException("Console is unavailable"));
        }
    }

    public static ConsoleBackend getInstance() {
        return INSTANCE;
    }

    private static final ConsoleBackend INSTANCE = new ConsoleBackend();

    private ConsoleBackend() {
    }

    /**
     * Newlines are stripped so the matched text fits on one log line; Thread.dumpStack then prints
     * the writing thread's stack to System.err, showing which code produced the text.
     */
    private void traceStdio(String printValue) {
        if (printValue != null && printValue.contains(TRACE_STDIO_VALUE)) {
            ConsoleLogger.debug("oceanic.TraceSTDIO", "found '" + TRACE_STDIO_VALUE + "' in '" +
                    printValue.replace("\n", "") + "'");
            Thread.dumpStack();
        }
    }

    private static boolean isTraceStdioEnabled() {
        // Enabled with the TraceSTDIO=[substring] flag/property.

        return (TRACE_STDIO_VALUE != null);
    }

    /**
     * Only STDOUT and STDERR are valid; STDIN asserts and throws InternalError, which both write
     * paths catch as a Throwable, so stdWrite reports it as an IOException.
     */
    private PrintStream getPrintStream(ConsoleBackendType stdType) {
        if (stdType == ConsoleBackendType.STDOUT) {
            return System.out;
        } else if (stdType == ConsoleBackendType.STDERR) {
            return System.err;
        } else {
            /* ConsoleBackendType.STDIN */
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Console error");
        }

    }

    /**
     * Delegates to System.in, so it returns -1 at end of stream and may block until input arrives.
     */
    public int stdIn(byte[] b, int off, int len) throws IOException {
        return System.in.read(b, off, len);
    }

    public final long stdInSkip(long len) throws IOException {
        return System.in.skip(len);
    }

    public int stdInAvailable() throws IOException {
        return System.in.available();
    }

    /**
     * Catches every Throwable so a failure while tracing or echoing never stops the real write
     * that stdWrite performs next; in debug mode the failure also goes to VMLog.__assert.
     */
    private void copyAndDebugWrite(ConsoleBackendType stdType, String value, boolean newLine) {
        try {
            // Turn a null value into "null" to keep
            // a correct log entry.
            value = String.valueOf(value);

            if (isTraceStdioEnabled()) {
                traceStdio(value);
            }

            if (PRINT_STDIO_TO_HOST) {
                PrintStream hostStream = getPrintStream(stdType);
                if (newLine) {
                    hostStream.println(value);
                } else {
                    hostStream.print(value);
                }
            }
        } catch (Throwable t) {
            // Ignore possible issues with debugging
            if (IS_DEBUG) {
                VMLog.__assert(false, t);
            }
        }

    }

    /**
     * Receives one of two cases: a Throwable caught around the host write, where guestStream may
     * be null and is not touched, or no Throwable, where the stream's own error flag decides.
     * PrintStream swallows its own IOExceptions and only sets that flag, and checkError flushes
     * before reading it.
     */
    private final void handleErrorAndInterrupt(Throwable guestStreamError, PrintStream guestStream) throws IOException {

        // Transpose host stream (Throwable) error to guest IOException.

        boolean throwIOE;

        if (guestStreamError == null) {
             throwIOE = guestStream.checkError();
             if (throwIOE) {
                 // Clearing the flag makes the next write's check report only that write's
                 // failure, not this one again.
                 PrivilegedAccessor.clearError(guestStream);
             }
        } else {
            if (IS_DEBUG) {
                VMLog.__assert(false, guestStreamError);
            }

            // Logged under the HOST category before it is replaced, because the IOException thrown
            // below carries neither message nor cause.
            VMLog.error(LOG_CATEGORY, guestStreamError);
            throwIOE = true;
        }

        if (throwIOE) {
            // If an IOException is thrown within the PrintStream,
            // it is caught there and its error flag is set
            // to true. Then we can treat it as
            // an outer exception and handle it further.

            throw new IOException();
        }
    }

    /**
     * Example: with 10 bytes, off 2 and len 3, bytes 2 to 4 are decoded into a String with the
     * platform default charset, and only when tracing or copying is on; the host write itself uses
     * the raw bytes.
     */
    public void stdWrite(ConsoleBackendType stdType, byte[] b, int off, int len) throws IOException {

        if (isTraceStdioEnabled() || PRINT_STDIO_TO_HOST) {
            copyAndDebugWrite(stdType, new String(b, off, len), false);
        }

        Throwable error = null;
        PrintStream hostStream = null;

        try {
            hostStream = getPrintStream(stdType);
            hostStream.write(b, off, len);
        } catch (Throwable t) {
            error = t;
        }

        handleErrorAndInterrupt(error, hostStream);
    }

    /**
     * A null val reaches the copy as the text "null", the same text that print and println write
     * for it.
     */
    public void stdWrite(ConsoleBackendType stdType, Object val, boolean newLine) throws IOException {

        if (isTraceStdioEnabled() || PRINT_STDIO_TO_HOST) {
            copyAndDebugWrite(stdType, String.valueOf(val), newLine);
        }

        Throwable error = null;
        PrintStream hostStream = null;

        try {
            hostStream = getPrintStream(stdType);
            if (newLine) {
                hostStream.println(val);
            } else {
                hostStream.print(val);
            }
        } catch (Throwable t) {
            error = t;
        }

        handleErrorAndInterrupt(error, hostStream);
    }

    /**
     * Each overload returns String.valueOf of its primitive in the host's textual form; for
     * example hostValueOf(1.0f) gives "1.0".
     */
    public static final String hostValueOf(boolean b) {
        return String.valueOf(b);
    }

    public static final String hostValueOf(byte b) {
        return String.valueOf(b);
    }

    public static final String hostValueOf(short s) {
        return String.valueOf(s);
    }

    public static final String hostValueOf(char c) {
        return String.valueOf(c);
    }

    public static final String hostValueOf(float f) {
        return String.valueOf(f);
    }

    public static final String hostValueOf(int i) {
        return String.valueOf(i);
    }

    public static final String hostValueOf(double d) {
        return String.valueOf(d);
    }

    public static final String hostValueOf(long l) {
        return String.valueOf(l);
    }

    public static boolean isCopyToHost() {
        return PRINT_STDIO_TO_HOST;
    }

    public static void out_println(String message) {
        System.out.println(message);
    }

    /**
     * A null error is ignored and any Throwable raised while printing is swallowed, so this method
     * never throws.
     */
    public static void out_printStackTrace(Throwable error) {
        try {
            if (error != null) {
                error.printStackTrace(System.out);
            }
        } catch (Throwable ignored) {
            // Ignore.
        }
    }

    /**
     * The new Exception captures the caller's stack; it is printed to System.out, not to
     * System.err as Thread.dumpStack does.
     */
    public static void dumpStack() {
        out_printStackTrace(new Exception("Stack trace"));
    }

    /**
     * Prints only when STDIO copying to the host is on.
     */
    public static void dumpStackFromGuest() {
        if (isCopyToHost()) {
            dumpStack();
        }
    }

    /**
     * Holds the clearError call that handleErrorAndInterrupt makes after reading a PrintStream's
     * error flag.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static void clearError(PrintStream guestStream) {
            guestStream.clearError();
        }
    }

}
