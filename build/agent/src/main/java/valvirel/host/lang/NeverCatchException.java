package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

/**
 * Ends a container thread: guest catch sites let it through, and it is neither logged nor handed
 * to an uncaught exception handler.
 */
@Inaccessible
public final class NeverCatchException extends Error {

    private static final long serialVersionUID = 1L;

    public NeverCatchException() {
        super(null, null, false, false);
    }
}
