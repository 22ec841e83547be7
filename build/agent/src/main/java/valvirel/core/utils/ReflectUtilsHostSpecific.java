package valvirel.core.utils;

/**
 * Reads the classes on the current call stack. Depth 0 is the class that calls getCallerClass, 1
 * its caller, and so on.
 */
public final class ReflectUtilsHostSpecific {

	private static final CallerResolver RESOLVER = new CallerResolver();

	private ReflectUtilsHostSpecific() {
		throw new AgentInstantiationError();
	}

	/**
	 * Returns the class at the given depth of the call stack, or null past its end.
	 */
	public static Class<?> getCallerClass(int depth) {
		Class<?>[] context = RESOLVER.classContext();
		// context[0] is CallerResolver and context[1] this class
		int index = depth + 2;
		if (depth < 0 || index >= context.length) {
			return null;
		}
		return context[index];
	}

	/**
	 * Never installed; only used for its access to the class context.
	 */
	private static final class CallerResolver extends SecurityManager {
		Class<?>[] classContext() {
			return getClassContext();
		}
	}
}
