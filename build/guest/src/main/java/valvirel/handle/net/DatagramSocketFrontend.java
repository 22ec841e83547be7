/*
 * A `DatagramSocketImpl` that forwards socket operations to a `DatagramSocketBackend`, converting
 * `InetAddress` and `NetworkInterface` values to and from struct forms through `InetAddressHandle`
 * and `NetworkInterfaceHandle`. `create` attaches a backend unless the socket is marked as NIO.
 * Options set before a backend exists are queued and applied in `bind`. `bind` also allocates the
 * reusable send and receive structs, so it must run before `send`, `receive` or `peekData`. A
 * packet's fields are copied into a struct, passed to the backend, and the results are written
 * back into `DatagramPacket`'s package-private fields through the nested accessor. A packet read
 * by `peekData` is held until the next `receive` consumes it.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;

import valvirel.core.config.VMLog;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.DatagramPacketStruct;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.NetworkInterfaceStruct;

/**
 * Frontend for handling DatagramSockets.
 */
@Inaccessible
public class DatagramSocketFrontend extends DatagramSocketImpl {

    private DatagramSocket thisSocket;

    /**
     * Null until `create` (or `setAttachedBackend`) runs. `isClosed`, `close`, `setOption` and
     * `getOption` test for null; the other operations dereference it directly.
     */
    @Inaccessible
    private DatagramSocketBackend attachedBackend;

    /**
     * A packet already read by `peekData` but not yet consumed by `receive`; null means none is
     * pending. It is only touched while holding the `receiveStruct` monitor.
     */
    DatagramPacketStruct peekStruct;
    /**
     * Reused for every backend receive. It is also the lock that `receive` and `peekData` share,
     * so a peek and a receive never interleave on `peekStruct`.
     */
    private DatagramPacketStruct receiveStruct;
    /**
     * Reused for every send; locking it makes concurrent senders take turns with the one shared
     * struct.
     */
    private DatagramPacketStruct sendStruct;

    /**
     * Fallback values for `getOption` when neither the backend nor the queue has a value. The
     * table is also used as a class-wide lock in `setOption`.
     */
    private static Hashtable<Integer, Object> defaultOptions;

    static {
        defaultOptions = new Hashtable<Integer, Object>();
        defaultOptions.put(Integer.valueOf(SO_TIMEOUT), new Integer(0));
        // 128 * 1024 = 131072 bytes, for both the send and receive buffer defaults.
        defaultOptions.put(Integer.valueOf(SO_SNDBUF), new Integer(128 * 1024));
        defaultOptions.put(Integer.valueOf(SO_RCVBUF), new Integer(128 * 1024));
        defaultOptions.put(Integer.valueOf(SO_REUSEADDR), Boolean.FALSE);
        defaultOptions.put(Integer.valueOf(SO_BROADCAST), Boolean.TRUE);
        defaultOptions.put(Integer.valueOf(IP_TOS), new Integer(0));
    }

    /**
     * Options set while no backend is attached. `bind` applies them and then sets this back to
     * null.
     */
    private Hashtable<Integer, Object> waitingOptions;

    /**
     * `create` reads this flag, so `setMulticast` only has effect if it is called before `create`.
     */
    boolean multicast;
    /**
     * When true, `create` attaches nothing and the backend has to be supplied through
     * `setAttachedBackend`.
     */
    private boolean nioSocket;
    /**
     * `volatile` so that the write in the synchronized `close` is seen by the unsynchronized
     * checks in other threads.
     */
    volatile boolean closed;
    
    /**
     * Cached after bind, connect and disconnect, so getLocalPort and getOption(SO_BINDADDR) do not query
     * the backend.
     */
    private InetAddress localAddress;
    private int localPort;

    public void setDatagramSocket(DatagramSocket ds) {
        thisSocket = ds;
    }

    public DatagramSocket getDatagramSocket() {
        return thisSocket;
    }

    /**
     * Sets whether the backend is created as a multicast socket.
     */
    public void setMulticast(boolean mcast) {
        multicast = mcast;
    }

