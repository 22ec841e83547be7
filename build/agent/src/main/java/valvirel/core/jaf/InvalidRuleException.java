package valvirel.core.jaf;

/**
 * Thrown if something is wrong in the rules configuration.
 *
 * This class is deprecated. Please extend specific exception that tells what exactly went wrong while linking the rules
 */
@Deprecated
public class InvalidRuleException extends Exception {

    /**
     * Only the message form is public. The forms carrying a cause are package-private.
     */
    public InvalidRuleException(String msg) {
        super(msg);
    }

    InvalidRuleException(String msg, Throwable cause) {
        super(msg, cause);
    }

    InvalidRuleException(Throwable cause) {
        super(cause);
    }


}
