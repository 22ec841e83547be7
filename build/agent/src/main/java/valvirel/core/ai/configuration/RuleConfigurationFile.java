package valvirel.core.ai.configuration;

/**
 * Capability for the rule configuration file: tells listeners when its content changes.
 */
public interface RuleConfigurationFile {

    void addContentChangeListener(Runnable listener);
}
