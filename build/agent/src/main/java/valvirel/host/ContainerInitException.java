package valvirel.host;

/**
 * Thrown when the virtual container fails to boot or to launch its program.
 */
public class ContainerInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContainerInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerInitException(Throwable cause) {
        super(cause);
    }
}