    @Override
    public void create() throws SocketException {
        // For an NIO socket the backend is supplied externally, so no backend is attached here.
        if (!nioSocket) {
            attachedBackend = DatagramSocketBackend.attachToPrime(this, multicast);
        }
    }

    /**
     * Returns true if this socket is closed, false if not.
     */
    public boolean isClosed() {
        // This asks the backend rather than the `closed` flag, so with no backend it reports false
        // even after `close`.
        return attachedBackend != null ? attachedBackend.isClosed() : false;
    }

    @Override
    public void bind(int lport, InetAddress laddr) throws SocketException {
        // Queued options are applied before the backend binds, so the bind happens with them in
        // effect.
        if (waitingOptions != null) {
            // apply the options to the attached backend
            Iterator<Integer> keys = waitingOptions.keySet().iterator();
            while (keys.hasNext()) {
                Integer key = keys.next();
                Object value = waitingOptions.get(key);
                // On Java 6 and older, `IP_TOS` goes through `setTrafficClassOption`, which
                // swallows "Invalid argument" failures; every other option goes straight to the
                // backend.
                if (BootInfo.getJRE().isJava6Minus() && key.intValue() == IP_TOS) {
                    // on Java 6 and older, "Invalid argument" failures for the traffic class are tolerated
                    setTrafficClassOption(value);
                } else {
                    attachedBackend.setOption(key.intValue(), value);
                }
            }
            // After this, `getOption` falls back to `defaultOptions` rather than the queue.
            waitingOptions = null;
        }
        attachedBackend.bind(InetAddressHandle.toStruct(laddr), lport);
        // `send`, `receive` and `peekData` synchronize on these structs, so calling them before
        // `bind` fails with a `NullPointerException`.
        receiveStruct = new DatagramPacketStruct();
        sendStruct = new DatagramPacketStruct();

        // The values are read back from the backend rather than taken from the arguments, so the
        // cache holds what the backend reports, for example the port it chose when `lport` is 0.
        localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
        localPort = attachedBackend.getLocalPort();
    }

    /**
     * A `SocketException` whose message contains "Invalid argument" is dropped and the option is
     * left as the backend had it; any other `SocketException` is rethrown.
     */
    private void setTrafficClassOption(final Object trafficClass) throws SocketException {
        try {
            attachedBackend.setOption(IP_TOS, trafficClass);
        } catch (SocketException se) {
            if (!se.getMessage().contains("Invalid argument")) {
                throw se;
            }
        }
    }

