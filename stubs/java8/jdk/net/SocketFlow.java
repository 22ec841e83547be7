/*
 * Compile-only signature of the Java 8 class of the same name, which JDK 17 no longer has.
 * Signatures only: every body throws. At run time the guest JRE provides the real class.
 */
package jdk.net;

/** Java 8 flow settings of a socket: its priority, bandwidth and status. */
public class SocketFlow {

	/** Java 8 status of a flow operation. */
	public enum Status {
	}

	public int priority() {
		throw new Error();
	}

	public long bandwidth() {
		throw new Error();
	}

	public Status status() {
		throw new Error();
	}
}
