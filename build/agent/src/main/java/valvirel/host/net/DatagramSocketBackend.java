/*
 * Carries out datagram and multicast socket operations for callers that exchange plain struct
 * objects, translating them to and from java.net types around one wrapped DatagramSocket. Binds,
 * connects and sends to unconnected destinations are first checked against bind or connect rules
 * through NetworkSecurityInterceptor, and a refusal surfaces as an exception. Receive and send
 * each reuse one preallocated DatagramPacket whose fields the privileged Accessor overwrites with
 * the caller's buffer, offset, length, address and port before the socket call, after which
 * results are copied back into the struct. Multicast operations cast the socket to
 * MulticastSocket.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.util.SocketUtils;

/**
 * Backend implementation for {@link java.net.DatagramSocket},
 * {@link java.net.DatagramPacket} and {@link java.net.MulticastSocket}.
 */
@Inaccessible
public class DatagramSocketBackend {

    private static final LogCategory LOG_CATEGORY =
            LogCategory.NETWORK;

    /**
     * Shared by every instance; checks a local address and port against the socket bind rules.
     */
    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType ( SocketRuleType.SOCKET_BIND );

    /**
     * Checks a hostname, remote address and port against the socket connect rules, for both
     * connect and unconnected send.
     */
    private static final NetworkSecurityInterceptor CONNECT_SECURITY_INTERCEPTOR =
            NetworkSecurityInterceptor.forRuleType ( SocketRuleType.SOCKET_CONNECT );

    private final DatagramSocket socket;
    /**
     * One-byte placeholders; receive and send replace their buffer and header fields on every
     * call, and each direction keeps its own packet.
     */
    private final DatagramPacket receivePacket, sendPacket;
    /**
     * Holds the receive state used by receive: the receiving thread, the user timeout and the
     * hasData flag.
     */
    private final SocketUtils socketUtils;


    /**
     * Used by attachToPrime with its own MulticastSocket, so the multicast methods' casts hold for
     * such instances.
     */
    private DatagramSocketBackend ( DatagramSocket datagramSocket ) throws SocketException {

        this.socket = datagramSocket;
        this.socketUtils = new SocketUtils (socket);

        receivePacket = new DatagramPacket( new byte [1], 0, 1);
        sendPacket = new DatagramPacket ( new byte [1], 0, 1);
    }

    /**
     * Wraps the socket of an existing DatagramChannel; the multicast methods cast that socket and
     * throw ClassCastException if it is not a MulticastSocket.
     */
    public DatagramSocketBackend ( DatagramChannel channel ) {

        this.socket = channel.socket();
        this.socketUtils = new SocketUtils (socket);

        receivePacket = new DatagramPacket ( new byte [1], 0, 1);
        sendPacket = new DatagramPacket( new byte[1], 0, 1);
    }

    public static DatagramSocketBackend attachToPrime ( Object handle, boolean multicast ) throws SocketException {

        try {
            // Created unbound by passing a null SocketAddress, so bind can check the rules before
            // the socket takes any address; address reuse is then turned off.
            DatagramSocket datagramSocket = new MulticastSocket( (SocketAddress) null );
            datagramSocket.setReuseAddress(false);

            return new DatagramSocketBackend ( datagramSocket );

        } catch (IOException e) {
            // Any IOException, including one from setReuseAddress, is rethrown as a
            // SocketException that keeps only the message.
            throw new SocketException( e.getMessage() );
        }
    }


