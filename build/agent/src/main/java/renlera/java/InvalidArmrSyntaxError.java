package renlera.java;

/**
 * A rules file does not follow the syntax of the rule language. The message names the file and
 * line.
 */
public class InvalidArmrSyntaxError extends Error {

    private static final long serialVersionUID = 1L;

    public InvalidArmrSyntaxError(String message) {
        super(message);
    }
}
