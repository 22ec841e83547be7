package renlera.java;

/**
 * An app of a rules file is well formed but incomplete or inconsistent, such as a rule without
 * its action or an app without its required language version. The message names the file and
 * line.
 */
public class InvalidArmrAppException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidArmrAppException(String message) {
        super(message);
    }
}
