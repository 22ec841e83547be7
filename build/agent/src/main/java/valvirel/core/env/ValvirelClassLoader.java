package valvirel.core.env;

/**
 * Marks the class loaders the agent itself creates, so that classes they define are treated as
 * agent classes and not as application classes.
 */
public interface ValvirelClassLoader {
}
