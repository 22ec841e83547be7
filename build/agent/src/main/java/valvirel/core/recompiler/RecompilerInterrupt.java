/*
 * Signals an interruption of recompilation as an unchecked exception. Its factory hands out one
 * shared instance with no stack trace, unless preprocessor debugging is on and interrupt logging
 * is requested; then each call builds a new exception with its description.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.DebugOptions;

/**
 * Exception used to interrupt recompilation.
 * A shared instance without stack trace is used unless interrupt logging is enabled.
 *
 */
@Inaccessible 
public final class RecompilerInterrupt extends RuntimeException {

    private static final RecompilerInterrupt FAST_INTERRUPT = new RecompilerInterrupt();
    static {
        FAST_INTERRUPT.initCause(null);
        // An empty trace keeps the shared instance free of the stack captured during class
        // initialization.
        FAST_INTERRUPT.setStackTrace(new StackTraceElement[0]);
    }
    
    static final boolean USE_FAST_INTERRUPT;
    static {
        boolean fastInterrupts = true;
        if (DebugOptions.isDebug("valvirel.host.preprocessors.debug")) {
            fastInterrupts = !Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging");
        }
        USE_FAST_INTERRUPT = fastInterrupts;
    }

    private RecompilerInterrupt() {
    }

    private RecompilerInterrupt(String desc) {
        super(desc);
    }

    public static RecompilerInterrupt interrupt(String description) {
        // With the shared instance, the description is dropped.
        return USE_FAST_INTERRUPT ? FAST_INTERRUPT : new RecompilerInterrupt(description);
    }
}
