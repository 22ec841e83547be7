/*
 * Returns true only when the named system property equals "true" in any case. A missing property,
 * or a null or empty name (whose NullPointerException or IllegalArgumentException is swallowed),
 * yields false.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class BooleanHandle {
	@IntrinsicImpl(alias = "java/lang/Boolean.getBoolean(Ljava/lang/String;)Z")
	public static boolean getBoolean(String name) {
		boolean result = false;

		try {
			result = toBoolean(System.getProperty(name));
		} catch (IllegalArgumentException | NullPointerException e) {
		}

		return result;
	}

	private static boolean toBoolean(String name) {
		return ((name != null) && name.equalsIgnoreCase("true"));
	}
}