    @Override
    public void send(DatagramPacket p) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        synchronized (sendStruct) {
            DatagramPacketStruct struct = sendStruct;
            struct.setBuffer(p.getData());
            struct.setOffset(p.getOffset());
            struct.setLength(p.getLength());
            // `bufLength` is package-private in `DatagramPacket`, so it is read through the
            // accessor.
            struct.setBufferLength(PrivilegedAccessor.getBufLength(p));
            struct.setAddress(
                    InetAddressHandle.toStruct(p.getAddress()));
            struct.setPort(p.getPort());
            try {
                attachedBackend.send(struct);
            } catch (IllegalArgumentException iae) {
                // An `IllegalArgumentException` raised with a null destination address is turned
                // into a `NullPointerException`; with a non-null address it is rethrown unchanged.
                if (struct.getAddress() == null) {
                    throw new NullPointerException("null buffer || null address");
                }
                throw iae;
            }

            // update the DatagramPacket object with data that was sent/received
            PrivilegedAccessor.setAddress(p, InetAddressHandle.fromStruct(struct.getAddress()));
            PrivilegedAccessor.setPort(p, struct.getPort());
        }
    }

    @Override
    public void connect(InetAddress address, int port) throws SocketException {
        attachedBackend.connect(InetAddressHandle.toStruct(address), port);

        // Connecting can change the local address the backend reports, so the cache is refreshed
        // here.
        this.localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
        this.localPort = attachedBackend.getLocalPort();
    }

    @Override
    public void disconnect() {
        attachedBackend.disconnect();

        // The cache is refreshed again because disconnecting can also change the local address the
        // backend reports.
        this.localAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
        this.localPort = attachedBackend.getLocalPort();
    }

    @Override
    public int peek(InetAddress address) throws IOException {
        // The address-only `peek` is not supported; after the assertion it returns 0.
        VMLog.__assert(false, "should not be called");
        return 0;
    }

    @Override
    public int peekData(DatagramPacket p) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        synchronized (receiveStruct) {
            // If an earlier peek left a packet pending, it is returned again without another
            // backend read.
            DatagramPacketStruct struct = peekStruct;
            if (struct == null) {
                struct = receiveStruct;
                struct.setBuffer(p.getData());
                struct.setOffset(p.getOffset());
                struct.setLength(p.getLength());
                struct.setBufferLength(PrivilegedAccessor.getBufLength(p));
                struct.setAddress(
                        InetAddressHandle.toStruct(p.getAddress()));
                struct.setPort(p.getPort());
                // The backend may return a different struct from the one it was given, so the
                // returned struct is the one kept and copied out.
                struct = attachedBackend.receive(struct);
                if (struct == null) {
                    VMLog.__assert(false, "what do we do here?");
                }
                // Saving the struct means the next `peekData` or `receive` returns this same
                // datagram.
                peekStruct = struct;
            }

            // update the DatagramPacket object with data that was sent/received
            PrivilegedAccessor.setBuf(p, struct.getBuffer());
            PrivilegedAccessor.setOffset(p, struct.getOffset());
            PrivilegedAccessor.setLength(p, struct.getLength());
            PrivilegedAccessor.setBufLength(p, struct.getBufferLength());
            PrivilegedAccessor.setAddress(p, InetAddressHandle.fromStruct(struct.getAddress()));
            PrivilegedAccessor.setPort(p, struct.getPort());
        }
        // The return value is the sender's port that was just copied into `p`.
        return p.getPort();
    }

    @Override
    public void receive(DatagramPacket p) throws IOException {
        if (closed) {
            // Unlike `send` and `peekData`, a closed socket here raises a `SocketException`.
            throw new SocketException("Socket closed");
        }
        synchronized (receiveStruct) {
            // A pending peeked packet is consumed instead of reading a new one from the backend.
            DatagramPacketStruct struct = peekStruct;
            if (struct == null) {
                struct = receiveStruct;
                struct.setBuffer(p.getData());
                struct.setOffset(p.getOffset());
                struct.setLength(p.getLength());
                struct.setBufferLength(PrivilegedAccessor.getBufLength(p));
                struct.setAddress(
                        InetAddressHandle.toStruct(p.getAddress()));
                struct.setPort(p.getPort());
                struct = attachedBackend.receive(struct);
                if (struct == null) {
                    VMLog.__assert(false, "what do we do here?");
                }
            }

            // update the DatagramPacket object with data that was sent/received
            PrivilegedAccessor.setBuf(p, struct.getBuffer());
            PrivilegedAccessor.setOffset(p, struct.getOffset());
            PrivilegedAccessor.setLength(p, struct.getLength());
            PrivilegedAccessor.setBufLength(p, struct.getBufferLength());
            PrivilegedAccessor.setAddress(p, InetAddressHandle.fromStruct(struct.getAddress()));
            PrivilegedAccessor.setPort(p, struct.getPort());

            // Clearing the pending packet inside the lock makes the next `receive` or `peekData`
            // read a new datagram from the backend.
            peekStruct = null;
        }
    }

    /**
     * This method and the TTL, join and leave methods below check `closed` without a lock and then
     * pass their argument to the backend, converting addresses to structs.
     */
    @Override
    public void setTTL(byte ttl) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        attachedBackend.setTTL(ttl);
    }

    @Override
    public byte getTTL() throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        return attachedBackend.getTTL();
    }

    @Override
    public void setTimeToLive(int ttl) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        attachedBackend.setTimeToLive(ttl);
    }

    @Override
    public int getTimeToLive() throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        return attachedBackend.getTimeToLive();
    }

    @Override
    public void join(InetAddress inetaddr) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        attachedBackend.join(InetAddressHandle.toStruct(inetaddr));
    }

    @Override
    public void leave(InetAddress inetaddr) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        attachedBackend.leave(InetAddressHandle.toStruct(inetaddr));
    }

    @Override
    public void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        // Only an `InetSocketAddress` is handled. Its address and port are passed to the backend
        // separately, together with the interface struct.
        if (!(mcastaddr instanceof InetSocketAddress)) {
            VMLog.__assert(false, "not implemented yet");
        }
        attachedBackend.joinGroup(
                InetAddressHandle.toStruct(((InetSocketAddress) mcastaddr).getAddress()),
                ((InetSocketAddress) mcastaddr).getPort(),
                NetworkInterfaceHandle.toStruct(netIf));
    }

    @Override
    public void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
        if (closed) {
            throw new IOException("Socket closed");
        }
        if (!(mcastaddr instanceof InetSocketAddress)) {
            VMLog.__assert(false, "not implemented yet");
        }
        attachedBackend.leaveGroup(
                InetAddressHandle.toStruct(((InetSocketAddress) mcastaddr).getAddress()),
                ((InetSocketAddress) mcastaddr).getPort(),
                NetworkInterfaceHandle.toStruct(netIf));
    }

    @Override
    public synchronized void close() {
        // The flag is set before the backend is closed, so concurrent callers already see the
        // socket as closed while the backend shuts down. A missing backend is allowed.
        closed = true;
        if (attachedBackend != null) {
            attachedBackend.close();
        }
    }

    @Override
    public int getLocalPort() {
        if (closed) {
            // Once closed, the port is reported as 0 rather than the cached value.
            return 0;
        }
        return localPort;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        // Unsupported; after the assertion it returns null.
        VMLog.__assert(false, "should not be called");
        return null;
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException {
        if (closed) {
            throw new SocketException("Socket closed");
        }
        // convert values into the form the backend expects
        switch (optID) {
            case SO_REUSEADDR:
                // an Integer flag (-1 or 0) becomes a Boolean
                if (value instanceof Integer) {
                    // For example, an `Integer` of -1 becomes `Boolean.TRUE` and 0 becomes
                    // `Boolean.FALSE`. Any other value trips the assertion and would map to false.
                    int integ = ((Integer) value).intValue();
                    if (integ != -1 && integ != 0) {
                        VMLog.__assert(false, "shouldn't happen, integ=" + integ);
                    }
                    value = new Boolean(integ == -1);
                }
                break;
            // SO_BINDADDR and IP_MULTICAST_IF carry an InetAddress and IP_MULTICAST_IF2 a
            // NetworkInterface. These are converted to structs here, and getOption converts them back.
            case SO_BINDADDR:
                value = InetAddressHandle.toStruct((InetAddress) value);
                break;
            case IP_MULTICAST_IF:
                value = InetAddressHandle.toStruct((InetAddress) value);
                break;
            case IP_MULTICAST_IF2:
                value = NetworkInterfaceHandle.toStruct((NetworkInterface) value);
                break;
            default:
                break;
        }

        // With no backend attached, the converted value is queued so that `bind` can apply it
        // later.
        if (attachedBackend == null) {
            if (waitingOptions == null) {
                // A double-checked lazy creation under the class-wide `defaultOptions` lock, so
                // that two threads setting options before `create` install only one table.
                synchronized (DatagramSocketFrontend.defaultOptions) {
                    if (waitingOptions == null) {
                        waitingOptions = new Hashtable<Integer, Object>();
                    }
                }
            }
            // Setting the same option twice keeps only the later value.
            waitingOptions.put(Integer.valueOf(optID), value);
        } else {
            if (BootInfo.getJRE().isJava6Minus() && optID == IP_TOS) {
                // on Java 6 and older, "Invalid argument" failures for the traffic class are tolerated
                setTrafficClassOption(value);
            } else {
                attachedBackend.setOption(optID, value);
            }
        }
    }

    @Override
    public Object getOption(int optID) throws SocketException {
        if (closed) {
            throw new SocketException("Socket closed");
        }
        if (optID == SO_BINDADDR) {
            // `SO_BINDADDR` is answered from the cache filled by `bind`, `connect` and
            // `disconnect`; the backend is never asked.
            return localAddress;
        }

        // The lookup order is the backend's value, then the queue, then the defaults. If a queue
        // exists it replaces the defaults entirely. For example, after `setOption(SO_RCVBUF, ...)`
        // before `create`, `getOption(SO_TIMEOUT)` returns null rather than 0.
        Object value = null;
        if (attachedBackend != null) {
            if (BootInfo.getJRE().isJava6Minus() && optID == IP_TOS) {
                // on Java 6 and older, "Invalid argument" failures for the traffic class are tolerated
                try {
                    value = attachedBackend.getOption(optID);
                } catch (SocketException se) {
                    if (!se.getMessage().contains("Invalid argument")) {
                        throw se;
                    }
                }
            } else {
                value = attachedBackend.getOption(optID);
            }
        }
        if (value == null) {
            if (waitingOptions != null) {
                value = waitingOptions.get(Integer.valueOf(optID));
            } else {
                value = defaultOptions.get(Integer.valueOf(optID));
            }
        }

        // An option found nowhere is returned as null without any conversion.
        if (value == null) {
            return value;
        }

        // Queued values for SO_BINDADDR, IP_MULTICAST_IF and IP_MULTICAST_IF2 were converted to
        // structs in setOption, so they are converted back the same way as backend values.
        switch (optID) {
            case SO_BINDADDR:
            case IP_MULTICAST_IF:
                value = InetAddressHandle.fromStruct(
                        (InetAddressStruct) value);
                break;
            case IP_MULTICAST_IF2:
                value = NetworkInterfaceHandle.fromStruct(
                        (NetworkInterfaceStruct) value);
                break;
            default:
                break;
        }

        return value;
    }

    public DatagramSocketBackend getAttachedBackend() {
        return attachedBackend;
    }

    /**
     * When `nioSocket` is true, `create` attaches nothing, so the backend has to come from this
     * setter.
     */
    public void setAttachedBackend(DatagramSocketBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    public boolean isNioSocket() {
        return nioSocket;
    }

    public void setNioSocket(boolean nioSocket) {
        this.nioSocket = nioSocket;
    }

    public DatagramPacketStruct getReceiveStruct() {
        return receiveStruct;
    }

    /**
     * Replacing the struct also replaces the monitor that `receive` and `peekData` lock on.
     */
    public void setReceiveStruct(DatagramPacketStruct receiveStruct) {
        this.receiveStruct = receiveStruct;
    }

    public DatagramPacketStruct getSendStruct() {
        return sendStruct;
    }

    public void setSendStruct(DatagramPacketStruct sendStruct) {
        this.sendStruct = sendStruct;
    }

    /**
     * Unlike `getLocalPort`, this returns the cached address even after `close`.
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /**
     * Direct access to package-private fields of the bootstrap
     * DatagramPacket class.
     */
    @Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * These methods read and write `DatagramPacket`'s package-private fields directly,
         * bypassing public setters such as `setLength`. The values copied back from a struct
         * therefore get no bounds checks.
         */
        private static int getBufLength(DatagramPacket p) {
            return p.bufLength;
        }

        private static void setBufLength(DatagramPacket p, int bufLength) {
            p.bufLength = bufLength;
        }

        private static void setLength(DatagramPacket p, int length) {
            p.length = length;
        }

        private static void setOffset(DatagramPacket p, int offset) {
            p.offset = offset;
        }

        private static void setBuf(DatagramPacket p, final byte[] buf) {
            p.buf = buf;
        }

        private static void setAddress(DatagramPacket p, InetAddress address) {
            p.address = address;
        }

        private static void setPort(DatagramPacket p, int port) {
            p.port = port;
        }
    }
}
