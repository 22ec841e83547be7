/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

/** Java 8 registry of the back doors that JDK packages hand each other. */
public class SharedSecrets {

	public static void setJavaLangAccess(JavaLangAccess jla) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static JavaLangAccess getJavaLangAccess() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
