/*
 * Routes guest Throwable operations to a ThrowableBackend obtained once when the class loads. The
 * printStackTrace overloads wrap the target stream or writer in a small adapter that offers a lock
 * object and println, then hand it to the backend with suppressed exceptions marked as supported.
 * Stack-trace get, set, encode and decode calls forward to the same backend, and helpers build
 * NumberFormatException messages and tell whether a throwable's class is not a guest class.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.PrintStream;
import java.io.PrintWriter;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ThrowableHooks {

    /**
     * Shared by every method here; fetched once during class initialization.
     */
    private static final ThrowableBackend attachedBackend = ThrowableBackend.getBackend();

    // helper

    public static void rethrowAsUncheckedException(Throwable toThrow) {
        ThrowableBackend.rethrowAsUncheckedException(toThrow);
    }

    @IntrinsicImpl(alias = "java/lang/NumberFormatException.forInputString(Ljava/lang/String;)Ljava/lang/NumberFormatException;")
    public static NumberFormatException forInputString(String string) {
        // Wraps the input in quotes, so "abc" gives For input string: "abc", and a null string
        // gives For input string: "null".
        return new NumberFormatException(new StringBuilder().append("For input string: \"").append(string).append("\"").toString());
    }

    // invoke

    @KeepClassMember
    public static void Throwable_printStackTrace(Throwable throwable) {
        // Reads System.err at call time, so a stream installed later through setErr is the one
        // that gets used.
        attachedBackend.printStackTrace(throwable, new WrappedPrintStream(System.err), ThrowableBackend.GetSuppressed.SUPPORTED);
    }

    @KeepClassMember
    public static void Throwable_printStackTrace(Throwable throwable, PrintStream printStream) {
        attachedBackend.printStackTrace(throwable, new WrappedPrintStream(printStream), ThrowableBackend.GetSuppressed.SUPPORTED);
    }

    @KeepClassMember
    public static void Throwable_printStackTrace(Throwable throwable, PrintWriter printWriter) {
        attachedBackend.printStackTrace(throwable, new WrappedPrintWriter(printWriter), ThrowableBackend.GetSuppressed.SUPPORTED);
    }

    // runtime helper

    @KeepClassMember
    public static boolean isKernelThrowableClass(Object target) {
        if (target instanceof Throwable) {
            // True only for Throwables whose class is not a guest class; null and non-Throwables
            // fail instanceof and give false.
            return !ClassBackend.isGuestClass(target.getClass());
        } else {
            return false;
        }
    }

    /**
     * Adapter letting the backend treat PrintStream and PrintWriter alike; lock() returns the
     * wrapped object itself rather than a separate lock object.
     */
    static final class WrappedPrintStream extends ThrowableBackend.PrintStreamOrWriter {

        private final PrintStream printStream;

        WrappedPrintStream(PrintStream printStream) {
            this.printStream = printStream;
        }

        @Override
        public Object lock() {
            return printStream;
        }

        @Override
        public void println(Object object) {
            printStream.println(object);
        }

    }

    static final class WrappedPrintWriter extends ThrowableBackend.PrintStreamOrWriter {

        private final PrintWriter printWriter;

        WrappedPrintWriter(PrintWriter printWriter) {
            this.printWriter = printWriter;
        }

        @Override
        public Object lock() {
            return printWriter;
        }

        @Override
        public void println(Object object) {
            printWriter.println(object);
        }
    }

    public static StackTraceElement[] getStackTraceField(Throwable target) {
        return attachedBackend.getStackTraceForGuest(target);
    }

    /**
     * Calls the backend's field setter, a different backend method from the one
     * Throwable_setStackTrace uses.
     */
    public static void setStackTraceField(Throwable target, StackTraceElement[] trace) {
        attachedBackend.setStackTraceFieldForGuest(target, trace);
    }

    @KeepClassMember
    public static StackTraceElement[] Throwable_getStackTrace(Throwable target) {
        return attachedBackend.getStackTraceForGuest(target);
    }

    @KeepClassMember
    public static void Throwable_setStackTrace(Throwable target, StackTraceElement[] trace) {
        attachedBackend.setStackTraceForGuest(target, trace);
    }

    @KeepClassMember
    public static StackTraceElement[] Throwable_decodeStackTrace(StackTraceElement[]input) {
        // Null input returns null without reaching the backend; encode below handles null the same
        // way.
        if (input == null) {
            return null;
        }
        return attachedBackend.decodeStackTraceForGuest(input);
    }

    @KeepClassMember
    public static StackTraceElement[] Throwable_encodeStackTrace(StackTraceElement[]input) {
        if (input == null) {
            return null;
        }
        return attachedBackend.encodeStackTraceForGuest(input);
    }

}
