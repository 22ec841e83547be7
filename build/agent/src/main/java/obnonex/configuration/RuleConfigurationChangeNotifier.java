package obnonex.configuration;

/**
 * Told when new security rules were written to the rules file.
 */
public interface RuleConfigurationChangeNotifier {

    void notifyRulesChange();
}
