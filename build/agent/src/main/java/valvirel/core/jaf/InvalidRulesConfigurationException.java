package valvirel.core.jaf;

/**
 * Thrown in case rules re-configuration caused an attempt to force an invalid state on servlets-rules bindings
 */
public class InvalidRulesConfigurationException extends Exception {

    /**
     * Checked, and not an InvalidRuleException, so handlers for that type do not catch it.
     */
    public InvalidRulesConfigurationException(String message) {
        super(message);
    }
}