    /**
     * @see java.net.DatagramSocket#bind(java.net.SocketAddress)
     */
    public void bind ( InetAddressStruct struct, int port ) throws SocketException {

        InetAddress localAddr = null;

        // A null struct, or one that fromStruct turns into null, skips the checked path and goes
        // straight to the local-host fallback.
        if ( struct != null ) {
            localAddr = InetAddressBackend.fromStruct (struct);
        }

        if (localAddr != null) {

            try {

                // A rule refusal is reported as an address-in-use BindException, shaped like a
                // real bind failure.
                if ( !BIND_SECURITY_INTERCEPTOR.isAllowed (localAddr.getAddress(), port) ) {
                    throw new BindException ( "Address already in use" );
                }

                socket.bind ( new InetSocketAddress (localAddr, port) );
                return;

            } catch (BindException e) {
                // Rethrown as a new BindException carrying only the message, so the original stack
                // trace is dropped.
                throw new BindException ( e.getMessage() );

            } catch (SocketException e) {
                // Other socket errors are logged, and control falls through to the local-host
                // check and a second bind attempt.
                VMLog.errorWithTrace(LOG_CATEGORY, e.toString());
            }
        }

        // Fall back to checking the rules against the local host
        if (!BIND_SECURITY_INTERCEPTOR.isAllowed ( InetAddressBackend.getValidLocalHost().getAddress(), port) ) {
            throw new BindException ( "Address already in use" );
        }

        // localAddr may be null here, and InetSocketAddress treats a null address as the wildcard
        // address; a port of 0 lets the system pick one.
        socket.bind ( new InetSocketAddress (localAddr, port) );
    }

    public void connect (InetAddressStruct struct, int port) {

        // Rules are checked only when the struct resolves to an address; a null result skips the
        // check and goes straight to socket.connect.
        InetAddress remoteAddr = InetAddressBackend.fromStruct (struct);

        if (remoteAddr != null &&
            !CONNECT_SECURITY_INTERCEPTOR.isAllowed (struct.getHostname(), remoteAddr.getAddress(), port)) {

            // The refusal surfaces as IllegalArgumentException, whereas send reports its refusal
            // as SocketException.
            throw new IllegalArgumentException ( "Connection refused" );
        }

        socket.connect ( remoteAddr, port );
    }

    public void disconnect() {
        socket.disconnect();
    }

    public DatagramPacketStruct receive (DatagramPacketStruct struct) throws IOException {

        Thread ct = Thread.currentThread();

        try {

            // Marks this thread as receiving; the finally block clears the mark even when the
            // receive throws.
            socketUtils.setReceiving (ct, true);
            // startTime stays 0 when no user timeout is set, which the catch below treats as
            // waiting forever.
            long startTime = 0L;

            //Only track the elapsed time when a user timeout is set
            if (socketUtils.getUserTimeout() > 0) {
                startTime = System.currentTimeMillis();
            }

            // NOTE: receivePacket is reused across calls
            Accessor.setBuf           ( receivePacket, struct.getBuffer()    );
            Accessor.setOffset        ( receivePacket, struct.getOffset()    );
            Accessor.setLength        ( receivePacket, struct.getLength()    );
            // Both length and bufLength are written directly, so the packet reads into exactly the
            // caller's buffer region without going through DatagramPacket's own setters.
            Accessor.setBufLength     ( receivePacket, struct.getBufferLength() );

            Accessor.setAddress       ( receivePacket, InetAddressBackend.fromStruct ( struct.getAddress() ) );
            Accessor.setPort          ( receivePacket, struct.getPort() );

            // Each SocketTimeoutException restarts the receive until data arrives; with a user
            // timeout of, say, 5000 ms, the exception is rethrown only once hasTimeoutExpired
            // accepts the time elapsed since startTime.
            while (!socketUtils.hasData) {

                try {
                    socket.receive (receivePacket);
                    socketUtils.hasData = true;

                } catch (SocketTimeoutException ex) {
                    if (startTime <= 0) {
                        continue;
                    }

                    //Check if the timeout has expired
                    if (socketUtils.hasTimeoutExpired (System.currentTimeMillis() - startTime)) {
                        throw ex;
                    }
                }
            }

            // The socket has set the packet's length to the number of bytes received, and that is
            // copied back as the struct's length together with the sender's address and port.
            int length = receivePacket.getLength();

            struct.setBuffer      ( receivePacket.getData() );
            struct.setOffset      ( receivePacket.getOffset() );
            struct.setLength      ( length );

            struct.setAddress ( InetAddressBackend.toStruct ( receivePacket.getAddress() ) );
            struct.setPort ( receivePacket.getPort() );

        } finally {

            socketUtils.setReceiving (ct, false);
        }

        return struct;
    }

