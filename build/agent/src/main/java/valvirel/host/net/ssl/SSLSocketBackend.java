/*
 * Adapts a host SSLSocket to the SocketBackend contract. InetAddressStruct arguments become host
 * socket addresses, and host addresses come back as structs or as two-element arrays. Streams,
 * socket options, lifecycle and TLS settings go straight to the host socket. getSession wraps the
 * host SSLSession in an SSLSessionBackend and keeps the last session and wrapper pair, so repeated
 * calls for an unchanged session reuse one wrapper. Handshake listeners arrive as guest accessors
 * and are unwrapped to host listeners before they are added or removed. Each construction logs the
 * socket's supported protocols through the TLS upgrade backend.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.SocketBackend;

/** Implementation backend using javax.net.ssl.SSLSocket. */
@Inaccessible
public class SSLSocketBackend extends SocketBackend {
    /**
     * Holds the same object that is passed to super, typed as SSLSocket so the TLS-specific calls
     * below need no cast.
     */
    private final SSLSocket sslSocket;
    /**
     * A Pair of the last host SSLSession and its wrapper. It is read and replaced only in
     * getSession.
     */
    private Pair /*<SSLSession host, SSLSessionBackend>*/ lastHostSession;

    public Pair lastGuestSession;

    public SSLSocketBackend(SSLSocket socket) throws IOException {
        super(socket);
        this.sslSocket = socket;
        // Runs on every construction, including each socket made by SSLSocketFactoryBackend.
        // Arrays.toString renders the list as, for example, "[TLSv1.2, TLSv1.3]".
        TLSUpgradeBackend.getInstance()
                .logSecurityEvent(0, Arrays.toString(socket.getSupportedProtocols()));
    }

    /**
     * Exposes the raw host socket, not a wrapper.
     */
    public Object getHostRef() {
        return sslSocket;
    }

    public void connect(InetAddressStruct remote, int port) throws IOException {
        SocketAddress remoteAddr = null;
        // A null remote leaves the address null, and the host connect then rejects it with
        // IllegalArgumentException instead of this code throwing NullPointerException.
        if (remote != null) {
            remoteAddr = new InetSocketAddress(InetAddressBackend.fromStruct(remote), port);
        }
        sslSocket.connect(remoteAddr);
    }

    public void connect(InetAddressStruct remote, int port, int timeout) throws IOException {
        SocketAddress remoteAddr = null;
        if (remote != null) {
            remoteAddr = new InetSocketAddress(InetAddressBackend.fromStruct(remote), port);
        }
        // The timeout is in milliseconds, and zero means wait with no limit, as java.net.Socket
        // defines it.
        sslSocket.connect(remoteAddr, timeout);
    }

    @Override
    public void bind(InetAddressStruct local, int port) throws IOException {
        SocketAddress localAddr = null;
        if (local != null) {
            // A null local address makes the host bind choose an ephemeral port and a valid local
            // address, so port is ignored in that case.
            localAddr = new InetSocketAddress(InetAddressBackend.fromStruct(local), port);
        }
        sslSocket.bind(localAddr);
    }

    /** Returns null if not initialized. @see java.net.Socket#getInetAddress() */
    @Override
    public InetAddressStruct getInetAddress() {
        InetAddress ref =  sslSocket.getInetAddress();
        return InetAddressBackend.toStruct(ref);
    }

    /** Returns null if not initialized. @see java.net.Socket#getLocalAddress() */
    @Override
    public InetAddressStruct getLocalAddress() {
        InetAddress ref = sslSocket.getLocalAddress();
        return InetAddressBackend.toStruct(ref);
    }

    @Override
    public int getPort() {
        return sslSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return sslSocket.getLocalPort();
    }

