package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

/**
 * Hooks for Java Agent bytecode instrumentation.
 *
 */
@Inaccessible
public class JavaAgentHooks
{
	/**
	 * Get bytes for class.
	 * @param clazz the class
	 * @return bytes for class, or null
	 */
	public static byte[] getBytecodeForClass(final Class clazz)
	{
		// Returns null for kernel classes and for missing or incompatible class files.
		return JavaAgentAccessor.getBytesForClass(clazz);
	}
}
