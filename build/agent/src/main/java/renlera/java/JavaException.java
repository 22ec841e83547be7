package renlera.java;

import renlera.core.ArmrException;

import sylara.unsafe.Inaccessible;

/**
 * Wraps a Throwable, and toThrowable returns that same object.
 */
@Inaccessible
public final class JavaException extends ArmrException {
    private final Throwable exception;

    public JavaException(Throwable value) {
        exception = value;
    }

    public Throwable toThrowable() {
        return exception;
    }
}
