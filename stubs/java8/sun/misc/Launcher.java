/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

/** Java 8 launcher that sets up the extension and application class loaders. */
public class Launcher {

	public static Launcher getLauncher() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public ClassLoader getClassLoader() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
