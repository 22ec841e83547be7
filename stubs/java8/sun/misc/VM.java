/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

/** Java 8 VM start-up state. */
public class VM {

	public static void booted() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
