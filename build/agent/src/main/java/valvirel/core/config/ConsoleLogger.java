package valvirel.core.config;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;

/**
 * Some static convenience methods for logging directly to the console.
 *
 */
@Inaccessible
public final class ConsoleLogger {

	// Names of the agent logger class and its methods, looked up reflectively

	private static final String AGENT_LOGGER_CLASS_NAME = "obnonex.safezone.Logger";
	private static final String SEVERE_METHOD_NAME = "severe";
	private static final String WARNING_METHOD_NAME = "warning";
	private static final String INFO_METHOD_NAME = "info";
	private static final String CONFIG_METHOD_NAME = "config";

	private static final Class AGENT_LOGGER_CLASS;
	private static final Object AGENT_LOGGER_INSTANCE;

	static {
		Method method;
		try {
			// The class is loaded through the system loader without running its initializer. Any
			// failure here becomes an InternalError, so the logger cannot be used at all.
			AGENT_LOGGER_CLASS = Class.forName(AGENT_LOGGER_CLASS_NAME, false, ClassLoader.getSystemClassLoader());
			method = AGENT_LOGGER_CLASS.getDeclaredMethod("getInstance");
			// getInstance is static, so the receiver is null.
			AGENT_LOGGER_INSTANCE = method.invoke(null);
		} catch (Throwable error) {
			VMLog.__assert(false, error);
			throw new InternalError("Agent initialization error");
		}
	}

	private static Method severeThrowableMethod;
	private static Method severeStringMethod;
	private static Method warningMethod;
	private static Method infoMethod;
	private static Method configMethod;

   /**
	* @param methodName - the name of the agent method to return
	* @param paramType - the type of the input parameter for the agent method to return
	*/
	private static Method getAgentMethod(String methodName, Class paramType) {
		try {
			// The parameter type must match exactly. setAccessible allows non-public logger
			// methods.
			final Method method = AGENT_LOGGER_CLASS.getDeclaredMethod(methodName, paramType);
			method.setAccessible(true);
			return method;
		} catch (Throwable error) {
			VMLog.__assert(false, error);
			throw new InternalError("Agent initialization error");
		}
	}

	/**
	* @param agentMethod - the agent method to invoke
	* @param param - the input parameter for the agent method to invoke.
	*				 This can be any object designed to match the parameter
	*				 of the agent, or a type which is super-class or
	*				 implementation of the parameter.
	*/
	private static void invokeAgentMethod(Method agentMethod, Object param) {
		try {
			// Any failure, including an exception thrown inside the logger, surfaces as an
			// InternalError.
			agentMethod.invoke(AGENT_LOGGER_INSTANCE, param);
		} catch (Throwable error) {
			VMLog.__assert(false, error);
			throw new InternalError("Agent access error");
		}
	}

   /**
	* Log a throwable as severe
	*
	* @param error the throwable to log.
	*/
	public static void severe(Throwable error) {
		// Each Method is looked up on first use and then cached. severe has two overloads, so each
		// gets its own cache.
		if (severeThrowableMethod == null) {
			severeThrowableMethod = getAgentMethod(SEVERE_METHOD_NAME, Throwable.class);
		}

		invokeAgentMethod(severeThrowableMethod, error);
	}

   /**
	* @param message log a severe message
	*/
	public static void severe(String message) {
		if (severeStringMethod == null) {
			severeStringMethod = getAgentMethod(SEVERE_METHOD_NAME, String.class);
		}
		invokeAgentMethod(severeStringMethod, message);
	}

   /**
	* @param message log a warning message
	*/
	public static void warning(String message) {
		if (warningMethod == null) {
			warningMethod = getAgentMethod(WARNING_METHOD_NAME, String.class);
		}
		invokeAgentMethod(warningMethod, message);
	}

	/**
	 * @param flagName the name of the flag causing the warning
	 * @param message a message string
	 */
	public static void warning(String flagName, String message) {
		// The message is tagged as "(name) message" after the flag prefix is stripped.
		flagName = removeObnonexPrefixIfExists(flagName);
		warning("(" + flagName + ") " + message);
	}

	/**
	 * @param message log a info message
	 */
	public static void info(String message) {
		if (infoMethod == null) {
			infoMethod = getAgentMethod(INFO_METHOD_NAME, String.class);
		}
		invokeAgentMethod(infoMethod, message);
	}

	/**
	 * @param message log a config message
	 */
	public static void config(String message) {
		if (configMethod == null) {
			configMethod = getAgentMethod(CONFIG_METHOD_NAME, String.class);
		}
		invokeAgentMethod(configMethod, message);
	}

   /**
	* Log debug information at info level, tagged with the flag name.
	*
	* @param flagName the name of the flag causing the debug output
	* @param message debug message
	*/
	public static void debug(String flagName, String message) {
		flagName = removeObnonexPrefixIfExists(flagName);
		info("Oceanic debug (" + flagName + "): " + message);
	}

	/**
	 * For cleaning up parameters with Flag names and/or prefix.
	 * @param flag - the parameter to be cleaned up if need be.
	 * @return flag - the flag without prefix, or "unknown" for a null or empty flag.
	 */
	private static String removeObnonexPrefixIfExists(String flag) {
		// A null or empty flag name is reported as "unknown".
		if (flag == null || flag.length() == 0) {
			return "unknown";
		}

		return Flag.removeObnonexPrefix(flag);
	}

}
