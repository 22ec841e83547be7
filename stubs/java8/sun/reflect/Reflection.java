/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.reflect;

/** Java 8 caller and member-access checks. */
public class Reflection {

	public static native Class<?> getCallerClass(int depth);

	public static boolean quickCheckMemberAccess(Class<?> memberClass, int modifiers) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static void ensureMemberAccess(Class<?> currentClass, Class<?> memberClass, Object target, int modifiers)
			throws IllegalAccessException {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
