/*
 * Wraps a java.net.Socket for the host side. Binds to an explicit address and outgoing connects
 * pass through security interceptors, and denials surface as the usual BindException or
 * ConnectException. read, write and available use streams that initInputStream and
 * initOutputStream cache, so those must run first. Address queries return InetAddressStruct values
 * and can reuse entries from a caller-supplied most-recently-used cache. On Java 13 and later, the
 * constructor replaces a sun.nio.ch.DummySocketImpl with a new PlainSocketImpl before any other
 * call reaches the socket.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.nio.channels.Selector;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ReflectionUtils;

import sun.net.PortConfig;

@Inaccessible
public class SocketBackend {
    /**
     * Read once at class load. The constructor uses it to decide whether the socket implementation
     * may need replacing.
     */
    private static final boolean IS_JAVA13PLUS = JREInfo.getHostInfo().isJava13Plus();

    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND);
    private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT);

    /**
     * Reflective handles for the Socket.impl field and the PlainSocketImpl(boolean) constructor,
     * named by JVM descriptor strings.
     */
    private static final FieldAccess IMPL = new FieldAccess(BuiltInSelfTest.NET, "java/net/Socket.impl");
    private static final ConstructorAccess PLAIN_SOCKET_IMPL = new ConstructorAccess(BuiltInSelfTest.NET,
            "java/net/PlainSocketImpl.<init>(Z)V");

    private final Socket socket;
    private InputStream socketInput;
    private OutputStream socketOutput;
    private Selector selector;

    public SocketBackend(final Socket socket) throws IOException {
        this.socket = socket;

        //fix for SocketImpl issue in java 13+ (with sun.nio.ch sockets).
        Object impl = IMPL.getObject(socket);
        // The impl class is compared by its name string. A null impl, or any other class, is left
        // unchanged.
        if (IS_JAVA13PLUS && (impl != null) && impl.getClass().getName().equals("sun.nio.ch.DummySocketImpl")) {
            IMPL.setObject(socket, PLAIN_SOCKET_IMPL.newInstance(false));
        }
    }

    /**
     * Wraps a fresh Socket that is neither bound nor connected.
     */
    public static SocketBackend attachToPrime(Object prime) throws IOException {
        return attachToPrime(prime, new Socket());
    }

    private static SocketBackend attachToPrime(Object prime, Object socket) throws IOException {
        return new SocketBackend((Socket)socket);
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * With a null struct, no security check runs and the socket binds to the wildcard address,
     * which InetSocketAddress uses for a null InetAddress. A port of 0 lets the system choose one.
     */
    public void bind(InetAddressStruct localStruct, int localPort) throws IOException {
        InetAddress localAddr = null;
        if (localStruct != null) {
            localAddr = InetAddressBackend.fromStruct(localStruct);
        }
        if ((localAddr != null) &&!BIND_SECURITY_INTERCEPTOR.isAllowed(localAddr.getAddress(), localPort)) {
            throw new BindException("Address already in use");

        }
        socket.bind(new InetSocketAddress(localAddr, localPort));
    }

    /**
     * There are three paths. A struct that resolves to an address is checked under the struct's
     * host name. Otherwise, a non-null remoteHost is resolved by InetSocketAddress and checked
     * under that name, and the check is skipped if resolution fails. With neither, the final
     * connect gets a null address, which InetSocketAddress treats as the wildcard address.
     */
    public void connect(InetAddressStruct struct, String remoteHost, int remotePort, int timeout) throws IOException {
        InetAddress remoteAddr = InetAddressBackend.fromStruct(struct);

        if (remoteAddr != null) {
            if (!CONNECT_SECURITY_INTERCEPTOR.isAllowed(struct.getHostname(), remoteAddr.getAddress(),
                                                        remotePort)) {
                throw new ConnectException("Connection refused");
            }
        } else {
            if (remoteHost != null) {
                InetSocketAddress remote = new InetSocketAddress(remoteHost, remotePort);
                InetAddress resolved = remote.getAddress();
                if ((resolved != null)
                        && !CONNECT_SECURITY_INTERCEPTOR.isAllowed(remoteHost, resolved.getAddress(), remotePort)) {
                    throw new ConnectException("Connection refused");
                }
                socket.connect(remote, timeout);
                // Returning here stops the general connect below from running a second time.
                return;
            }
            //fall through
        }
        socket.connect(new InetSocketAddress(remoteAddr, remotePort), timeout);
    }

    /**
     * Socket.createImpl is not public, so the call goes through the nested PrivilegedAccessor
     * subclass.
     */
    public void create(boolean stream) throws SocketException {
        PrivilegedAccessor.createImpl(socket, stream);
    }

    /**
     * Maps SocketOptions IDs onto the matching Socket setters. Broadcast, multicast-loop and the
     * two multicast-interface IDs only trip a debug assertion. value must be the Boolean or
     * Integer that the option expects.
     */
    public void setOption(int optID, Object value) throws SocketException {
        switch (optID) {
            case SocketOptions.TCP_NODELAY:
                socket.setTcpNoDelay(((Boolean)value).booleanValue());
                break;

            case SocketOptions.SO_BROADCAST:
                VMLog.__assert(false, "not supported here");
                break;

            case SocketOptions.SO_REUSEADDR:
                socket.setReuseAddress(((Boolean)value).booleanValue());
                break;

            case SocketOptions.SO_KEEPALIVE:
                socket.setKeepAlive(((Boolean)value).booleanValue());
                break;

            case SocketOptions.IP_MULTICAST_LOOP:
                VMLog.__assert(false, "not supported here");
                break;

            case SocketOptions.SO_LINGER:
                // A Boolean of either value turns lingering off. An Integer turns it on for that
                // many seconds; for example, Integer 5 calls setSoLinger(true, 5).
                if (value instanceof Boolean) {
                    socket.setSoLinger(false, 0);
                } else {
                    socket.setSoLinger(true, ((Integer)value).intValue());
                }
                break;

            case SocketOptions.SO_TIMEOUT:
                socket.setSoTimeout(((Integer)value).intValue());
                break;

            case SocketOptions.SO_SNDBUF:
                socket.setSendBufferSize(((Integer)value).intValue());
                break;

            case SocketOptions.SO_RCVBUF:
                socket.setReceiveBufferSize(((Integer)value).intValue());
                break;

            case SocketOptions.SO_OOBINLINE:
                socket.setOOBInline(((Boolean)value).booleanValue());
                break;

            case SocketOptions.IP_MULTICAST_IF:
                VMLog.__assert(false, "not supported here");
                break;

            case SocketOptions.IP_MULTICAST_IF2:
                VMLog.__assert(false, "not supported here");
                break;

            case SocketOptions.IP_TOS:
                socket.setTrafficClass(((Integer)value).intValue());
                break;

            default:
                VMLog.__assert(false, "unknown type");
        }
    }

    /**
     * Booleans come back as the shared Boolean constants and numbers as new Integers. SO_LINGER
     * reports Socket.getSoLinger, which is -1 when lingering is off. Unsupported or unknown IDs
     * return null after the assertion.
     */
    public Object getOption(int optID) throws SocketException {
        try {
            switch (optID) {
                case SocketOptions.TCP_NODELAY:
                    return socket.getTcpNoDelay() ? Boolean.TRUE : Boolean.FALSE;

                case SocketOptions.SO_BROADCAST:
                    VMLog.__assert(false, "not supported here");
                    return null;

                case SocketOptions.SO_REUSEADDR:
                    return socket.getReuseAddress() ? Boolean.TRUE : Boolean.FALSE;

                case SocketOptions.SO_KEEPALIVE:
                    return socket.getKeepAlive() ? Boolean.TRUE : Boolean.FALSE;

                case SocketOptions.IP_MULTICAST_LOOP:
                    VMLog.__assert(false, "not supported here");
                    return null;

                case SocketOptions.SO_LINGER:
                    return new Integer(socket.getSoLinger());

                case SocketOptions.SO_TIMEOUT:
                    return new Integer(socket.getSoTimeout());

                case SocketOptions.SO_SNDBUF:
                    return new Integer(socket.getSendBufferSize());

                case SocketOptions.SO_RCVBUF:
                    return new Integer(socket.getReceiveBufferSize());

                case SocketOptions.SO_OOBINLINE:
                    return socket.getOOBInline() ? Boolean.TRUE : Boolean.FALSE;

                case SocketOptions.IP_MULTICAST_IF:
                    VMLog.__assert(false, "not supported here");
                    return null;

                case SocketOptions.IP_MULTICAST_IF2:
                    VMLog.__assert(false, "not supported here");
                    return null;

                case SocketOptions.IP_TOS:
                    return new Integer(socket.getTrafficClass());

                default:
                    VMLog.__assert(false, "unknown type " + optID);
            }
        } catch (IOException ex) {
            throw new SocketException(ex.toString());
        }

        return null;
    }

    /**
     * Fetches the socket's input stream once and caches it; a second call reuses it. read and
     * available use this field, so they need this call first.
     */
    public void initInputStream() throws IOException {
        if (socketInput == null) {
            socketInput = socket.getInputStream();
        }
    }

    /**
     * Does the same caching for the output side, which write requires.
     */
    public void initOutputStream() throws IOException {
        if (socketOutput == null) {
            socketOutput = socket.getOutputStream();
        }
    }

    /**
     * Closes the socket first and then the selector, if one was set. If socket.close throws, the
     * selector stays open.
     */
    public synchronized void close() throws IOException {
        socket.close();
        if (selector != null) {
            selector.close();
        }
    }

    public void sendUrgentData(int data) throws IOException {
        socket.sendUrgentData(data);
    }

    public void write(byte buffer[], int offset, int count) throws IOException {
        socketOutput.write(buffer, offset, count);
    }

    public int read(byte buffer[], int offset, int count) throws IOException {
        return socketInput.read(buffer, offset, count);
    }

    public int available() throws IOException {
        return socketInput.available();
    }

    public void shutdownOutput() throws IOException {
        if (socket != null) {
            socket.shutdownOutput();
        }
    }

    public void shutdownInput() throws IOException {
        if (socket != null) {
            socket.shutdownInput();
        }
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddressStruct getLocalAddress() {
        // Uses InetAddressBackend.getLocalHost for the local side, while getInetAddress uses
        // toStruct for the remote side.
        return InetAddressBackend.getLocalHost(socket.getLocalAddress());
    }

    public InetAddressStruct getInetAddress() {
        return InetAddressBackend.toStruct(socket.getInetAddress());
    }

    /**
     * Returns the cached struct whose host equals the socket's local address. On a miss it returns
     * a new struct with that host recorded, so the struct matches under lookupCache once stored.
     * Returns null if the socket reports no local address.
     */
    public InetAddressStruct getLocalAddress(InetAddressStruct[] fromHostCache, char nextMRUIndex) {
        InetAddress val = socket.getLocalAddress();
        if (val != null) {
            InetAddressStruct struct = lookupCache(val, fromHostCache, nextMRUIndex);
            if (struct != null) {
                return struct;
            }
            struct = InetAddressBackend.getLocalHost(val);
            struct.setHost(val);
            return struct;
        }
        return null;
    }

    /**
     * The char counter wraps modulo 65536, so stepping back by 0x2000 returns to nextMRUIndex
     * after eight steps and the loop checks the other seven slots, newest first. Example:
     * nextMRUIndex 0x4000 visits i = 0x2000, 0x0000, 0xE000, 0xC000, 0xA000, 0x8000 and 0x6000,
     * which are slots 1, 0, 7, 6, 5, 4 and 3; slot 2 itself is skipped. cache needs at least eight
     * entries and a non-null struct in each visited slot.
     */
    private InetAddressStruct lookupCache(InetAddress val, InetAddressStruct[] cache, char nextMRUIndex) {
        // each cache slot spans 0x2000 of the char range; walk back from the most recent one
        char atom = '\u2000';
        int shift = 13;
        for (char i = (char) (nextMRUIndex - atom); i != nextMRUIndex; i -= atom) {
            InetAddressStruct struct;
            if (val.equals((struct = cache[i >> shift]).getHost())) {
                return struct;
            }
        }
        return null;
    }

    /**
     * Runs the same cache lookup for the remote address. Misses are built with toStruct and get
     * the host recorded.
     */
    public InetAddressStruct getInetAddress(InetAddressStruct[] fromHostCache, char nextMRUIndex) {
        InetAddress val = socket.getInetAddress();
        if (val != null) {
            InetAddressStruct struct = lookupCache(val, fromHostCache, nextMRUIndex);
            if (struct != null) {
                return struct;
            }
            struct = InetAddressBackend.toStruct(val);
            struct.setHost(val);
            return struct;
        }
        return null;
    }

    /**
     * Does nothing if initInputStream never ran.
     */
    public void closeInput() throws IOException {
        if (socketInput != null) {
            socketInput.close();
        }
    }

    /**
     * Static helpers that expose the lower and upper ends of the port range reported by
     * sun.net.PortConfig.
     */
    public static int portConfigGetLower() {
        return PortConfig.getLower();
    }

    public static int portConfigGetUpper() {
        return PortConfig.getUpper();
    }

    /**
     * Follows the same reflective path as the server version, Socket.impl, then SocketImpl.fd,
     * then FileDescriptor.fd, and unboxes the result to an int.
     */
    public int getRealFD() throws NoSuchFieldException, IllegalAccessException {
        Field field = ReflectionUtils.getDeclaredFieldUnsafe(java.net.Socket.class, "impl");
        SocketImpl si = (SocketImpl) field.get(socket);
        field = ReflectionUtils.getDeclaredFieldUnsafe(java.net.SocketImpl.class, "fd");
        FileDescriptor fd = (FileDescriptor) field.get(si);
        field = ReflectionUtils.getDeclaredFieldUnsafe(FileDescriptor.class, "fd");
        Object fdValue = field.get(fd);
        return ((Integer) fdValue).intValue();
    }

    /**
     * Extends the library's PrivilegedAccessor base. Its one member performs the createImpl call.
     */
    @Inaccessible
    private static final class PrivilegedAccessor
            extends sylara.unsafe.PrivilegedAccessor {
        private static void createImpl(Socket socket, boolean stream) throws SocketException {
            socket.createImpl(stream);
        }
    }
}
