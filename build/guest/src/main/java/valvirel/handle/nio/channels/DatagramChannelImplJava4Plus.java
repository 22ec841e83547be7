/*
 * Implements a DatagramChannel that forwards each operation to a DatagramChannelBackend and keeps
 * a lazily created DatagramSocket view in step with it. newInstance builds instances through a
 * constructor descriptor chosen by Java version, which yields either the Java 7+ subclass or this
 * class. Single-buffer reads, writes, sends and receives pass each ByteBuffer's byte backend,
 * while the array forms pass a host buffer array. connect, disconnect and socket() copy the bound
 * flag, connect state and addresses into the socket view's private fields through
 * PrivilegedAccessor. The closed, connected and bound flags are shared by these methods, and
 * checkClosed runs before each data operation and connect.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.net.DatagramSocketFrontend;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.DatagramPacketStruct;
import valvirel.host.net.DatagramSocketBackend;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.DatagramChannelBackend;

@Inaccessible
@KeepClass
public abstract class DatagramChannelImplJava4Plus extends DatagramChannel {

	private static final LogCategory LOG_CATEGORY = LogCategory.NIO;

	/**
	 * Set through setAttachedBackend. socket(), isConnected and every I/O and close path
	 * dereference it, so it must be set before use.
	 */
	protected DatagramChannelBackend attachedBackend;
	/**
	 * Stays null until the first socket() call and is then reused. connect, disconnect,
	 * checkClosed and close each test it for null before touching the view.
	 */
	protected DatagramSocket socket;
	protected DatagramSocketFrontend socketImpl;
    /**
     * Tracks connect and disconnect calls made here, whereas isConnected asks the backend instead.
     */
    private boolean connected;
    private boolean closed;
    /**
     * Set after a send, a receive, or a connect on Java 7+. socket() reads it to decide whether a
     * newly built view is marked bound.
     */
    protected boolean bound;
    
    /**
     * Resolved once at class load. When the running JRE is Java 7 or later it targets the Java 7+
     * subclass's SelectorProvider constructor, otherwise this class's. The string is a JVM method
     * descriptor.
     */
    private static final ConstructorAccess<DatagramChannel> CONSTRUCTOR = new ConstructorAccess<DatagramChannel>(
			BuiltInSelfTest.IO,
			BootInfo.getJRE().isJava7Plus() ?
					ProGuardNames.valvirel_handle_nio_channels_DatagramChannelImplJava7Plus.replace('.', '/') + ".<init>(Ljava/nio/channels/spi/SelectorProvider;)V" :
					ProGuardNames.valvirel_handle_nio_channels_DatagramChannelImplJava4Plus.replace('.', '/') + ".<init>(Ljava/nio/channels/spi/SelectorProvider;)V"
	);

	public static DatagramChannel newInstance(final SelectorProvider prov) {
		return CONSTRUCTOR.newInstance(new Object[]{prov});
	}
	
    protected DatagramChannelImplJava4Plus (SelectorProvider provider) {
        super(provider);
    }

    /**
     * Throws ClosedChannelException if this channel is closed. It also throws if the socket view
     * was closed directly, and in that case closes the channel first so both agree. With no view,
     * or an open one, it returns normally. An error from that close is only asserted, so the
     * exception is still thrown.
     */
    protected void checkClosed() throws ClosedChannelException {
        if (!closed) {
            DatagramSocket s;
            if ((s = socket) == null)
                return;
            if (!s.isClosed())
                return;
            try {
                close();
            } catch (Throwable t) {
                VMLog.__assert(false, t);
            }
        }
        throw new ClosedChannelException();
    }
    
    @KeepClassMember
    public synchronized DatagramSocket socket() {
        if (socket != null)
            return socket;
        // create the backend
        DatagramSocketBackend backend = attachedBackend.socket();
        // create the frontend and attach the wrapper
        socketImpl = new DatagramSocketFrontend();
        // The frontend is marked as an NIO socket and given separate packet structs for receiving
        // and sending.
        socketImpl.setAttachedBackend(backend);
        socketImpl.setNioSocket(true);
        socketImpl.setReceiveStruct(new DatagramPacketStruct());
        socketImpl.setSendStruct(new DatagramPacketStruct());
        // create a new socket
        try {
            // ChannelSocket ties the view to this channel so its receive and send obey the
            // channel's blocking mode. A SocketException here is unexpected and becomes an
            // InternalError.
            socket = new ChannelSocket(socketImpl, this);
        } catch (SocketException e) {
            VMLog.__assert(false, e);
            throw new InternalError("DatagramChannelImpl error");
        }
        // The view may be built after the channel is already bound or connected, so its private
        // state is filled in from the flags and the backend. It is always marked created, marked
        // bound with the backend's local address and port if either flag is set, and given connect
        // state, address and port if connected.
        PrivilegedAccessor.setCreated(socket, true);
        if (bound || connected) {
            PrivilegedAccessor.setBound(socket, true);
            // update frontend fields
            socketImpl.setLocalAddress(InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getLocalAddress()));
            socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        }
        if (connected) {
        	PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStConnected());
        	PrivilegedAccessor.setConnectedAddress(socket, InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getConnectedAddress()));
        	PrivilegedAccessor.setConnectedPort(socket, socketImpl.getAttachedBackend().getConnectedPort());
        }
        return socket;
    }

    @KeepClassMember
    @Override
    public boolean isConnected() {
        return attachedBackend.isConnected();
    }

    @KeepClassMember
    public DatagramChannel connect (SocketAddress remote) throws IOException {
        checkClosed();

        // A null remote also fails this instanceof test, so null gets
        // UnsupportedAddressTypeException after the warning.
        if (!(remote instanceof InetSocketAddress)) {
        	VMLog.warn(DatagramChannelImplJava4Plus.LOG_CATEGORY, "not supported, remote=" + remote);
            throw new UnsupportedAddressTypeException();
        }

        final InetSocketAddress isa = (InetSocketAddress) remote;
        
        // Hostname, address and port are read from InetSocketAddress's raw fields through the
        // accessors below, not through its getters.
        InetSocketAddressStruct struct = null;
        if(isa != null) {
        	struct = new InetSocketAddressStruct();
        	struct.setHost(getHostname(isa));
        	struct.setAddress(InetAddressHandle.toStruct(getAddr(isa)));
        	struct.setPort(getPort(isa));
        }

        // The backend connects first; if it throws, connected, bound and the socket view are left
        // unchanged.
        attachedBackend.connect(struct);
        connected = true;
        // disconnect on Java 6 and below restores the socket's bound flag from this one and clears
        // its local address, so there only the socket view is marked.
        if (BootInfo.getJRE().isJava7Plus())
            bound = true;
        // An existing view is updated in place with the same state socket() would give a view
        // created after this point.
        if (socket != null) {
        	PrivilegedAccessor.setBound(socket, true);
        	PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStConnected());
        	PrivilegedAccessor.setConnectedAddress(socket, InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getConnectedAddress()));
        	PrivilegedAccessor.setConnectedPort(socket, socketImpl.getAttachedBackend().getConnectedPort());
        	socketImpl.setLocalAddress(InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getLocalAddress()));
        	socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        }

        return this;
    }

    @KeepClassMember
    @Override
    public DatagramChannel disconnect() throws IOException {
        // The backend disconnects first. The view is then reset to not connected, with a null
        // address and port -1.
        attachedBackend.disconnect();
        connected = false;
        if (socket != null) {
        	// On Java 6 and below the view's bound flag is restored from this channel's flag,
        	// which connect leaves unset there.
        	if(BootInfo.getJRE().isJava6Minus()) {
	            PrivilegedAccessor.setBound(socket, bound);
        	}
        	PrivilegedAccessor.setConnectState(socket, PrivilegedAccessor.getDatagramSocketStNotConnected());
        	PrivilegedAccessor.setConnectedAddress(socket, null);
        	PrivilegedAccessor.setConnectedPort(socket, -1);
        	// On Java 7+ the local address and port are re-read from the backend; on older JREs
        	// they are cleared to null and 0.
        	if(BootInfo.getJRE().isJava7Plus()) {
        		socketImpl.setLocalAddress(InetAddressHandle.fromStruct(socketImpl.getAttachedBackend().getLocalAddress()));
        		socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        	} else {
        		socketImpl.setLocalAddress(null);
        		socketImpl.setLocalPort(0);
        	}
        }
        return this;
    }
    
    @KeepClassMember
    public SocketAddress receive(ByteBuffer dst) throws IOException {
        checkClosed();

        // bound is set even when the backend returns null and no address is produced.
        InetSocketAddressStruct struct = attachedBackend.receive(PrivilegedAccessor.getByteBackend(dst));
        bound = true;
        if (struct == null)
            return null;

        return (SocketAddress) new InetSocketAddress(InetAddressHandle.fromStruct(struct.getAddress()), struct.getPort());
    }
    
    @KeepClassMember
    public int send(ByteBuffer src, SocketAddress target) throws IOException {
        checkClosed();

        // A non-Inet target only raises an assertion here. checkAddress then throws for it, and
        // also rejects null, unresolved and non-IPv4/IPv6 targets.
        if(!(target instanceof InetSocketAddress)) {
        	VMLog.__assert(false,"not supported");
        }
        final InetSocketAddress isa = checkAddress(target);
        InetAddress ia = isa.getAddress();
        if (ia == null)
            throw new IOException("Target address not resolved");
        
        InetSocketAddressStruct struct = null;
        if(isa != null) {
        	struct = new InetSocketAddressStruct();
        	struct.setHost(getHostname(isa));
        	struct.setAddress(InetAddressHandle.toStruct(getAddr(isa)));
        	struct.setPort(getPort(isa));
        }
        // Returns the backend's count, and bound is set only once the backend call returns.
        int result = attachedBackend.send(PrivilegedAccessor.getByteBackend(src), struct);
        bound = true;
        return result;
    }

    @KeepClassMember
    public int read(ByteBuffer dst) throws IOException {
        checkClosed();
        return attachedBackend.read(PrivilegedAccessor.getByteBackend(dst));
    }
    
    @KeepClassMember
    public long read(ByteBuffer[] dsts, int offset, int length)
    throws IOException {
        checkClosed();
        // Written as offset > length of array minus length so that offset + length cannot
        // overflow. With 4 buffers, offset 3 and length 2, the test is 3 > 2, so it throws.
        if ((offset < 0) || (length < 0) || (offset > dsts.length - length))
            throw new IndexOutOfBoundsException();

        // The selected slice becomes a host buffer array, which is then passed with offset 0 and
        // the same length.
        Object[] hostBuf = BufferHooks.makeHostBuffer(dsts, offset, length);
        return attachedBackend.read(hostBuf,0, length);
    }
    
    @KeepClassMember
    public int write(ByteBuffer src) throws IOException {
        checkClosed();
        return attachedBackend.write(PrivilegedAccessor.getByteBackend(src));
    }
    
    @KeepClassMember
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        checkClosed();
        // Same bounds rule as the array read.
        if ((offset < 0) || (length < 0) || (offset > srcs.length - length))
            throw new IndexOutOfBoundsException();

        Object[] hostBuf = BufferHooks.makeHostBuffer(srcs, offset, length);
        return attachedBackend.write(hostBuf, 0, length);
    }
    
    @KeepClassMember
    public void implCloseSelectableChannel() throws IOException {
        // closed is set before the backend and view are closed, so a repeated or nested call
        // returns at once. A failure closing the view is asserted, not thrown.
        if (closed)
            return;

        closed = true;
        attachedBackend.close();

        DatagramSocket s;
        if ((s = socket) != null) {
            try {
                s.close();
            } catch (Throwable t) {
                VMLog.__assert(false, t);
            }
        }
    }

    @KeepClassMember
    public void implConfigureBlocking(boolean block) throws IOException {
        // Only the backend's mode is changed here. ChannelSocket takes the mode from the channel's
        // isBlocking.
        attachedBackend.configureBlocking(block);
    }

    /**
     * A DatagramSocket view of the channel. Its receive and send throw
     * IllegalBlockingModeException while the channel is non-blocking. The mode test and the call
     * both run under the channel's blockingLock, so the mode cannot change between them.
     */
    public static final class ChannelSocket extends DatagramSocket {
        final DatagramChannelImplJava4Plus channel;

        ChannelSocket (DatagramSocketImpl si, DatagramChannelImplJava4Plus channel) throws SocketException {
            super(si);
            this.channel = channel;
        }

        public void receive(DatagramPacket p) throws IOException {
            synchronized(channel.blockingLock()) {
                if (! channel.isBlocking())
                    throw new IllegalBlockingModeException();
                super.receive(p);
            }
        }

        public void send(DatagramPacket p) throws IOException {
            synchronized(channel.blockingLock()) {
                if (! channel.isBlocking())
                    throw new IllegalBlockingModeException();
                super.send(p);
            }
        }
        
        public DatagramChannel getChannel() {
            return channel;
        }
    }
    
    /**
     * Throws NullPointerException for null, UnsupportedAddressTypeException for a non-Inet
     * address, UnresolvedAddressException for an unresolved one, and IllegalArgumentException for
     * an address that is neither IPv4 nor IPv6. Otherwise it returns the same object, cast.
     */
    protected static InetSocketAddress checkAddress(SocketAddress sa) {
        if (sa == null)
            throw new NullPointerException();
        if (!(sa instanceof InetSocketAddress))
            throw new UnsupportedAddressTypeException();
        InetSocketAddress isa = (InetSocketAddress)sa;
        if (isa.isUnresolved())
            throw new UnresolvedAddressException();
        
        InetAddress addr = isa.getAddress();
        if (!(addr instanceof Inet4Address || addr instanceof Inet6Address))
            throw new IllegalArgumentException("Invalid address type");
        return isa;
    }

    /**
     * If InetSocketAddress has a holder field, hostname, addr and port are read from that holder
     * object; otherwise they are read from InetSocketAddress itself. HOLDER_CLASS_NAME selects
     * which class the three field accessors bind to.
     */
    private static final FieldAccess INET_SOCKET_ADDRESS_HOLDER_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "java/net/InetSocketAddress.holder");
    private static final String HOLDER_CLASS_NAME = INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported() ? "java/net/InetSocketAddress$InetSocketAddressHolder" : "java/net/InetSocketAddress";
    private static final FieldAccess<String> INET_SOCKET_ADDRESS_HOST_NAME_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".hostname");
    private static final FieldAccess<InetAddress> INET_SOCKET_ADDRESS_ADDR_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".addr");
    private static final FieldAccess INET_SOCKET_ADDRESS_PORT_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, HOLDER_CLASS_NAME + ".port");

    /**
     * Returns the stored hostname field as is, which can be null, without calling a getter.
     */
    private static String getHostname(final InetSocketAddress isa) {
        return INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported() ?
                INET_SOCKET_ADDRESS_HOST_NAME_FIELD.getString(INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(isa)) :
                INET_SOCKET_ADDRESS_HOST_NAME_FIELD.getString(isa);
    }

    private static InetAddress getAddr(final InetSocketAddress isa) {
        return INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported() ?
                INET_SOCKET_ADDRESS_ADDR_FIELD.getObject(INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(isa)) :
                INET_SOCKET_ADDRESS_ADDR_FIELD.getObject(isa);
    }

    private static int getPort(final InetSocketAddress isa) {
        return INET_SOCKET_ADDRESS_HOLDER_FIELD.isSupported() ?
                INET_SOCKET_ADDRESS_PORT_FIELD.getInt(INET_SOCKET_ADDRESS_HOLDER_FIELD.getObject(isa)) :
                INET_SOCKET_ADDRESS_PORT_FIELD.getInt(isa);
    }
    
    public DatagramChannelBackend getAttachedBackend() {
        return attachedBackend;
    }

    public void setAttachedBackend(DatagramChannelBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }
    
    @Inaccessible
    protected static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
    	private static void setCreated(final DatagramSocket socket, final boolean created) {
    		socket.created = created;
    	}
    	
    	static void setBound(final DatagramSocket socket, final boolean bound) {
    		socket.bound = bound;
    	}
    	
        /**
         * The value written into connectState for the connected state; the next method gives the
         * value for not connected.
         */
        private static int getDatagramSocketStConnected() {
        	return 1;
        }
        
        private static int getDatagramSocketStNotConnected() {
        	return 0;
        }

    	private static void setConnectState(final DatagramSocket socket, final int connectState) {
    		socket.connectState = connectState;
    	}
    	
    	private static void setConnectedAddress(final DatagramSocket socket, final InetAddress connectedAddress) {
    		socket.connectedAddress = connectedAddress;
    	}
    	
    	private static void setConnectedPort(final DatagramSocket socket, final int connectedPort) {
    		socket.connectedPort = connectedPort;
    	}

    	/**
    	 * Reads the byte backend from the proxy that ByteBufferHooks returns for the buffer.
    	 */
    	private static ByteBufferBackend getByteBackend(final ByteBuffer dst) {
    		return ByteBufferHooks.getProxy(dst).__byte_backend;
    	}

    }

}
