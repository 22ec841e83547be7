/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

/** Java 8 access to the VM's performance counters (instance methods are hooked by the guest library). */
public final class Perf {

	private Perf() {
	}
}
