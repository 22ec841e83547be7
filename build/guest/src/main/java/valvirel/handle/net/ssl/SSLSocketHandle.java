/*
 * Presents a host-side SSLSocketBackend to guest code as a javax.net.ssl.SSLSocket. newSocket
 * builds each instance through a ConstructorAccess that the static initializer picks once for the
 * running JRE, either this class or the Java 6+ subclass, and records the socket in
 * ImplToImplCache under the backend's host reference. Almost every socket and SSL method forwards
 * to the backend, converting addresses between InetAddress and InetAddressStruct through
 * InetAddressHandle. The streams are wrapped so host exceptions are rethrown through
 * GuestSerialUtils.throwAsGuest. Handshake listeners are wrapped and remembered per socket, and
 * the guest session handle is cached on the backend while its host session object stays the same.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ssl.ImplToImplCache;
import valvirel.host.net.ssl.SSLSessionBackend;
import valvirel.host.net.ssl.SSLSocketBackend;

@Inaccessible
public class SSLSocketHandle extends SSLSocket {

    /**
     * Name from ProGuardNames.valvirel_handle_net_ssl_SSLSocketHandleJava6Plus with dots turned
     * into slashes, used as the class part of the Java 6+ constructor descriptor below.
     */
    private static final String SSL_SOCKET_JAVA6PLUS = ProGuardNames.valvirel_handle_net_ssl_SSLSocketHandleJava6Plus.replace('.', '/');

    /**
     * Set once by the static initializer and read by newSocket for every new socket; it stays null
     * when the JRE is neither Java 6+, Java 5 nor Java 4.
     */
    private static ConstructorAccess<SSLSocketHandle> SSL_SOCKET_CONSTRUCTOR;

    static {
        // Both descriptors have the form <class>.<init>(L<backend
        // class>;Ljavax/net/ssl/SSLContext;)V and name the two-argument (SSLSocketBackend,
        // SSLContext) constructor. Java 6+ runtimes get the subclass, which adds getSSLParameters
        // and setSSLParameters.
        if (BootInfo.getJRE().isJava6Plus()) {
            SSL_SOCKET_CONSTRUCTOR =
                    new ConstructorAccess<>(BuiltInSelfTest.CRYPTO, SSL_SOCKET_JAVA6PLUS + ".<init>(L"
                            + SSLSocketBackend.class.getName().replace('.', '/') + ";"
                            + "Ljavax/net/ssl/SSLContext;)V");
        } else
        if (BootInfo.getJRE().isJava5() || BootInfo.getJRE().isJava4()) {
            SSL_SOCKET_CONSTRUCTOR =
                    new ConstructorAccess<>(BuiltInSelfTest.CRYPTO, SSLSocketHandle.class.getName().replace('.', '/') + ".<init>(L"
                            + SSLSocketBackend.class.getName().replace('.', '/') + ";"
                            + "Ljavax/net/ssl/SSLContext;)V");
        } else {
            SSL_SOCKET_CONSTRUCTOR = null;
        }
    }

    /**
     * A null backend gives null and leaves the cache untouched. Otherwise the constructor chosen
     * at class load receives backend and context as its two arguments, and the new socket is
     * stored in ImplToImplCache keyed by backend.getHostRef().
     */
    static Socket newSocket(SSLSocketBackend backend, SSLContext context) throws IOException {
        if (backend == null) {
            return null;
        }
        // A missing constructor is reported to the CRYPTO self-test.
        if (SSL_SOCKET_CONSTRUCTOR == null) {
            // no constructor
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing constructor");
        }
        Socket socket = SSL_SOCKET_CONSTRUCTOR.newInstance(new Object[] { backend, context });
        ImplToImplCache.add(backend.getHostRef(), socket);
        return socket;
    }

    /**
     * Guest-facing OutputStream over the backend's stream. Each method forwards one call and
     * rethrows any Exception, checked or unchecked, through GuestSerialUtils.throwAsGuest; Errors
     * are not caught and pass through as they are.
     */
    static final class SSLOutputStream extends OutputStream {

        @Inaccessible
        private final OutputStream hostStream;

        SSLOutputStream(OutputStream stream) {
            hostStream = stream;
        }

        public void write(int value) throws IOException {
            try {
                hostStream.write(value);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void write(byte[] buffer) throws IOException {
            try {
                hostStream.write(buffer);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void write(byte[] buffer, int off, int len) throws IOException {
            try {
                hostStream.write(buffer, off, len);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void flush() throws IOException {
            try {
                hostStream.flush();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void close() throws IOException {
            try {
                hostStream.close();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }
    }

    /**
     * Input counterpart of SSLOutputStream. Each method forwards to the host stream with the same
     * exception translation, so results such as -1 at end of stream come straight from the host.
     */
    static final class SSLInputStream extends InputStream {

        @Inaccessible
        private final InputStream hostStream;

        SSLInputStream(InputStream stream) {
            hostStream = stream;
        }

        public int read() throws IOException {
            try {
                // Throwing throwAsGuest's result lets the compiler accept this catch block without
                // a return value.
                return hostStream.read();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public int read(byte[] buffer) throws IOException {
            try {
                return hostStream.read(buffer);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public int read(byte[] buffer, int off, int len) throws IOException {
            try {
                return hostStream.read(buffer, off, len);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public long skip(long len) throws IOException {
            try {
                return hostStream.skip(len);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public int available() throws IOException {
            try {
                return hostStream.available();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void close() throws IOException {
            try {
                hostStream.close();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }
        public void mark(int mark) {
            try {
                hostStream.mark(mark);
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public void reset() throws IOException {
            try {
                hostStream.reset();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }

        public boolean markSupported() {
            try {
                return hostStream.markSupported();
            } catch (Exception error) {
                throw GuestSerialUtils.throwAsGuest(error);
            }
        }
    }

    /**
     * Host socket that receives nearly every call; it is fixed for the life of this handle.
     */
    private final SSLSocketBackend backend;

    /**
     * Read only by getSession, to pick the client or server SSLSessionContext.
     */
    private final SSLContext context;

    /**
     * Created by the first getInputStream and returned by every later call; close() does not clear
     * it.
     */
    private SSLInputStream input;

    /**
     * Created by the first getOutputStream and returned by every later call; close() does not
     * clear it.
     */
    private SSLOutputStream output;

    /**
     * Wrappers added through this socket, keyed by guest listener identity.
     */
    private final Map<HandshakeCompletedListener, HandshakeCompletedListenerGuestAccessorImpl> handshakeListeners =
            new IdentityHashMap<>();

    /**
     * newSocket reaches this constructor, or the subclass one with the same arguments, through
     * ConstructorAccess using the descriptor built in the static initializer.
     */
    SSLSocketHandle(SSLSocketBackend backend, SSLContext context) throws IOException {
        this.backend = backend;
        this.context = context;
    }

    /**
     * A null address sends host null and port 0 to the backend. Otherwise the InetAddress is
     * converted with InetAddressHandle.toStruct and the port is kept, so an InetSocketAddress for
     * port 443 connects to the converted host on 443. Any other SocketAddress type is reported to
     * the CRYPTO self-test before the cast.
     */
    @Override
    public void connect(SocketAddress address) throws IOException {
        InetAddressStruct host = null;
        int port = 0;
        if (address != null) {
            if (address instanceof InetSocketAddress == false) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            InetSocketAddress inet = (InetSocketAddress) address;
            host = InetAddressHandle.toStruct(inet.getAddress());
            port = inet.getPort();
        }
        backend.connect(host, port);
    }

    SSLSocketBackend getBackend() {
        return backend;
    }

    /**
     * Same address conversion as connect(SocketAddress), with the timeout passed unchanged to the
     * three-argument backend connect.
     */
    @Override
    public void connect(SocketAddress address, int timeout) throws IOException {
        InetAddressStruct host = null;
        int port = 0;
        if (address != null) {
            if (address instanceof InetSocketAddress == false) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            InetSocketAddress inet = (InetSocketAddress) address;
            host = InetAddressHandle.toStruct(inet.getAddress());
            port = inet.getPort();
        }
        backend.connect(host, port, timeout);
    }

    /**
     * bind uses the same address conversion; a null address reaches the backend as host null and
     * port 0.
     */
    @Override
    public void bind(SocketAddress address) throws IOException {
        InetAddressStruct host = null;
        int port = 0;
        if (address != null) {
            if (address instanceof InetSocketAddress == false) {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
            }
            InetSocketAddress inet = (InetSocketAddress) address;
            host = InetAddressHandle.toStruct(inet.getAddress());
            port = inet.getPort();
        }
        backend.bind(host, port);
    }

    /**
     * Addresses come back as InetAddressStruct and are turned into guest InetAddress objects by
     * InetAddressHandle.fromStruct.
     */
    @Override
    public InetAddress getInetAddress() {
        InetAddressStruct struct = backend.getInetAddress();
        return InetAddressHandle.fromStruct(struct);
    }

    @Override
    public InetAddress getLocalAddress() {
        InetAddressStruct struct = backend.getLocalAddress();
        return InetAddressHandle.fromStruct(struct);
    }

    @Override
    public int getPort() {
        return backend.getPort();
    }

    @Override
    public int getLocalPort() {
        return backend.getLocalPort();
    }

    /**
     * The backend returns null, which is passed on as null, or a two-element array holding an
     * InetAddressStruct and then a boxed port. For example, {struct, 443} becomes an
     * InetSocketAddress for the converted address and port 443.
     */
    @Override
    public SocketAddress getRemoteSocketAddress() {
        Object[] raw = backend.getRemoteSocketAddress();
        if (raw == null) {
            return null;
        }
        return new InetSocketAddress(InetAddressHandle.fromStruct((InetAddressStruct) raw[0]), (Integer) raw[1]);
    }

    /**
     * Uses the same two-element layout as getRemoteSocketAddress.
     */
    @Override
    public SocketAddress getLocalSocketAddress() {
        Object[] raw = backend.getLocalSocketAddress();
        if (raw == null) {
            return null;
        }
        return new InetSocketAddress(InetAddressHandle.fromStruct((InetAddressStruct) raw[0]), (Integer) raw[1]);
    }

    /**
     * No channel is exposed, so callers always get null.
     */
    @Override
    public SocketChannel getChannel() {
        return null;
    }

    /**
     * Wraps the backend stream on the first call; later calls return the same SSLInputStream
     * without asking the backend again.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        if (input == null) {
            input = new SSLInputStream(backend.getInputStream());
        }
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (output == null) {
            output = new SSLOutputStream(backend.getOutputStream());
        }
        return output;
    }

    @Override
    public void setTcpNoDelay(boolean noDelay) throws SocketException {
        backend.setTcpNoDelay(noDelay);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return backend.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        backend.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return backend.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        backend.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean inline) throws SocketException {
        backend.setOOBInline(inline);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return backend.getOOBInline();
    }

    /**
     * The timeout and buffer-size accessors, and close, are synchronized on this socket, so they
     * do not run at the same time as one another on one handle.
     */
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        backend.setSoTimeout(timeout);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return backend.getSoTimeout();
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        backend.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return backend.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        backend.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return backend.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        backend.setKeepAlive(keepAlive);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return backend.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int trafficClass) throws SocketException {
        backend.setTrafficClass(trafficClass);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return backend.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        backend.setReuseAddress(reuse);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return backend.getReuseAddress();
    }

    /**
     * Only the backend is closed. The cached stream wrappers stay set, and any later use of them
     * still forwards to the host streams.
     */
    @Override
    public synchronized void close() throws IOException {
        backend.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        backend.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        backend.shutdownOutput();
    }

    /**
     * toString and the state queries below report the backend's values directly.
     */
    @Override
    public String toString() {
        return backend.toString();
    }

    @Override
    public boolean isConnected() {
        return backend.isConnected(); 
    }

    @Override
    public boolean isBound() {
        return backend.isBound(); 
    }

    @Override
    public boolean isClosed() {
        return backend.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return backend.isInputShutdown(); 
    }

    @Override
    public boolean isOutputShutdown() {
        return backend.isOutputShutdown(); 
    }

    @Override
    public void setPerformancePreferences(int time, int latency, int bandwidth) {
        backend.setPerformancePreferences(time, latency, bandwidth);
    }

    /**
     * The backend only ever sees a HandshakeCompletedListenerGuestAccessorImpl wrapper. The
     * wrapper is stored in ImplToImplCache under the guest listener, and in this socket's
     * handshakeListeners map so removeHandshakeCompletedListener can hand back the same instance. A null listener reaches
     * the backend as null.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        HandshakeCompletedListenerGuestAccessorImpl impl = null;
        if (listener != null) {
            impl = new HandshakeCompletedListenerGuestAccessorImpl(this, listener);
            // Adding the same listener twice makes two wrappers and both reach the backend.
            // handshakeListeners keeps only the second, so one removal on this socket hands the
            // backend the second wrapper.
            ImplToImplCache.add(listener, impl);
            synchronized (handshakeListeners) {
                handshakeListeners.put(listener, impl);
            }
            if (BuiltInSelfTest.CRYPTO.isEnabled()) {
                // sanity check that the object map holds the new mapping
                if (ImplToImplCache.get(listener) != impl) {
                    BuiltInSelfTest.CRYPTO.fail("mapping error");
                }
            }
        }
        backend.addHandshakeCompletedListener(impl);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Looks up the wrapper recorded by addHandshakeCompletedListener on this socket. A
        // listener that was never added here maps to whatever the cache returns for it.
        HandshakeCompletedListenerGuestAccessorImpl impl = null;
        if (listener != null) {
            synchronized (handshakeListeners) {
                impl = handshakeListeners.remove(listener);
            }
            // Fallback for a listener not recorded on this socket, such as one added through
            // another socket; the cast expects the cached value to be a wrapper.
            if (impl == null) {
                impl = (HandshakeCompletedListenerGuestAccessorImpl) ImplToImplCache.get(listener);
            }
        }
        // A null listener, or one with no wrapper in either place, reaches the backend as null.
        backend.removeHandshakeCompletedListener(impl);
    }

    @Override
    public void setEnabledCipherSuites(String[] cipherSuites) {
        backend.setEnabledCipherSuites(cipherSuites);
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return backend.getEnabledCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return backend.getSupportedCipherSuites();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        backend.setEnabledProtocols(protocols);
    }

    @Override
    public String[] getEnabledProtocols() {
        return backend.getEnabledProtocols();
    }

    @Override
    public String[] getSupportedProtocols() {
        return backend.getSupportedProtocols();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        backend.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return backend.getEnableSessionCreation(); 
    }

    @Override
    public boolean getWantClientAuth() {
        return backend.getWantClientAuth(); 
    }

    @Override
    public void setWantClientAuth(boolean mode) {
        backend.setWantClientAuth(mode);
    }

    @Override
    public boolean getNeedClientAuth() {
        return backend.getNeedClientAuth();
    }

    @Override
    public void setNeedClientAuth(boolean mode) {
        backend.setNeedClientAuth(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return backend.getUseClientMode();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        backend.setUseClientMode(mode);
    }

    /**
     * Returns null when the backend has no session. Otherwise the handle is cached on the backend
     * as a Pair of host session and guest handle, compared by reference. Repeated calls during one
     * session return the same SSLSessionHandle, and a new host session object replaces the pair.
     */
    @Override
    public SSLSession getSession() {
        SSLSessionBackend session = backend.getSession();
        if (session == null) {
            return null;
        }
        Pair last = backend.lastGuestSession;
        if (last != null) {
            if (last.keyRef == session) {
                // session has not changed, reuse the cached handle
                return (SSLSession) last.valueRef;
            }
        }
        SSLSessionContext sessionContext;
        // Client mode, read through the backend, selects the client session context; otherwise the
        // server context is used.
        if (getUseClientMode()) {
            sessionContext = context.getClientSessionContext();
        } else {
            sessionContext = context.getServerSessionContext();
        }
        SSLSessionHandle newSession = new SSLSessionHandle(session, sessionContext);
        backend.lastGuestSession = new Pair(session, newSession);
        return newSession;
    }

    @Override
    public void startHandshake() throws IOException {
        backend.startHandshake();
    }

}
