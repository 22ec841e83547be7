/*
 * Wraps a host AsynchronousServerSocketChannel opened in a guest-created channel group, and
 * applies network security rules before binding and accepting. A bind is checked against the
 * server-bind rule and the address being bound. Each accept is checked against the accept rule and
 * the channel's current local address. A denied accept is reported the way the chosen call style
 * reports failures, through a failed future or the handler's failed callback, while a denied bind
 * throws.
 */
package valvirel.host.nio.channels;

import java.io.IOException;
import java.net.BindException;
import java.net.NetworkInterface;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.Set;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.socket.NetworkSecurityInterceptor;
import valvirel.host.net.InetSocketAddressStruct;

@sylara.unsafe.Inaccessible
public final class AsynchronousServerSocketChannelBackend {
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /**
     * One interceptor per rule type, created once for the class in the static block below.
     */
    private static final NetworkSecurityInterceptor SERVER_BIND_SECURITY_INTERCEPTOR;
    private static final NetworkSecurityInterceptor ACCEPT_SECURITY_INTERCEPTOR;

    static {
        SERVER_BIND_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND);
        ACCEPT_SECURITY_INTERCEPTOR = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT);
    }

    private final AsynchronousServerSocketChannel hostChannel;

    public static AsynchronousServerSocketChannelBackend openServerSocketChannel(
            AsynchronousChannelGroupBackend backend) throws IOException{
        // The channel is opened in the host group held by the given group backend.
        AsynchronousServerSocketChannel hostChannel
                = AsynchronousChannelProvider.provider().
                openAsynchronousServerSocketChannel(backend.getChannelGroup());

        return new AsynchronousServerSocketChannelBackend(hostChannel);
    }

    private AsynchronousServerSocketChannelBackend(AsynchronousServerSocketChannel channel) {
        this.hostChannel = channel;
    }

    public AsynchronousChannelUtils.HostFuture accept() {
        // The local address comes from getLocalAddress, and if the channel is unbound or the
        // lookup fails it is null and the check passes.
        if (!AsynchronousChannelUtils.checkNetworkRule(ACCEPT_SECURITY_INTERCEPTOR , null,
                AsynchronousChannelUtils.getLocalAddress(hostChannel))) {
            // Returned instead of starting an accept, so the guest's get on this future throws an
            // ExecutionException wrapping an IOException.
            return AsynchronousChannelUtils.getHostFuture(new AsynchronousChannelUtils.RuleViolationFuture("Accept not allowed due to security violation"));
        }

        return AsynchronousChannelUtils.getHostFuture(hostChannel.accept());
    }

    public void accept(Object attachment, CompletionHandlerGuestAccessor accessor) {
        AsynchronousChannelUtils.GuestCompletionHandler guestCompletionHandler = AsynchronousChannelUtils.getGuestCompletionHandler(accessor);
        // Checked after the accessor is wrapped, so a denial can be delivered through the same
        // handler, and in that case the host accept is never started.
        if (!AsynchronousChannelUtils.checkNetworkRule(ACCEPT_SECURITY_INTERCEPTOR , null,
                AsynchronousChannelUtils.getLocalAddress(hostChannel))) {
            guestCompletionHandler.failed(new IOException("Accept not allowed due to security violation"), attachment);
            return;
        }
        hostChannel.accept(attachment, guestCompletionHandler);
    }

    public void bind(InetSocketAddressStruct struct, int backlog) throws IOException {
        // A null struct converts to a null address, which the rule check allows and which the host
        // bind treats as a request for an automatically assigned address.
        if (!AsynchronousChannelUtils.checkNetworkRule(SERVER_BIND_SECURITY_INTERCEPTOR,
                null, AsynchronousChannelUtils.fromStruct(struct))) {

            // A denied bind is reported as a BindException, so the guest sees an ordinary bind
            // failure.
            throw new BindException("Address already in use");
        }
        hostChannel.bind(AsynchronousChannelUtils.fromStruct(struct), backlog);
    }

    public void setOption(String optionName, Object value) throws IOException {
        hostChannel.setOption(
                AsynchronousChannelUtils.getSocketOption(optionName),
                value);
    }

    public void close() throws IOException{
        try {
            hostChannel.close();
        } catch (Throwable t) {
            if (!(t instanceof IOException)) {
                t = new IOException(t);
            }
            throw (IOException) t;
        }
    }

    public InetSocketAddressStruct getLocalAddress() throws IOException{
        return AsynchronousChannelUtils.toStruct(hostChannel.getLocalAddress());
    }

    public Object getOption(String name) throws IOException{
        Object value = hostChannel.getOption(
                AsynchronousChannelUtils.getSocketOption(name));

        // A NetworkInterface value, such as IP_MULTICAST_IF returns, is handed to the guest as
        // null, and debug builds also assert here.
        if(value instanceof NetworkInterface) {
            if (IS_DEBUG) {
                VMLog.__assert(false, "not implemented yet");
            }
            value = null;
        }
        return value;
    }

    /**
     * Returns the names of the options the host channel supports. getOption and setOption accept a
     * name only if it is also in the standard option map.
     */
    public String[] supportedOptions() {
        Set hostOptions = hostChannel.supportedOptions();
        return AsynchronousChannelUtils.getSocketOptions(hostOptions);
    }

    public boolean isOpen() {
        return hostChannel.isOpen();
    }

    @Override
    public String toString() {
        return hostChannel.toString();
    }
}
