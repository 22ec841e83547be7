package valvirel.core.jaf;

/**
 * Thrown if rules configuration contains issues which cause link failure.
 */
public class InvalidRuleExceptionLinkFailure extends InvalidRuleException {

    /**
     * Lets callers catch link failures apart from other rule errors.
     */
    public InvalidRuleExceptionLinkFailure(String msg) {
        super(msg);
    }

}
