package valvirel.core.utils;

/**
 * Thrown by the private constructors of the agent's static-only classes, so that no instance of
 * them can be made, not even through reflection.
 */
public class AgentInstantiationError extends Error {
	private static final long serialVersionUID = 1L;

	public AgentInstantiationError() {
		super("Instances not allowed");
	}

	public AgentInstantiationError(String message) {
		super(message);
	}
}
