/*
 * Routes the guest's asynchronous socket channel operations (connect, read, write, bind, options,
 * shutdown, addresses) to an AsynchronousSocketChannelBackend taken from tag.reference. Each hook
 * is annotated for one sun.nio.ch method on Oracle JRE 7 and 8. Future-returning variants wrap the
 * backend result with FutureHooks.newPendingFuture, while handler variants wrap the guest
 * CompletionHandler in CompletionHandlerGuestAccessorImpl and forward the attachment. Guest
 * ByteBuffers are mapped to backend buffers through GuestChannelUtils, and timeouts are converted
 * to milliseconds before the call. Only the connect hooks run guest-side checks, through
 * checkConnect; the Net hooks have empty bodies.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousChannelUtils;
import valvirel.host.nio.channels.AsynchronousSocketChannelBackend;

@Inaccessible
public final class AsynchronousSocketChannelHooks {
    /**
     * Validates a connect target, then asks the SecurityManager for connect permission. A null
     * address fails the instanceof test and raises UnsupportedAddressTypeException, and an
     * unresolved name raises UnresolvedAddressException before any permission check. Unlike
     * checkAddress in the server hooks, there is no IPv4/IPv6 test.
     */
    private static void checkConnect(SocketAddress addr) {
        if (!(addr instanceof InetSocketAddress))
            throw new UnsupportedAddressTypeException();
        InetSocketAddress isa = (InetSocketAddress) addr;
        if (isa.isUnresolved())
            throw new UnresolvedAddressException();

        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkConnect(isa.getAddress().getHostAddress(), isa.getPort());
    }


    /**
     * Precondition: tag.reference must hold an AsynchronousSocketChannelBackend, or the cast
     * throws ClassCastException; every channel hook in this class resolves its backend here.
     */
    static AsynchronousSocketChannelBackend getBackend(Tag tag) {
        return (AsynchronousSocketChannelBackend) tag.reference;
    }


    // -------------------------------------------------------------------------
    // AsynchronousSocketChannelImpl
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.isOpen()Z",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isOpen(Tag tag, AsynchronousSocketChannel socket) {
        return getBackend(tag).isOpen();
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.close()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void close(Tag tag, AsynchronousSocketChannel socket) throws IOException {
        getBackend(tag).close();
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.connect(Ljava/net/SocketAddress;)Ljava/util/concurrent/Future;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Future connect(Tag tag, AsynchronousSocketChannel socket, SocketAddress remote) {
        // Checked before the backend call, so a bad or forbidden address throws directly from
        // connect rather than being reported through the returned Future.
        checkConnect(remote);
        AsynchronousChannelUtils.HostFuture hostFuture = getBackend(tag).connect(GuestChannelUtils.toStruct(remote));
        return FutureHooks.newPendingFuture(hostFuture);
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.connect(Ljava/net/SocketAddress;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void connect(Tag tag, AsynchronousSocketChannel socket, SocketAddress remote, Object attachment, CompletionHandler handler) {
        // Same check as the Future variant; a failure throws to the caller, and the handler is
        // never handed to the backend.
        checkConnect(remote);
        // The handler is wrapped with the one-argument constructor, without the flag and caller
        // context that the server-side accept passes.
        getBackend(tag).connect(
                GuestChannelUtils.toStruct(remote),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler));
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.read(Ljava/nio/ByteBuffer;)Ljava/util/concurrent/Future;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Future read(Tag tag, AsynchronousSocketChannel socket, ByteBuffer dst) {
        // dst is first mapped to its backend buffer, and the host future is then wrapped for the
        // guest; this variant has no timeout.
        return FutureHooks.newPendingFuture(
                getBackend(tag).read(
                        GuestChannelUtils.getBackend(dst)
                )
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.read(Ljava/nio/ByteBuffer;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void read(Tag tag, AsynchronousSocketChannel socket, ByteBuffer dst, long timeout, TimeUnit unit, Object attachment, CompletionHandler handler) {
        // The timeout is truncated to whole milliseconds, e.g. 1500 microseconds becomes 1 and 999
        // microseconds becomes 0; values too large for milliseconds saturate at Long.MAX_VALUE or
        // Long.MIN_VALUE.
        getBackend(tag).read(
                GuestChannelUtils.getBackend(dst),
                TimeUnit.MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.read([Ljava/nio/ByteBuffer;IIJLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void read(Tag tag, AsynchronousSocketChannel socket, ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, Object attachment, CompletionHandler handler) {
        // Scatter read: getBackends receives the guest offset and length, and the backend is then
        // told to start at 0 with the same length, so the offset is applied once. For example,
        // offset 2 and length 3 select guest buffers 2 to 4, and the backend is asked for 3
        // entries starting at 0.
        getBackend(tag).read(
                GuestChannelUtils.getBackends(dsts, offset, length),
                0,
                length,
                TimeUnit.MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.write(Ljava/nio/ByteBuffer;)Ljava/util/concurrent/Future;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Future write(Tag tag, AsynchronousSocketChannel socket, ByteBuffer src) {
        // Mirrors the single-buffer read: src is mapped to its backend buffer and the host future
        // is wrapped for the guest.
        return FutureHooks.newPendingFuture(getBackend(tag).write(
                        GuestChannelUtils.getBackend(src)
                )
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.write(Ljava/nio/ByteBuffer;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void write(Tag tag, AsynchronousSocketChannel socket, ByteBuffer src, long timeout, TimeUnit unit, Object attachment, CompletionHandler handler) {
        // Same millisecond truncation as the timed read.
        getBackend(tag).write(
                        GuestChannelUtils.getBackend(src),
                TimeUnit.MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.write([Ljava/nio/ByteBuffer;IIJLjava/util/concurrent/TimeUnit;Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void write(Tag tag, AsynchronousSocketChannel socket, ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, Object attachment, CompletionHandler handler) {
        // Gather write follows the scatter read: the offset is consumed by getBackends, and the
        // backend starts at 0 with length entries.
        getBackend(tag).write(
                GuestChannelUtils.getBackends(srcs, offset, length),
                0,
                length,
                TimeUnit.MILLISECONDS.convert(timeout, unit),
                attachment,
                new CompletionHandlerGuestAccessorImpl(handler)
        );
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.bind(Ljava/net/SocketAddress;)Ljava/nio/channels/AsynchronousSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousSocketChannel bind(Tag tag, AsynchronousSocketChannel socket, SocketAddress local) throws IOException {
        {
            // Unlike the server-side bind, this hook applies no null default, address check or
            // listen-permission check before handing local to GuestChannelUtils.toStruct.
            getBackend(tag).bind(
                    GuestChannelUtils.toStruct(local)
            );
        }
        // Returns the guest channel so the call chains, as the API contract requires.
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.getLocalAddress()Ljava/net/SocketAddress;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static SocketAddress getLocalAddress(Tag tag, AsynchronousSocketChannel socket) throws IOException {
        // The backend gives the local address in struct form, and fromStruct converts it for the
        // guest.
        return GuestChannelUtils.fromStruct(getBackend(tag).getLocalAddress());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)Ljava/nio/channels/AsynchronousSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousSocketChannel setOption(Tag tag, AsynchronousSocketChannel socket, SocketOption name, Object value) throws IOException {
        {
            // Options cross to the backend by name only, and the value is not type-checked in this
            // method.
            getBackend(tag).setOption(name.name(), value);
        }
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object getOption(Tag tag, AsynchronousSocketChannel socket, SocketOption name) throws IOException {
        return getBackend(tag).getOption(name.name());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.supportedOptions()Ljava/util/Set;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Set supportedOptions(Tag tag, AsynchronousSocketChannel socket) {
        return GuestChannelUtils.getSocketOptions(getBackend(tag).supportedOptions());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.getRemoteAddress()Ljava/net/SocketAddress;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static SocketAddress getRemoteAddress(Tag tag, AsynchronousSocketChannel socket) throws IOException {
        // Converted from the backend's struct form with fromStruct, the same way as
        // getLocalAddress.
        return GuestChannelUtils.fromStruct(getBackend(tag).getRemoteAddress());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.shutdownInput()Ljava/nio/channels/AsynchronousSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousSocketChannel shutdownInput(Tag tag, AsynchronousSocketChannel socket) throws IOException {
        {
            // Shuts down the read side in the backend only; the guest channel is returned for
            // chaining.
            getBackend(tag).shutdownInput();
        }
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.shutdownOutput()Ljava/nio/channels/AsynchronousSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousSocketChannel shutdownOutput(Tag tag, AsynchronousSocketChannel socket) throws IOException {
        {
            // Same as shutdownInput, but for the write side.
            getBackend(tag).shutdownOutput();
        }
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousSocketChannelImpl.toString()Ljava/lang/String;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String toString(Tag tag, AsynchronousSocketChannel socket) {
        return getBackend(tag).toString();
    }

    // -------------------------------------------------------------------------
    // Net
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/Net.<clinit>()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void Net_clinit(Tag tag, Class ignore) {
        // Static initialization is skipped; the backend handles networking.
    }

    /**
     * Empty like Net_clinit, so a guest call to Net.initIDs returns at once and sets up no state.
     */
    @MethodHookFor(override = false,
    method = "sun/nio/ch/Net.initIDs()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void Net_initIDs(Tag tag, Class ignore) {
        // Native initialization is skipped; the backend handles networking.
    }
}
