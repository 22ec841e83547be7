/*
 * Provides cheap exceptions by skipping constructors and writing Throwable fields through Unsafe
 * offsets cached at class load. The static block parses the flag and resolves the offsets once.
 * The typed factories call newStacklessException and fall back to an ordinarily constructed
 * exception when it returns null, so callers always receive an instance. Because no constructor
 * runs, a caller that wants a message or cause sets it through the init methods.
 */
package valvirel.host.lang;

import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

/**
 * Creates throwables without filling in a native stack trace.
 *
 * Controlled by the oceanic.StacklessExceptions flag, a comma-separated list:
 * the entry "true" enables stackless exceptions, every other entry names a
 * user exception type that should be stackless.
 *
 * A stackless exception is allocated without running its constructor and gets
 * a short placeholder stack trace; the detail message and cause can then be set
 * through the initializers below.
 */
public final class StacklessExceptions {
    public static final boolean ENABLED;

    private static final long STACKTRACE_FIELD_OFFSET;
    private static final long DETAILMESSAGE_FIELD_OFFSET;
    private static final long CAUSE_FIELD_OFFSET;
    private static final long CNFE_EX_FIELD_OFFSET;
    private static final StackTraceElement STACKLESS_ELEMENT;
    private static final String[] STACKLESS_USER_TYPES;

    static {
        // Example: "true,com.a.Foo" sets ENABLED and records "com/a/Foo"; any entry other than
        // exactly "true", including "false", is taken as a type name.
        ArrayList<String> stacklessTypes = new ArrayList();
        boolean enabled = false;
        String cmdline = Flag.getValue("oceanic.StacklessExceptions");
        if (cmdline != null) {
            String[] cmds = cmdline.split(",");
            for (String cmd : cmds) {
                if (cmd.equals("true"))
                    enabled = true;
                else
                    stacklessTypes.add(cmd.replace('.','/'));
            }
        }
        ENABLED = enabled;
        // Holds null rather than an empty array when no type names were given, which lets
        // isUserStacklessException return false without looping.
        STACKLESS_USER_TYPES = (stacklessTypes.size() == 0) ? null : stacklessTypes.toArray(new String[0]);

        // Offsets are resolved whether or not ENABLED is set.
        STACKTRACE_FIELD_OFFSET = valvirel.core.utils.UnsafeUtils.getFieldOffset(Throwable.class, "stackTrace");
        DETAILMESSAGE_FIELD_OFFSET = valvirel.core.utils.UnsafeUtils.getFieldOffset(Throwable.class, "detailMessage");
        CAUSE_FIELD_OFFSET = valvirel.core.utils.UnsafeUtils.getFieldOffset(Throwable.class, "cause");
        CNFE_EX_FIELD_OFFSET = valvirel.core.utils.UnsafeUtils.getFieldOffset(ClassNotFoundException.class, "ex");
        // Shared second frame appended to every stackless trace, with line number -1 in place of a
        // real line.
        STACKLESS_ELEMENT = new StackTraceElement(".", ".", "Stackless Exception", -1);
    }

    /**
     * Expects the slash form, such as "com/a/Foo", to match how the static block stored the names.
     */
    public static boolean isUserStacklessException(String slashName) {
        if (STACKLESS_USER_TYPES != null)
            for (String next : STACKLESS_USER_TYPES)
                if (slashName.equals(next))
                    return true;
        return false;
    }

    public static ClassNotFoundException newClassNotFoundException(String callerClass, String callerMethod) {
        Object stackless = newStacklessException(ClassNotFoundException.class, callerClass, callerMethod);
        if (stackless != null)
            return (ClassNotFoundException) stackless;
        return new ClassNotFoundException();
    }

    public static NoSuchFieldException newNoSuchFieldException(String callerClass, String callerMethod) {
        Object stackless = newStacklessException(NoSuchFieldException.class, callerClass, callerMethod);
        if (stackless != null)
            return (NoSuchFieldException) stackless;
        return new NoSuchFieldException();
    }

    public static NoSuchMethodException newNoSuchMethodException(String callerClass, String callerMethod) {
        Object stackless = newStacklessException(NoSuchMethodException.class, callerClass, callerMethod);
        if (stackless != null)
            return (NoSuchMethodException) stackless;
        return new NoSuchMethodException();
    }

    /**
     * Returns null when the feature is disabled or when allocation or the field write throws; the
     * typed factories then fall back to a normal constructor. On success the trace has two frames:
     * the caller's class and method with no file and line -1, then STACKLESS_ELEMENT. Failures are
     * reported to the reflection self-test only when that test is enabled.
     */
    public static Object newStacklessException(Class expType, String callerClass, String callerMethod) {
        if (ENABLED)
            try {
                Object exp = valvirel.core.utils.UnsafeUtils.allocateInstanceThrowsException(expType);
                StackTraceElement[] ste = new StackTraceElement[2];
                ste[0] = new StackTraceElement(callerClass, callerMethod, null, -1);
                ste[1] = STACKLESS_ELEMENT;
                valvirel.core.utils.UnsafeUtils.putObject(exp, STACKTRACE_FIELD_OFFSET, ste);
                return exp;
            } catch (Throwable failed) {
                if (BuiltInSelfTest.REFLECTION.isEnabled())
                    BuiltInSelfTest.REFLECTION.fail(failed);
                return null;
            }
        return null;
    }

    /**
     * Never returns normally: it always throws the InternalError, after reporting the message to
     * the reflection self-test when that test is enabled.
     */
    public static InternalError failedUserException(Class expType, String callerClass, String callerMethod) {
        String msg = "Failed generating stackless exception for " + expType.getName()
                + " from " + callerClass + "." + callerMethod;
        if (BuiltInSelfTest.REFLECTION.isEnabled())
            BuiltInSelfTest.REFLECTION.fail(msg);
        throw new InternalError(msg);
    }

    /**
     * Writes the field at offset directly with no type check, so value must fit the field that the
     * offset was taken from.
     */
    public static void initField(Throwable type, long offset, Object value) {
        valvirel.core.utils.UnsafeUtils.putObject(type, offset, value);
    }

    //
    // Throwable Initializers
    //

    public static void initDetailMessage(Throwable type, String detailMessage) {
        StacklessExceptions.initField(type, DETAILMESSAGE_FIELD_OFFSET, detailMessage);
    }

    public static void initCause(Throwable type, Throwable cause) {
        StacklessExceptions.initField(type, CAUSE_FIELD_OFFSET, cause);
    }

    //
    // Throwable Sub-Class Initializers
    //

    public static void initClassNotFoundException(ClassNotFoundException cnfe) {
    }

    public static void initClassNotFoundException(ClassNotFoundException cnfe, String message) {
        StacklessExceptions.initDetailMessage(cnfe, message);
    }

    /**
     * Sets the cause through Throwable's own cause field, in addition to the message.
     */
    public static void initClassNotFoundException(ClassNotFoundException cnfe, String message, Throwable cause) {
        StacklessExceptions.initDetailMessage(cnfe, message);
        StacklessExceptions.initCause(cnfe, cause);
    }

    /**
     * Nothing to write when no message is given.
     */
    public static void initNoSuchMethodException(NoSuchMethodException nsme) {
    }

    public static void initNoSuchMethodException(NoSuchMethodException nsme, String message) {
        StacklessExceptions.initDetailMessage(nsme, message);
    }

    public static void initNoSuchFieldException(NoSuchFieldException nsfe) {
    }

    public static void initNoSuchFieldException(NoSuchFieldException nsfe, String message) {
        StacklessExceptions.initDetailMessage(nsfe, message);
    }
}