    public void send (DatagramPacketStruct struct) throws IOException {

        InetAddressStruct addressStruct = struct.getAddress();
        InetAddress destination = InetAddressBackend.fromStruct ( addressStruct );

        // Connected sockets skip the rule check here, as does a destination that resolves to null.
        if (destination != null && !socket.isConnected() &&
            !CONNECT_SECURITY_INTERCEPTOR.isAllowed (addressStruct.getHostname(), destination.getAddress(), struct.getPort())) {

            throw new SocketException ( "Connection refused" );
        }

        Accessor.setBuf         ( sendPacket, struct.getBuffer()    );
        Accessor.setOffset      ( sendPacket, struct.getOffset()    );
        Accessor.setLength      ( sendPacket, struct.getLength()    );
        Accessor.setBufLength   ( sendPacket, struct.getBufferLength() );

        Accessor.setAddress ( sendPacket,  destination );
        Accessor.setPort    ( sendPacket, struct.getPort() );

        socket.send (sendPacket);

        struct.setAddress ( InetAddressBackend.toStruct ( sendPacket.getAddress() ) );
        struct.setPort ( sendPacket.getPort() );
    }

    public synchronized void close() {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

// ===================== //
//        MULTICAST      //
// ===================== //

    @SuppressWarnings( value = "deprecation" )
    public void setTTL (byte ttl) throws IOException {
        ( (MulticastSocket) socket).setTTL (ttl);
    }

    @SuppressWarnings( value = "deprecation" )
    public byte getTTL() throws IOException {
        return ( (MulticastSocket) socket).getTTL();
    }

    public void setTimeToLive (int ttl) throws IOException {
        ( (MulticastSocket) socket).setTimeToLive (ttl);
    }

    public int getTimeToLive() throws IOException {
        return ( (MulticastSocket) socket).getTimeToLive();
    }

    /**
     * Resolves the group from its struct and joins on the socket's default interface; joinGroup
     * below takes a socket address and a network interface instead.
     */
    public void join (InetAddressStruct struct) throws IOException {
        ( (MulticastSocket) socket).joinGroup (
                InetAddressBackend.fromStruct (struct)
        );
    }

    public void leave (InetAddressStruct struct) throws IOException {
        ( (MulticastSocket) socket).leaveGroup (
                InetAddressBackend.fromStruct (struct)
        );
    }

    public void joinGroup ( InetAddressStruct addressStruct, int port, NetworkInterfaceStruct netStruct )  throws IOException {

        ( (MulticastSocket) socket).joinGroup (
                new InetSocketAddress (InetAddressBackend.fromStruct (addressStruct), port),
                NetworkInterfaceBackend.fromStruct (netStruct)
        );
    }

    public void leaveGroup ( InetAddressStruct addressStruct, int port, NetworkInterfaceStruct netStruct ) throws IOException {

        ( (MulticastSocket) socket).leaveGroup (
                new InetSocketAddress (InetAddressBackend.fromStruct (addressStruct), port),
                NetworkInterfaceBackend.fromStruct (netStruct)
        );
    }


// ===================================================== //
//                      SOCKET OPTIONS                   //
// ===================================================== //

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddressStruct getLocalAddress() {
        // Passes the bound local address through InetAddressBackend.getLocalHost, unlike
        // SO_BINDADDR in getOption, which converts it with toStruct.
        return InetAddressBackend.getLocalHost ( socket.getLocalAddress() );
    }

    /**
     * value's runtime type must match the option: Integer for timeout, buffer sizes and traffic
     * class, Boolean for broadcast and loopback, and structs for the multicast interface options;
     * a mismatch throws ClassCastException.
     */
    public void setOption ( int optID, Object value ) throws SocketException {

        switch (optID) {

            case SocketOptions.SO_TIMEOUT:
                // The timeout is handed to socketUtils rather than straight to
                // socket.setSoTimeout.
                socketUtils.setupTimeout ( (Integer) value );
                break;

            case SocketOptions.SO_SNDBUF:
                socket.setSendBufferSize ( (Integer) value );
                break;

            case SocketOptions.SO_RCVBUF:
                socket.setReceiveBufferSize ( (Integer) value );
                break;

            case SocketOptions.SO_REUSEADDR:

                if ( value instanceof Integer ) {

                    int integ = (Integer) value;

                    // In Integer form, -1 maps to true and 0 to false; any other value is passed
                    // to VMLog.__assert and then treated as false.
                    if (integ != -1 && integ != 0 ) {
                        VMLog.__assert (false, "shouldn't happen, integ=" + integ );
                    }

                    value = (integ == -1) ? new Boolean (true) : new Boolean (false);
                }

                socket.setReuseAddress ( (Boolean) value );
                break;

            case SocketOptions.SO_BROADCAST:
                socket.setBroadcast ( (Boolean) value );
                break;

            case SocketOptions.IP_MULTICAST_IF:
                // The struct is resolved to an InetAddress first, reusing value to hold the
                // result.
                value = InetAddressBackend.fromStruct ( (InetAddressStruct) value );
                ( (MulticastSocket) socket).setInterface ( (InetAddress) value );
                break;

            case SocketOptions.IP_MULTICAST_IF2:
                value = NetworkInterfaceBackend.fromStruct ( (NetworkInterfaceStruct) value );
                ( (MulticastSocket) socket).setNetworkInterface ( (NetworkInterface) value );
                break;

            case SocketOptions.IP_MULTICAST_LOOP:
                ( (MulticastSocket) socket).setLoopbackMode ( (Boolean) value );
                break;
 
            case SocketOptions.IP_TOS:
                socket.setTrafficClass ( (Integer) value );
                break;

            default:
                // For an unknown option id no socket setting is changed; only VMLog.__assert is
                // called.
                VMLog.__assert (false, "unknown type");
        }
    }

    public Object getOption (int optID) throws SocketException {

        switch (optID) {

            case SocketOptions.SO_TIMEOUT:
                // Reads the socket's own SO_TIMEOUT, not the value that setOption handed to
                // socketUtils.
                return new Integer ( socket.getSoTimeout() );

            case SocketOptions.SO_BINDADDR:
                return InetAddressBackend.toStruct ( socket.getLocalAddress() );

            case SocketOptions.SO_SNDBUF:
                return new Integer ( socket.getSendBufferSize() );

            case SocketOptions.SO_RCVBUF:
                return new Integer ( socket.getReceiveBufferSize() );

            case SocketOptions.SO_REUSEADDR:
                return new Boolean ( socket.getReuseAddress() );

            case SocketOptions.SO_BROADCAST:
                return new Boolean ( socket.getBroadcast() );

            case SocketOptions.IP_MULTICAST_IF:
                return InetAddressBackend.toStruct ( ( (MulticastSocket) socket).getInterface() );

            case SocketOptions.IP_MULTICAST_IF2:
                return NetworkInterfaceBackend.toStruct ( ( (MulticastSocket) socket).getNetworkInterface() );

            case SocketOptions.IP_MULTICAST_LOOP:
                return new Boolean ( ( (MulticastSocket) socket).getLoopbackMode() );

            case SocketOptions.IP_TOS:
                return new Integer ( socket.getTrafficClass() );

            default:
                VMLog.__assert (false, "unknown type");
        }

        // Reached only from the default case, when __assert returns.
        return null;
    }

    public InetAddressStruct getConnectedAddress() {
        return InetAddressBackend.toStruct ( socket.getInetAddress() );
    }

    public int getConnectedPort() {
        return socket.getPort();
    }


    /**
     * Writes DatagramPacket's package-private fields directly; the parameter is named
     * receivePacket, but send uses the same methods for sendPacket.
     */
    @Inaccessible
    private static final class Accessor extends PrivilegedAccessor {

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setBuf (DatagramPacket receivePacket, byte[] buffer) {
            receivePacket.buf = buffer;
        }

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setLength (DatagramPacket receivePacket, int length) {
            receivePacket.length = length;
        }

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setBufLength (DatagramPacket receivePacket, int bufferLength) {
            receivePacket.bufLength = bufferLength;
        }

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setAddress (DatagramPacket receivePacket, InetAddress fromStruct) {
            receivePacket.address = fromStruct;
        }

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setPort (DatagramPacket receivePacket, int port) {
            receivePacket.port = port;
        }

        @SuppressWarnings( value = "io_get_and_set" )
        private static void setOffset (DatagramPacket receivePacket, int offset) {
            receivePacket.offset = offset;
        }
    }

}
