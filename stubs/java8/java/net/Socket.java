/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose internal state
 * (oldImpl among it) JDK 17 no longer has; like the rest of the compile-time boot class path,
 * every member is public and non-final. Signatures only: every body throws. The guest library
 * compiles against it; at run time the guest JRE provides the real class.
 */
package java.net;

/** Java 8 client socket: the impl it drives, its state flags and the impl factory. */
public class Socket implements java.io.Closeable {

	public boolean created;
	public boolean bound;
	public boolean connected;
	public Object closeLock;
	public SocketImpl impl;
	public boolean oldImpl;
	public static SocketImplFactory factory;

	public Socket(SocketImpl impl) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public SocketImpl getImpl() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void connect(SocketAddress endpoint) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void connect(SocketAddress endpoint, int timeout) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void bind(SocketAddress bindpoint) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public InetAddress getInetAddress() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public InetAddress getLocalAddress() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getPort() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getLocalPort() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public SocketAddress getRemoteSocketAddress() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public SocketAddress getLocalSocketAddress() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public java.nio.channels.SocketChannel getChannel() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public java.io.InputStream getInputStream() throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public java.io.OutputStream getOutputStream() throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean getTcpNoDelay() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getSoLinger() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void sendUrgentData(int data) throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setOOBInline(boolean on) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean getOOBInline() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized int getSoTimeout() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized void setSendBufferSize(int size) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized int getSendBufferSize() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized int getReceiveBufferSize() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setKeepAlive(boolean on) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean getKeepAlive() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setTrafficClass(int tc) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getTrafficClass() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setReuseAddress(boolean on) throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean getReuseAddress() throws SocketException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public synchronized void close() throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void shutdownInput() throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void shutdownOutput() throws java.io.IOException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isConnected() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isBound() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isClosed() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isInputShutdown() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isOutputShutdown() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
