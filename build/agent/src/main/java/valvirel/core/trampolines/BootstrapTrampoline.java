/*
 * Base of the trampolines: it rejects subclasses outside the bootstrap loader and throws
 * NullPointerExceptions whose traces begin at the caller.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class BootstrapTrampoline {

    /**
     * Boolean.getBoolean is true only when the property is set to "true", ignoring case; otherwise
     * traces are trimmed.
     */
    private static final boolean VERBOSE_STACK_TRACE = Boolean.getBoolean("oceanic.VerboseStackTrace");

    BootstrapTrampoline() {
        // Only allow instances whose direct subclass of BootstrapTrampoline
        // was loaded by the bootstrap class loader.
        Class clazz = this.getClass();
        // Example: for Foo extends ActionTrampoline, Foo fails the test but ActionTrampoline
        // passes when its loader is null. If none passes, the walk ends at Object and throws.
        do {
            if (clazz.getSuperclass() == BootstrapTrampoline.class
                    && clazz.getClassLoader() == null) {
                return;
            }
            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);
        throw new InternalError();
    }

    @KeepClassMember
    public static void nullCheck(Object value){
        if (value == null) {
            throwNullPointerException();
        }
    }

    private static void throwNullPointerException() {
        NullPointerException npe = new NullPointerException();
        if (!VERBOSE_STACK_TRACE) {
            StackTraceElement[] trace = npe.getStackTrace();
            // Finds the first frame outside this class; a trace of [throwNullPointerException,
            // nullCheck, caller] becomes [caller].
            for (int i = 0; i < trace.length; i++) {
                String className = trace[i].getClassName();
                if (!className.equals(BootstrapTrampoline.class.getName())) {
                    StackTraceElement[] clean = new StackTraceElement[trace.length - i];
                    System.arraycopy(trace, i, clean, 0, clean.length);
                    npe.setStackTrace(clean);
                    throw npe;
                }
            }
        }
        throw npe;
    }
}
