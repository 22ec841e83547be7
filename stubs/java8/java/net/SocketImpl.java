/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose link to its
 * Socket (setSocket, setServerSocket) JDK 17 no longer has; like the rest of the compile-time boot class path,
 * every member is public and non-final. Signatures only: every body throws. The guest library
 * compiles against it; at run time the guest JRE provides the real class.
 */
package java.net;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Java 8 base of the socket implementations, with its link back to the Socket it serves. */
public abstract class SocketImpl implements SocketOptions {

	public FileDescriptor fd;
	public InetAddress address;
	public int port;
	public int localport;

	public SocketImpl() {
	}

	public abstract void create(boolean stream) throws IOException;

	public abstract void connect(String host, int port) throws IOException;

	public abstract void connect(InetAddress address, int port) throws IOException;

	public abstract void connect(SocketAddress address, int timeout) throws IOException;

	public abstract void bind(InetAddress host, int port) throws IOException;

	public abstract void listen(int backlog) throws IOException;

	public abstract void accept(SocketImpl s) throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract int available() throws IOException;

	public abstract void close() throws IOException;

	public abstract void sendUrgentData(int data) throws IOException;

	public void shutdownInput() throws IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void shutdownOutput() throws IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public InetAddress getInetAddress() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getPort() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean supportsUrgentData() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getLocalPort() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setSocket(Socket soc) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setServerSocket(ServerSocket soc) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
