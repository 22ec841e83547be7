/*
 * Wraps a host ServerSocketChannel opened from the default provider and applies network security
 * rules to it. accept keeps taking connections, closing each one the accept rule rejects, until
 * one is allowed or none is pending. bind checks the server-bind rule before binding. Option calls
 * convert between guest enum or struct forms and host option values. begin, end and localAddress
 * reach protected or implementation-only members through a nested accessor, and poll calls the
 * implementation's poll through reflection.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketOption;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Set;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.core.network.InetAddressAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.InetSocketAddressStruct;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.NetworkInterfaceStruct;
import valvirel.host.net.StandardSocketOptionsBackend;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.util.SocketUtils;

import sun.nio.ch.ServerSocketChannelImpl;

@Inaccessible
public final class ServerSocketChannelBackend
{
    private static final LogCategory LOG_CATEGORY = LogCategory.NIO;

    /**
     * Checked once for every accepted connection, using the remote host name, the remote address
     * bytes and the local port.
     */
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR =
        NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT);

    /**
     * Checked before every bind, using the local address bytes and the port that will be used.
     */
    private static final NetworkSecurityInterceptor BIND_SECURITY_INTERCEPTOR =
        NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND);
    
    /**
     * Package-visible so that SelectorImplBackend.registerServerSocket can register this channel
     * with its host selector.
     */
    final ServerSocketChannel channel;
    private final SocketUtils socketUtils = new SocketUtils();

    private ServerSocketChannelBackend(ServerSocketChannel channel) throws IOException
    {
        this.channel = channel;
    }

    public static ServerSocketChannelBackend openServerSocketChannel() throws IOException
    {
        final ServerSocketChannel channel = SelectorProvider.provider().openServerSocketChannel();

        return new ServerSocketChannelBackend(channel);
    }

    public ServerSocketChannel getChannel()
    {
        return channel;
    }

    /**
     * Flags the thread as receiving for the whole accept loop and clears the flag in finally; a
     * null from the host accept (non-blocking mode with nothing pending) returns null at once, and
     * hasData is set only after an allowed connection.
     */
    public SocketChannelBackend accept() throws IOException
    {
        final Thread ct = Thread.currentThread();

        try {
            socketUtils.setReceiving(ct, true);

            SocketChannel socketChannel;

            // JAF checks are here
            while (true) {
                socketChannel = channel.accept();

                if (socketChannel == null) {
                    return null;
                }

                final Socket socket = socketChannel.socket();
                final InetAddress addr = socket.getInetAddress();

                if (ACCEPT_SECURITY_INTERCEPTOR.isAllowed(
                    InetAddressAccessor.getHostName(addr), addr.getAddress(), socket.getLocalPort()))
                {
                    break;
                }

                // A rejected connection is closed and the loop accepts again; if the close fails,
                // the failure is only logged.
                try {
                    // Close new connection
                    socketChannel.close();
                } catch (IOException ex) {
                    VMLog.error(LOG_CATEGORY, "JAF: Failed to close port after rejected connection.");
                }
            }

            socketUtils.hasData = true;

            final SocketChannelBackend backend = new SocketChannelBackend(socketChannel);

            return backend;

        } finally {
            socketUtils.setReceiving(ct, false);
        }
    }

    /**
     * begin and end bracket a blocking operation as in AbstractInterruptibleChannel; they are
     * protected, so the calls go through PrivilegedAccessor.
     */
    public void begin()
    {
        PrivilegedAccessor.begin(channel);
    }

    /**
     * end throws AsynchronousCloseException when the channel was closed while the operation was in
     * progress.
     */
    public void end(boolean completed) throws AsynchronousCloseException
    {
        PrivilegedAccessor.end(channel, completed);
    }

    public synchronized void close() throws IOException
    {
        channel.close();
    }

    public void configureBlocking(boolean block) throws IOException
    {
        channel.configureBlocking(block);
    }
    
    public boolean isOpen()
    {
        return channel.isOpen();
    }
    
    /**
     * Host options that StandardSocketOptionsBackend.toEnum rejects with
     * UnsupportedOperationException are left out, so the array lists only options that have a
     * guest enum.
     */
    public StandardSocketOptionsEnum[] supportedOptions()
    {
        final Set<SocketOption<?>> set = channel.supportedOptions();
        final ArrayList<StandardSocketOptionsEnum> optionEnumArray = new ArrayList<>();

        for (SocketOption<?> option : set) {
            try {
                optionEnumArray.add(StandardSocketOptionsBackend.toEnum(option));
            } catch (UnsupportedOperationException e) {
                // Ignore - unsupported options
            }
        }

        return optionEnumArray.toArray(new StandardSocketOptionsEnum[0]);
    }
    
    public Object getOption(StandardSocketOptionsEnum optionEnum) throws IOException
    {
        final SocketOption<?> option = StandardSocketOptionsBackend.fromEnum(optionEnum);
        final Object hostValue = channel.getOption(option);
        return StandardSocketOptionsBackend.toValueStruct(option, hostValue);
    }
    
    /**
     * Integer and Boolean values are passed through unchanged, InetAddress and NetworkInterface
     * values are converted from their structs, and any other option type throws before the channel
     * is touched.
     */
    @SuppressWarnings("unchecked")
    public void setOption(StandardSocketOptionsEnum optionEnum, Object valueStruct) throws IOException
    {
        final SocketOption option = StandardSocketOptionsBackend.fromEnum(optionEnum);

        // just pass the struct since no conversion is needed
        if (option.type() == Integer.class || option.type() == Boolean.class) {
            channel.setOption(option, valueStruct);

        } else if (option.type() == InetAddress.class) {
            // try to convert to host value
            channel.setOption(option, InetAddressBackend.fromStruct((InetAddressStruct)valueStruct));

        } else if (option.type() == NetworkInterface.class) {
            // try to convert to host value
            channel.setOption(option, NetworkInterfaceBackend.fromStruct((NetworkInterfaceStruct)valueStruct));

        } else {
            throw new UnsupportedOperationException("unsupported value type");
        }
    }

    /**
     * Passes the bound address, or null when the channel is not bound, to
     * InetAddressBackend.getLocalHost, which produces the result.
     */
    public InetAddressStruct getLocalAddress() throws IOException
    {
        final InetSocketAddress isa = (InetSocketAddress) channel.getLocalAddress();
        final InetAddress ia = (isa == null) ? null : isa.getAddress();
        return InetAddressBackend.getLocalHost(ia);
    }

    public InetSocketAddressStruct localAddress()
    {
        // Reads the implementation's own localAddress through PrivilegedAccessor rather than the
        // public getLocalAddress.
        final InetSocketAddress isa = PrivilegedAccessor.localAddress(channel);

        final InetSocketAddressStruct struct = new InetSocketAddressStruct();
        struct.setAddress(InetAddressBackend.toStruct(isa.getAddress()));
        struct.setPort(isa.getPort());

        return struct;
    }
    
    /**
     * Returns -1 both when the channel is unbound and when getLocalAddress throws, for example on
     * a closed channel.
     */
    public int getLocalPort()
    {
        try {
            final InetSocketAddress isa = (InetSocketAddress) channel.getLocalAddress();
            return (isa == null) ? -1 : isa.getPort();
        } catch (IOException e) {
            return -1;
        }
    }
    
    public void bind(InetAddressStruct struct, int port, int backlog) throws IOException
    {
        InetAddress localAddr = null;
        if (struct != null) {
            localAddr = InetAddressBackend.fromStruct(struct);
        }
        // A missing or unconvertible address binds to the wildcard address, and a missing one
        // (sent with port -1) to an automatically assigned port, with the backlog and under the
        // same bind rule.
        if (localAddr == null) {
            localAddr = new InetSocketAddress(0).getAddress();
            // For example, port -1 becomes 0 (any free port), while 8080 stays 8080.
            port = Math.max(port, 0);
        }

        // JAF checks
        if (!BIND_SECURITY_INTERCEPTOR.isAllowed(localAddr.getAddress(), port)) {
            // A rule rejection is reported with the same exception and message as a real address
            // conflict.
            throw new BindException("Address already in use");
        }
        // The backlog goes to the host bind unchanged; per ServerSocketChannel.bind, a value below
        // 1 means the implementation default.
        channel.bind(new InetSocketAddress(localAddr, port), backlog);
    }    
    
    /**
     * Reflective handle to the implementation's poll(int events, long timeout) returning int.
     */
    private static MethodAccess poll
        = new MethodAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/ServerSocketChannelImpl.poll(IJ)I");
    
    /**
     * Reflective handle to the static POLLIN constant, read as a short.
     */
    private static FieldAccess pollin
        = new FieldAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Net.POLLIN");
    
    /**
     * Polls for incoming connections by passing POLLIN, widened to int, as the event mask with the
     * timeout, and returns the implementation's result.
     */
    public int poll(long timeout) throws IOException
    {
        return poll.invokeInt(channel, (int)pollin.getShort(null), timeout);
    }
    
    /**
     * Holds the calls that need access beyond the public API; the localAddress cast requires the
     * channel to be a ServerSocketChannelImpl.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        private static void begin(ServerSocketChannel channel)
        {
            channel.begin();
        }

        private static void end(ServerSocketChannel channel, boolean completed) throws AsynchronousCloseException
        {
            channel.end(completed);
        }

        private static InetSocketAddress localAddress(ServerSocketChannel channel)
        {
            return (InetSocketAddress) ((ServerSocketChannelImpl)channel).localAddress();
        }
    }
}