    /** Returns null or Object[] whose components are InetAddressStruct and Integer.
     * @see java.net.Socket#getRemoteSocketAddress() */
    public Object[] getRemoteSocketAddress() {
        SocketAddress addr = sslSocket.getRemoteSocketAddress();
        if (addr != null) {
            if (addr instanceof InetSocketAddress) {
                final InetSocketAddress inetAddr = (InetSocketAddress)addr;
                final Object[] ref = {
                        InetAddressBackend.toStruct(inetAddr.getAddress()),
                        Integer.valueOf(inetAddr.getPort())
                };
                return ref;
            }
            else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket address type");
            }
        }
        return null;
    }

    /** Returns null or Object[] whose components are InetAddressStruct and Integer.
     * @see java.net.Socket#getLocalSocketAddress() */
    public Object[] getLocalSocketAddress() {
        SocketAddress addr = sslSocket.getLocalSocketAddress();
        if (addr != null) {
            if (addr instanceof InetSocketAddress) {
                final InetSocketAddress inetAddr = (InetSocketAddress)addr;
                final Object[] ref = {
                        InetAddressBackend.toStruct(inetAddr.getAddress()),
                        Integer.valueOf(inetAddr.getPort())
                };
                return ref;
            }
            else {
                // Not reached for sockets created by the platform SSL factories, which use
                // InetSocketAddress. If it is reached, the method returns null unless the
                // self-test throws.
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket address type");
            }
        }
        return null;
    }

    public SocketChannel getChannel() {
        // Always null here, so callers get no NIO channel for this socket.
        return null;
    }

    public InputStream getInputStream() throws IOException {
        return sslSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return sslSocket.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        sslSocket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return sslSocket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        // With on set to true the linger time is in seconds. getSoLinger reports -1 when the
        // option is off.
        sslSocket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return sslSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        sslSocket.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
        sslSocket.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
        return sslSocket.getOOBInline();
    }

    /**
     * Timeout, buffer-size and close calls synchronize on this backend, so they exclude one
     * another across threads. The other option calls take no lock.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        sslSocket.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return sslSocket.getSoTimeout();
    }

    public synchronized void setSendBufferSize(int size) throws SocketException {
        sslSocket.setSendBufferSize(size);
    }

    public synchronized int getSendBufferSize() throws SocketException {
        return sslSocket.getSendBufferSize();
    }

    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        sslSocket.setReceiveBufferSize(size);
    }

    public synchronized int getReceiveBufferSize() throws SocketException {
        return sslSocket.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        sslSocket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return sslSocket.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
        sslSocket.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
        return sslSocket.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        sslSocket.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return sslSocket.getReuseAddress();
    }

    @Override
    public synchronized void close() throws IOException {
        sslSocket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        sslSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        sslSocket.shutdownOutput();
    }

    @Override
    public String toString() {
        return sslSocket.toString();
    }

    public boolean isConnected() {
        return sslSocket.isConnected();
    }

    public boolean isBound() {
        return sslSocket.isBound();
    }

    public boolean isClosed() {
        return sslSocket.isClosed();
    }

    public boolean isInputShutdown() {
        return sslSocket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return sslSocket.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        sslSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListenerGuestAccessor listener) {
        HandshakeCompletedListener hostListener = null;
        if (listener != null) {
            // A null accessor leaves hostListener null, and the host socket then throws
            // IllegalArgumentException.
            hostListener = listener.getHostListener();
        }
        sslSocket.addHandshakeCompletedListener(hostListener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListenerGuestAccessor listener) {
        HandshakeCompletedListener hostListener = null;
        if (listener != null) {
            hostListener = listener.getHostListener();
        }
        // The host socket only finds the listener if getHostListener returns the same listener
        // that was added. Otherwise it throws IllegalArgumentException.
        sslSocket.removeHandshakeCompletedListener(hostListener);
    }

    public String[] getSupportedCipherSuites() {
        return sslSocket.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return sslSocket.getSupportedProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        sslSocket.setEnabledProtocols(protocols);
    }

    public String[] getEnabledProtocols() {
        return sslSocket.getEnabledProtocols();
    }

    public String[] getEnabledCipherSuites() {
        return sslSocket.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        sslSocket.setEnabledCipherSuites(suites);
    }

    public void setEnableSessionCreation(boolean flag) {
        // When set to false, the socket may only resume existing sessions and cannot negotiate new
        // ones.
        sslSocket.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return sslSocket.getEnableSessionCreation();
    }

    public boolean getNeedClientAuth() {
        return sslSocket.getNeedClientAuth();
    }

    public void setNeedClientAuth(boolean need) {
        // On SSLSocket, setting need-client-auth replaces any earlier want setting, and the
        // reverse also holds, so only the last call counts.
        sslSocket.setNeedClientAuth(need);
    }

    public boolean getWantClientAuth() {
        return sslSocket.getWantClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        sslSocket.setWantClientAuth(want);
    }

    public boolean getUseClientMode() {
        return sslSocket.getUseClientMode();
    }

    public void setUseClientMode(boolean mode) {
        // The mode must be chosen before the first handshake. Changing it afterwards makes the
        // host socket throw IllegalArgumentException.
        sslSocket.setUseClientMode(mode);
    }

    public void startHandshake() throws IOException {
        sslSocket.startHandshake();
    }

    public SSLSessionBackend getSession() {
        // The host getSession starts the initial handshake if none has run and blocks until it
        // completes. On handshake failure, host sockets return an invalid placeholder session
        // rather than null.
        SSLSession hostSession = sslSocket.getSession();
        if (hostSession == null) {
            return null;
        }
        // A single local read keeps the identity check and the returned wrapper from the same Pair
        // when threads race. A new host session, for example after renegotiation, replaces the
        // cache entry.
        Pair lastAccess = lastHostSession; // atomic read and cache
        if (lastAccess != null && lastAccess.keyRef == hostSession) {
            return (SSLSessionBackend)lastAccess.valueRef;
        }
        SSLSessionBackend sslSessionBackend = new SSLSessionBackend(hostSession);
        lastHostSession = new Pair(hostSession, sslSessionBackend);
        return sslSessionBackend;
    }

    public SSLParametersStruct getSSLParameters() {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        return null;
    }

    public void setSSLParameters(SSLParametersStruct p) {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
    }
}
