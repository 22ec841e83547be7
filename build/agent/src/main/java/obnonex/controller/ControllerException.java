package obnonex.controller;

/**
 * A failure to reach, or to agree with, the console or portal; the message is meant for the user.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
