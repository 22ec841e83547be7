/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.management;

/** Java 8 JMX management agent started from the com.sun.management.* system properties. */
public class Agent {

	public static void startAgent() throws Exception {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
