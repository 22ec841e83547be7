/*
 * Wraps a java.net.ServerSocket for the host side and sends each explicit local bind and each
 * accepted connection through network security interceptors. A public constructor or
 * setServerSocket creates both the socket and the SocketUtils helper, and accept and the
 * SO_TIMEOUT option depend on that helper. accept calls serverSocket.accept in a loop. It closes
 * rejected peers and retries after timeouts until one allowed connection can be wrapped as a
 * SocketBackend. Option access covers only reuse-address, timeout and receive-buffer size.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.network.InetAddressAccessor;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.util.SocketUtils;

@Inaccessible
public class ServerSocketBackend {
    private static final LogCategory LOG_CATEGORY = LogCategory.NETWORK;
    /**
     * These are static, so every instance shares them. One checks binds by address bytes and port.
     * The other checks accepted peers by host name, address bytes and this server's local port.
     */
    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND);
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT);

    protected ServerSocket serverSocket;
    /**
     * Holds the receiving state, the user timeout and the hasData flag that ends the accept loop.
     * It stays null until a public constructor or setServerSocket creates it.
     */
    private SocketUtils socketUtils;

    /**
     * Leaves socketUtils unset. setServerSocket creates it only while serverSocket is still null,
     * so a subclass that passes null here must call it before accept or setting SO_TIMEOUT.
     */
    protected ServerSocketBackend(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public ServerSocketBackend(InetAddress localAddr, int localPort, int backlog) throws IOException {

        if (localAddr != null) {
            // resolve the host name before the bind check
            localAddr.getHostName();
            checkBindAllowed(localAddr, localPort);
        }
        // Example: a null address with port 0 gives an unbound socket for a later bind call. Port
        // 8080 with no address binds at once through createServerSocket, and no bind check runs
        // because the check above needs an address.
        if ((localAddr != null) || (localPort >= 1)) {
            this.serverSocket = createServerSocket(localPort, backlog, localAddr);
        } else {
            this.serverSocket = new ServerSocket();
        }
        this.socketUtils = new SocketUtils(this.serverSocket);
    }


    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Only the first non-null socket is kept. A later call while a socket is already set changes
     * nothing, and socketUtils is built only around that first socket.
     */
    public void setServerSocket(ServerSocket existingServerSocket) {
        if (this.serverSocket == null) {
            this.serverSocket = existingServerSocket;
            this.socketUtils = new SocketUtils(this.serverSocket);
        }

        VMLog.__assert(serverSocket != null, "serverSocket is already initialized");
    }

    /**
     * A denied bind produces the same BindException text that a real port clash gives, so callers
     * see an ordinary bind failure.
     */
    private void checkBindAllowed(InetAddress localAddr, int localPort) throws BindException {
        if (!SERVER_BIND_SECURITY_INTERCEPTOR.isAllowed(localAddr.getAddress(), localPort)) {
            throw new BindException("Address already in use");
        }
    }

    /**
     * Overridable, so a subclass can supply its own ServerSocket kind. The public constructor
     * calls it.
     */
    protected ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        return new ServerSocket(port, backlog, bindAddr);
    }

    public void bind(InetAddressStruct struct, int localPort, int backlog) throws IOException {
        InetAddress localAddr = null;
        if (struct != null) {
            localAddr = InetAddressBackend.fromStruct(struct);
        }
        if (localAddr != null) {
            // resolve the host name before the bind check
            localAddr.getHostName();
            checkBindAllowed(localAddr, localPort);

        } else {
            // When no address is given, the socket binds to InetAddressBackend's valid local host
            // and skips the security check, which runs only for an explicit address.
            localAddr = InetAddressBackend.getValidLocalHost();
        }
        serverSocket.bind(new InetSocketAddress(localAddr, localPort), backlog);
    }

    /**
     * Blocks until a connection passes ACCEPT_SECURITY_INTERCEPTOR. The loop runs only if
     * socketUtils.hasData is false on entry; this method sets it to true but never clears it. A
     * SocketTimeoutException is rethrown only when a user timeout was set and has expired. With no
     * user timeout, startTime stays 0, timeouts are swallowed and accept keeps waiting.
     */
    public SocketBackend accept(Object prime) throws IOException {
        Thread ct = Thread.currentThread();
        try {
            // Marks this thread as receiving. The finally block clears the mark on every exit,
            // including a rethrown timeout.
            socketUtils.setReceiving(ct, true);
            // remember when we started if a user timeout is set
            long startTime = 0;
            if (socketUtils.getUserTimeout() > 0) {
                startTime = System.currentTimeMillis();
            }
            SocketBackend backend = null;
            while (!socketUtils.hasData) {
                try {
                    Socket socket = serverSocket.accept();

                    InetAddress addr = socket.getInetAddress();
                    // The JDK has already accepted the peer by this point, so a rejection closes
                    // the live socket instead of refusing it.
                    if (!ACCEPT_SECURITY_INTERCEPTOR.isAllowed(InetAddressAccessor.getHostName(addr), addr.getAddress(),
                            serverSocket.getLocalPort())) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            VMLog.error(LOG_CATEGORY, "JAF: Failed to close port after rejected connection.");
                        }
                        // Reject this one and go back to accept()
                        continue;

                    }

                    // mark the connection as received so the loop ends
                    socketUtils.hasData = true;
                    backend = new SocketBackend(socket);

                } catch (SocketTimeoutException ex) {
                    // only give up once the user timeout has expired
                    if ((startTime > 0)
                            && socketUtils.hasTimeoutExpired(System.currentTimeMillis() - startTime)) {
                        throw ex;
                    }
                }
            }

            // backend is null only when the loop body never ran because hasData was already true
            // on entry.
            if (backend != null) {
                return backend;
            } else {
                VMLog.__assert(false, "Backend cannot be null");
                return null;
            }
        } finally {
            socketUtils.setReceiving(ct, false);
        }
    }

    /**
     * Only SO_REUSEADDR, SO_TIMEOUT and SO_RCVBUF are applied. Every other known ID trips a debug
     * assertion and is ignored. value must be the Boolean or Integer that the option expects, or
     * the cast throws ClassCastException.
     */
    public void setOption(int optID, Object value) throws SocketException {
        switch (optID) {
            case SocketOptions.TCP_NODELAY:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.SO_BROADCAST:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.SO_REUSEADDR:
                serverSocket.setReuseAddress(((Boolean) value).booleanValue());
                break;
            case SocketOptions.SO_KEEPALIVE:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.IP_MULTICAST_LOOP:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.SO_LINGER:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.SO_TIMEOUT:
                // The timeout goes to socketUtils, and accept reads it from there for its
                // user-timeout logic. getOption(SO_TIMEOUT), by contrast, reads
                // serverSocket.getSoTimeout directly.
                socketUtils.setupTimeout(((Integer) value).intValue());
                break;
            case SocketOptions.SO_SNDBUF:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.SO_RCVBUF:
                serverSocket.setReceiveBufferSize(((Integer) value).intValue());
                break;
            case SocketOptions.SO_OOBINLINE:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.IP_MULTICAST_IF:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.IP_MULTICAST_IF2:
                VMLog.__assert(false, "not supported here");
                break;
            case SocketOptions.IP_TOS:
                VMLog.__assert(false, "not supported here");
                break;
            default:
                VMLog.__assert(false, "unknown type");
        }
    }

    /**
     * Returns a boxed value for the three supported options and null for everything else. An
     * IOException from a socket getter is rethrown as a SocketException that carries the
     * original's text.
     */
    public Object getOption(int optID) throws SocketException {
        try {
            switch (optID) {
                case SocketOptions.TCP_NODELAY:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.SO_BROADCAST:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.SO_REUSEADDR:
                    return new Boolean(serverSocket.getReuseAddress());
                case SocketOptions.SO_KEEPALIVE:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.IP_MULTICAST_LOOP:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.SO_LINGER:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.SO_TIMEOUT:
                    return new Integer(serverSocket.getSoTimeout());
                case SocketOptions.SO_SNDBUF:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.SO_RCVBUF:
                    return new Integer(serverSocket.getReceiveBufferSize());
                case SocketOptions.SO_OOBINLINE:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.IP_MULTICAST_IF:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.IP_MULTICAST_IF2:
                    VMLog.__assert(false, "not supported here");
                    return null;
                case SocketOptions.IP_TOS:
                    VMLog.__assert(false, "not supported here");
                    return null;
                default:
                    VMLog.__assert(false, "unknown type");
            }
        } catch (IOException ex) {
            throw new SocketException(ex.toString());
        }

        return null;
    }

    /**
     * Synchronized, so concurrent close calls on one backend run one at a time.
     */
    public synchronized void close() throws IOException {
        serverSocket.close();
    }

    public InetAddressStruct getInetAddress() {
        return InetAddressBackend.toStruct(serverSocket.getInetAddress());
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    public boolean isBound() {
        return serverSocket.isBound();
    }

    public boolean isClosed() {
        return serverSocket.isClosed();
    }

    /**
     * Reads the native descriptor number by reflection, following ServerSocket.impl, then
     * SocketImpl.fd, then FileDescriptor.fd. A missing field or denied access surfaces as the
     * declared checked exception.
     */
    public int getRealFD()
    throws NoSuchFieldException, IllegalAccessException {
        VMLog.__assert(false, "in ServerSocketBackend getRealFD()");
        Field f = ReflectionUtils.getDeclaredFieldUnsafe(java.net.ServerSocket.class, "impl");
        SocketImpl si = (SocketImpl) f.get(serverSocket);
        f = ReflectionUtils.getDeclaredFieldUnsafe(java.net.SocketImpl.class, "fd");
        FileDescriptor fd = (FileDescriptor) f.get(si);
        f = ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd");
        Object fdValue = f .get(fd);
        return (Integer) fdValue;
    }


}
