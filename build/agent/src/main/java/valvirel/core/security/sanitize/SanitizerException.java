package valvirel.core.security.sanitize;

/**
 * Thrown by the {@link Inspector} when a value of an inspected object was classified as an attack.
 */
public class SanitizerException extends Exception {

    private static final long serialVersionUID = 1L;

    SanitizerException(String message) {
        super(message);
    }
}
