/*
 * Implements a ServerSocketChannel whose work is done by a host ServerSocketChannelBackend.
 * newInstance reflectively invokes either the Java 7+ subclass constructor or this class's
 * constructor, depending on the running JRE. accept wraps each accepted host socket in a
 * SocketChannelImplJava4Plus and, on Java 7+, applies the security manager's accept check. bind
 * validates the address, checks listen permission and passes the address to the host as a struct.
 * socket() lazily builds one adapter ServerSocket per channel, and the closed flag makes close
 * idempotent and blocks bind and getLocalAddress.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ChannelServerSocketJava4Plus;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.StandardSocketOptionEnumMarshalling;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
@KeepClass
public abstract class ServerSocketChannelImplJava4Plus extends ServerSocketChannel {

    /**
     * Protected so the Java 7+ subclass can route SocketOption calls to the host.
     */
    protected ServerSocketChannelBackend attachedBackend;
    private ServerSocket socket;
    private boolean closed;

    /**
     * Built from a JRE-dependent constructor descriptor; typed as IllegalStateException, the
     * superclass of AlreadyBoundException.
     */
    private static final ConstructorAccess<IllegalStateException>
            ALREADY_BOUND_EXCEPTION = new ConstructorAccess<>(BuiltInSelfTest.IO,
            BootInfo.getJRE().isJava7Plus() ? "java/nio/channels/AlreadyBoundException.<init>()V" :
                    "sun/nio/ch/AlreadyBoundException.<init>()V");

    /**
     * The descriptor is assembled by turning dotted class names into slash form, for example
     * a.b.Backend becomes a/b/Backend. That yields
     * "<class>.<init>(L<backend>;Ljava/nio/channels/spi/SelectorProvider;)V", matching the
     * two-argument constructors here and in the private Java 7+ subclass.
     */
    private static final ConstructorAccess<ServerSocketChannel> CONSTRUCTOR =
            new ConstructorAccess<>(
            BuiltInSelfTest.IO, (BootInfo.getJRE().isJava7Plus() ?
                    ProGuardNames.valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus.
                            replace('.', '/') :
                    ProGuardNames.valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus.
                            replace('.', '/')) +
                    ".<init>(L" +
                    ProGuardNames.valvirel_host_nio_channels_ServerSocketChannelBackend.
                            replace('.', '/') + ";Ljava/nio/channels/spi/SelectorProvider;)V");

    /**
     * Created on first use by initializeChannelServerSocket.
     */
    private static ConstructorAccess<ServerSocket> channelServerSocketConstructor;

    public static ServerSocketChannel newInstance(
            final ServerSocketChannelBackend backend, final SelectorProvider prov) {
        return CONSTRUCTOR.newInstance(backend, prov);
    }

    protected ServerSocketChannelImplJava4Plus(
            final ServerSocketChannelBackend backend, final SelectorProvider prov) {
        super(prov);
        setAttachedBackend(backend);
    }

    @Override
    @KeepClassMember
    public SocketChannel accept() throws IOException {

        // A null host result is returned as null, the result ServerSocketChannel defines when no
        // connection is pending.
        final SocketChannelBackend backend = attachedBackend.accept();
        if (backend == null) {
            return null;
        }

        final SocketChannelImplJava4Plus impl = (SocketChannelImplJava4Plus) SocketChannelImplJava4Plus.newInstance(
                backend, (SelectorProviderImpl) provider(), true);

        // On Java 7+ with a security manager, the peer address and port must pass checkAccept. If
        // they fail, the already accepted channel is closed before the SecurityException is
        // rethrown, so it is not left open.
        if (BootInfo.getJRE().isJava7Plus()) {

            final SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                try {
                    final InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddressHandle.fromStruct(backend.getRemoteAddress()), backend.getRemotePort());
                    sm.checkAccept((inetSocketAddress).getAddress().getHostAddress(),
                            backend.getRemotePort());
                } catch (final SecurityException x) {
                    impl.close();
                    throw x;
                }
            }
        }
        return impl;
    }


    /**
     * Synchronized so concurrent callers receive the same adapter instance.
     */
    @Override
    @KeepClassMember
    public synchronized ServerSocket socket() {

        if (socket != null) {
            return socket;
        }
        socket = newChannelServerSocket(this);
        return socket;
    }

    @Override
    @KeepClassMember
    public void implCloseSelectableChannel() throws IOException {
        // A second close returns at once; the flag is set before the backend call, so a failing
        // close is not retried.
        if (closed) {
            return;
        }
        closed = true;
        if (attachedBackend != null) {
            attachedBackend.close();
        }
    }

    @Override
    @KeepClassMember
    public void implConfigureBlocking(final boolean block) throws IOException {
        attachedBackend.configureBlocking(block);
    }

    public ServerSocketChannelBackend getAttachedBackend() {
        return attachedBackend;
    }

    private void setAttachedBackend(final ServerSocketChannelBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    // Parse parameters to a valid InetSocketAddress.
    private static InetSocketAddress checkAddress(final SocketAddress sa) {
        if (sa == null) {
            throw new NullPointerException();
        }
        if (!(sa instanceof InetSocketAddress)) {
            throw new UnsupportedAddressTypeException();
        }
        final InetSocketAddress isa = (InetSocketAddress) sa;
        if (isa.isUnresolved()) {
            throw new UnresolvedAddressException();
        }

        final InetAddress addr = isa.getAddress();

        if (!(addr instanceof Inet4Address || addr instanceof Inet6Address)) {
            throw new IllegalArgumentException("Invalid address type");
        }
        return isa;
    }

    @Override
    @KeepClassMember
    public ServerSocketChannel bind(final SocketAddress local, final int backlog)
            throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        // A non-null local address from the host means the channel is already bound.
        if (getLocalAddress() != null) {
            throw ALREADY_BOUND_EXCEPTION.newInstance();
        }

        // A null local address leaves the struct null and the port -1. With a security manager,
        // bind(new InetSocketAddress(addr, 8080), 50) checks listen on port 8080, while bind(null,
        // 50) checks port 0.
        final InetSocketAddress inetSocketAddress = (local == null ? null : checkAddress(local));
        final InetAddress inetAddress = (inetSocketAddress == null ? null :
                inetSocketAddress.getAddress());
        final int port = (inetSocketAddress == null ? -1 : inetSocketAddress.getPort());

        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {

            if (inetSocketAddress == null) {
                sm.checkListen(0);
            } else {
                sm.checkListen(port);
            }
        }
        final InetAddressStruct struct = (inetAddress == null ? null :
                InetAddressHandle.toStruct(inetAddress));

        attachedBackend.bind(struct, port, backlog);

        return this;
    }

    /**
     * Any exception from localAddress, including a missing host address, reports the channel as
     * unbound.
     */
    @KeepClassMember
    public boolean isBound() {
        try {
            return localAddress() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike getLocalAddress, this does not check the closed flag before asking the host.
     */
    @KeepClassMember
    public InetSocketAddress localAddress() {
        final InetSocketAddressStruct struct = attachedBackend.localAddress();
        return new InetSocketAddress(InetAddressHandle.fromStruct(struct.getAddress()),
                struct.getPort());
    }

    /**
     * Overload keyed by the host option enum; the value is marshalled to a host struct before the
     * call.
     */
    @KeepClassMember
    public <T> ServerSocketChannel setOption(final StandardSocketOptionsEnum optionEnum,
                                             final T value) throws IOException {
        attachedBackend.setOption(optionEnum,
                StandardSocketOptionEnumMarshalling.toValueStruct(value));
        return this;
    }

    @KeepClassMember
    @SuppressWarnings("unchecked")
    public <T> T getOption(final StandardSocketOptionsEnum optionEnum, final Class<?> type) throws IOException {
        return (T) StandardSocketOptionEnumMarshalling
                .fromValueStruct(type, attachedBackend.getOption(optionEnum));
    }

    /**
     * Once a channel is closed, any attempt to compute its local address
     * throws {@code ClosedChannelException}.
     */
    @Override
    @KeepClassMember
    public SocketAddress getLocalAddress() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        // A null host address is returned as null, which bind treats as unbound.
        final InetAddress inetAddress = InetAddressHandle.fromStruct(attachedBackend.getLocalAddress());
        return (inetAddress == null ? null :
                new InetSocketAddress(inetAddress, attachedBackend.getLocalPort()));
    }

    private static void initializeChannelServerSocket() {
        if (channelServerSocketConstructor == null) {
            channelServerSocketConstructor = new ConstructorAccess<>(BuiltInSelfTest.NET,
                    "java/net/ChannelServerSocketJava7Plus.<init>(Ljava/nio/channels/ServerSocketChannel;)V");
        }
    }

    /**
     * On Java 7+ the adapter comes from the reflective Java7Plus constructor; on older JREs it is
     * built directly through the nested accessor. An IOException from either path is rethrown
     * wrapped in Error.
     */
    private static ServerSocket newChannelServerSocket(final ServerSocketChannelImplJava4Plus impl) {
        initializeChannelServerSocket();
        try {
            if (BootInfo.getJRE().isJava7Plus()) {
                return channelServerSocketConstructor.newInstance(impl);
            }
            return PrivilegedAccessor.newChannelServerSocketJava4Plus(impl);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /**
     * Gives access to the ChannelServerSocketJava4Plus constructor for pre-Java 7 runtimes.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static ServerSocket newChannelServerSocketJava4Plus(final ServerSocketChannelImplJava4Plus impl) throws IOException {
            return new ChannelServerSocketJava4Plus(impl);
        }

    }
}
