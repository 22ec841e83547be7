/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose internal state
 * (created, bound, connectState, connectedAddress, connectedPort) JDK 17 moved into a delegate;
 * like the rest of the compile-time boot class path, every member is public and non-final.
 * Signatures only: every body throws. The guest library compiles against it; at run time the
 * guest JRE provides the real class.
 */
package java.net;

/** Java 8 datagram socket: the impl it drives and its state flags. */
public class DatagramSocket implements java.io.Closeable {

	public boolean created;
	public boolean bound;
	public int connectState;
	public InetAddress connectedAddress;
	public int connectedPort;

	public DatagramSocket(DatagramSocketImpl impl) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void send(DatagramPacket p) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized void receive(DatagramPacket p) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void close() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isClosed() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
