/*
 * Implements a SocketChannel by forwarding each operation to an attached SocketChannelBackend, and
 * most operations first check a local closed flag. A java.net.Socket view is built on demand by
 * socket(): a ChannelSocket wraps a SocketImplFrontend tied to the backend's SocketBackend. Once
 * that view exists, connect, finishConnect and the subclass's bind copy state into it, either by
 * setting the Socket's package-private flags through PrivilegedAccessor or by asking the impl to
 * refresh its local and remote info. Instances come from newInstance, which calls a constructor
 * picked when the class is initialized: the Java 7+ subclass on a Java 7 or later JRE.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.SocketBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@KeepClass
public abstract class SocketChannelImplJava4Plus extends SocketChannel {

    /**
     * The host channel that every I/O and state query is forwarded to; it is set once in the
     * constructor, and the subclass reads it directly.
     */
    @Inaccessible
    protected SocketChannelBackend attachedBackend;

    /**
     * Tell whether or not this channel is connected.
     */
    @Inaccessible
    private boolean connected;

    /**
     * Guest socket (a socket created on demand).
     */
    @Inaccessible
    protected Socket socket;

    /**
     * Guest socketImpl (a socket-impl created on demand).
     */
    @Inaccessible
    protected SocketImplFrontend socketImpl;

    /**
     * Tracks whether we are closed.
     */
    @Inaccessible
    protected boolean closed;

    /**
     * Class names come from ProGuardNames with dots turned into slashes, so the string reads as a
     * method reference whose descriptor takes (SocketChannelBackend, SelectorProviderImpl,
     * boolean), the same order as the protected constructor.
     */
    private static final ConstructorAccess<SocketChannel> CONSTRUCTOR = new ConstructorAccess<SocketChannel>(
        BuiltInSelfTest.IO, (BootInfo.getJRE().isJava7Plus() ? ProGuardNames.valvirel_handle_nio_channels_SocketChannelImplJava7Plus :
             ProGuardNames.valvirel_handle_nio_channels_SocketChannelImplJava4Plus).replace('.', '/') + ".<init>(L" +
             ProGuardNames.valvirel_host_nio_channels_SocketChannelBackend.replace('.', '/') +
             ";Lsun/nio/ch/SelectorProviderImpl;Z)V");

    /**
     * Starts at -1 and is overwritten in the constructor with backend.getRealFdVal(); the subclass
     * declares a field of the same name and copies this value into it.
     */
    @KeepClassMember
    public int fdVal = -1;

    public static SocketChannel newInstance(
            SocketChannelBackend backend, SelectorProviderImpl provider, boolean connected) {
        // The argument order must match the constructor descriptor in CONSTRUCTOR; connected is
        // boxed into the Object array.
        return CONSTRUCTOR.newInstance(new Object[] { backend, provider, connected });
    }

    @Inaccessible
    protected SocketChannelImplJava4Plus(
        SocketChannelBackend backend,
        SelectorProviderImpl provider,
        boolean connected)
    {
        super(provider);
        // The backend is attached before fdVal is read, because the next lines use it.
        setAttachedBackend(backend);
        this.connected = connected;
        fdVal = backend.getRealFdVal();
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public synchronized Socket socket() {
        if (socket != null) {
            return socket;
        }
        SocketBackend backend = attachedBackend.socket();

        // The frontend is marked as a stream, NIO-owned impl backed by the channel's
        // SocketBackend, before the Socket wraps it.
        socketImpl = new SocketImplFrontend();
        socketImpl.setAttachedBackend(backend);
        socketImpl.setStream(true);

        socketImpl.setNioSocket(true);

        try {
            socket = new ChannelSocket(this.socketImpl, this);
        } catch (SocketException e) {
            VMLog.__assert(false, "shouldn't happen");
        }

        // isBound() asks the backend for a local address; if there is one, the Socket is marked
        // bound and the impl is told to refresh its cached local and remote info.
        if (isBound()) {
            PrivilegedAccessor.setBound(socket, true);
            this.socketImpl.setRefreshLocalInfo(true);
            this.socketImpl.setRefreshRemoteInfo(true);
        }

        // A channel created already connected gets a Socket marked created, bound and connected,
        // with the impl reopened.
        if (this.connected) {
            PrivilegedAccessor.setCreated(socket, true);
            PrivilegedAccessor.setBound(socket, true);
            PrivilegedAccessor.setConnected(socket, true);
            this.socketImpl.setClosed(false);
        }
        return socket;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public boolean isConnected() {
        // Answers from the backend, not from the local connected flag.
        return attachedBackend.isConnected();
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public boolean isConnectionPending() {
        return attachedBackend.isConnectionPending();
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public boolean connect(SocketAddress sa) throws IOException {
        // The closed check comes before the connected check, so a closed channel reports
        // ClosedChannelException even if it was connected.
        if (closed) {
            throw new ClosedChannelException();
        }
        if (connected) {
            throw new AlreadyConnectedException();
        }

        // checkAddress throws on null, non-InetSocketAddress, unresolved or non-IPv4/IPv6 input
        // before any security check or backend call.
        InetSocketAddress inetSocketAddress = checkAddress(sa);

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkConnect(inetSocketAddress.getAddress().getHostAddress(), inetSocketAddress.getPort());
        }

        // The backend's result is passed through unchanged, yet connected is set whatever it
        // returns, so a second connect after a pending one throws AlreadyConnectedException.
        boolean ret = attachedBackend.connect(
            InetAddressHandle.toStruct(inetSocketAddress.getAddress()),
            inetSocketAddress.getPort());
        connected = true;

        // Socket's own flags were only set when socket() ran, so an existing view gets the new
        // local and remote addresses and ports from the socket backend and is marked bound,
        // created and connected.
        if (this.socket != null) {
            socketImpl.setBound(isBound());

            socketImpl.setLocalAddress(InetAddressHandle.fromStruct(
                socketImpl.getAttachedBackend().getLocalAddress()));
            socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());

            socketImpl.setRemoteAddress(InetAddressHandle.fromStruct(
                socketImpl.getAttachedBackend().getInetAddress()));
            socketImpl.setRemotePort(socketImpl.getAttachedBackend().getPort());

            PrivilegedAccessor.setBound(socket, true);
            PrivilegedAccessor.setCreated(socket, true);
            PrivilegedAccessor.setConnected(socket, true);
        }
        return ret;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public boolean finishConnect() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        // On success the impl is told to refresh rather than being given addresses, so it re-reads
        // them from its backend when next asked.
        if (attachedBackend.finishConnect()) {
            if (socketImpl != null) {
                socketImpl.setRefreshLocalInfo(true);
                socketImpl.setRefreshRemoteInfo(true);
            }
            return true;
        }
        return false;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        // The host-side buffer backing dst is read from its ByteBufferHooks proxy and handed to
        // the backend, which returns the byte count.
        return attachedBackend.read(PrivilegedAccessor.getByteBackend(dst));
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public long read (ByteBuffer[] dsts, int offset, int length) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        // Writing the test as offset > dsts.length - length avoids overflowing offset + length;
        // for example length 4, offset 3, count 2 gives 3 > 2 and throws.
        if ((offset < 0) || (length < 0) || (offset > dsts.length - length)) {
            throw new IndexOutOfBoundsException();
        }
        // makeHostBuffer covers only the requested slice, so the backend is called with offset 0
        // and the same length.
        Object hostBuffers[] = BufferHooks.makeHostBuffer(dsts, offset, length);
        return attachedBackend.read(hostBuffers, 0, length);
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public int write(ByteBuffer src) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        return attachedBackend.write(PrivilegedAccessor.getByteBackend(src));
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        // Same overflow-free bounds test as the scattering read: offset and length must both be
        // non-negative and offset + length must not exceed srcs.length.
        if ((offset < 0) || (length < 0) || (offset > srcs.length - length)) {
            throw new IndexOutOfBoundsException();
        }
        Object hostBuffers[] = BufferHooks.makeHostBuffer(srcs, offset, length);
        return attachedBackend.write(hostBuffers, 0, length);
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public void implCloseSelectableChannel() throws IOException {
        // A repeated close returns at once. The flag is set before the backend is closed, and the
        // socket view, if one was made, is closed last.
        if (closed) {
            return;
        }

        closed = true;
        attachedBackend.close();

        if (socket != null) {
            socket.close();
        }
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public void implConfigureBlocking(boolean block) throws IOException {
        // There is no closed check here; the blocking mode is passed straight to the backend.
        attachedBackend.configureBlocking(block);
    }

    /**
     * A Socket whose impl is the channel's frontend and whose getChannel() returns the owning
     * channel.
     */
    @Inaccessible
    public final static class ChannelSocket extends Socket {
        SocketChannelImplJava4Plus channel;

        ChannelSocket(SocketImpl si, SocketChannelImplJava4Plus channel) throws SocketException {
            // The null-impl super constructor is used, and the impl field is then filled in
            // directly along with the impl's back-reference to this socket.
            super((SocketImpl) null);

            PrivilegedAccessor.setImpl(this, si);
            PrivilegedAccessor.setOldImpl(this, false);
            PrivilegedAccessor.setSocket(si, this);

            this.channel = channel;
        }

        @Override
        public SocketChannel getChannel() {
            return channel;
        }
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public String toString() {
        // Builds the socket view as a side effect so that socketImpl is available below.
        socket(); // ensure socket initialized
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSuperclass().getName()).append('[');
        // isOpen() comes from the inherited channel state, not from the closed field.
        if (!isOpen()) {
            sb.append("closed");
        } else {
            if (connected) {
                sb.append("connected");
            }
            if (socketImpl != null) {
                if (socketImpl.getLocalAddress() != null) {
                    sb.append(" local=");
                    sb.append(socketImpl.getLocalAddress().toString());
                    sb.append(":");
                    sb.append(socketImpl.getLocalPort());
                }
                if (socketImpl.getRemoteAddress() != null) {
                    sb.append(" remote=");
                    sb.append(socketImpl.getRemoteAddress().toString());
                    sb.append(":");
                    sb.append(socketImpl.getRemotePort());
                }
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Writes the package-private created, bound, connected, impl and oldImpl fields of Socket,
     * sets a SocketImpl's socket, and reads __byte_backend from a buffer proxy.
     */
    @Inaccessible
    protected static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static void setCreated(Socket socket, boolean created) {
            socket.created = created;
        }

        static void setBound(Socket socket, boolean bound) {
            socket.bound = bound;
        }

        private static void setConnected(Socket socket, boolean connected) {
            socket.connected = connected;
        }

        private static ByteBufferBackend getByteBackend(ByteBuffer dst) {
            return ByteBufferHooks.getProxy(dst).__byte_backend;
        }

        private static void setImpl(ChannelSocket channelSocket, SocketImpl si) {
            channelSocket.impl = si;
        }

        private static void setOldImpl(ChannelSocket channelSocket, boolean oldImpl) {
            channelSocket.oldImpl = oldImpl;
        }

        private static void setSocket(SocketImpl si, ChannelSocket channelSocket) {
            si.setSocket(channelSocket);
        }
    }

    @KeepClassMember
    @Inaccessible
    public SocketChannelBackend getAttachedBackend() {
        return attachedBackend;
    }

    @KeepClassMember
    @Inaccessible
    public void setAttachedBackend(SocketChannelBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    @Inaccessible
    protected static InetSocketAddress checkAddress(SocketAddress local) {
        // Each check throws the standard NIO exception for its case. The parameter is named local,
        // but connect passes the remote address here.
        if (local == null) {
            throw new NullPointerException();
        }
        if (!(local instanceof InetSocketAddress)) {
            throw new UnsupportedAddressTypeException();
        }
        InetSocketAddress isa = (InetSocketAddress) local;
        if (isa.isUnresolved()) {
            throw new UnresolvedAddressException();
        }
        InetAddress addr = isa.getAddress();
        // Only Inet4Address and Inet6Address are accepted; any other InetAddress subclass throws
        // IllegalArgumentException.
        if (!(addr instanceof Inet4Address || addr instanceof Inet6Address)) {
            throw new IllegalArgumentException("Invalid address type");
        }
        return isa;
    }

    @Inaccessible
    protected boolean isBound() {
        // A non-null local address means bound; any exception, including ClosedChannelException on
        // a closed channel, counts as not bound.
        try {
            return getLocalAddress() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public SocketAddress getLocalAddress() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        InetAddress ia = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
        // When the backend's address struct converts to null, the result is null, which isBound()
        // and bind() read as unbound.
        return ia == null ? null : new InetSocketAddress(ia, attachedBackend.getLocalPort());
    }
}
