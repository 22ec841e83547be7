/*
 * Builds the error the recompiler raises for unsupported operations or invalid state. Each factory
 * throws the error itself, so its return type only lets callers write throw before the call.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Error thrown by the recompiler on unsupported operations or invalid state.
 *
 */
@Inaccessible 
public final class RecompilerError extends VirtualMachineError {
    
    private RecompilerError(String message, Throwable cause) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        // Passes each new instance to the recompiler self-test check when that check is enabled.
        BuiltInSelfTest.RECOMPILER.failIfEnabled(this);
    }

    /**
     * A null message falls back to a default text.
     */
    public static RecompilerError unsupportedOperation(String message) {
        throw new RecompilerError(message != null ? message : "Unsupported operation", null);
    }
    
    public static RecompilerError unsupportedOperation() {
        return unsupportedOperation(null);
    }
    
    public static RecompilerError invalidState(String message) {
        throw new RecompilerError(message != null ? message : "Invalid state", null);
    }

    public static RecompilerError invalidState() {
        return invalidState(null);
    }

}
