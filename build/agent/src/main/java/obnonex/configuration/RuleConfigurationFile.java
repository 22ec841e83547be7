package obnonex.configuration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules file as the agent core sees it through the rule configuration file capability: the
 * core registers listeners, and each download of new rules runs them.
 */
public final class RuleConfigurationFile implements RuleConfigurationChangeNotifier {

    private static final RuleConfigurationFile INSTANCE = new RuleConfigurationFile();

    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    /**
     * The rules file of this JVM.
     */
    public static RuleConfigurationFile getInstance() {
        return INSTANCE;
    }

    public void addContentChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void notifyRulesChange() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
