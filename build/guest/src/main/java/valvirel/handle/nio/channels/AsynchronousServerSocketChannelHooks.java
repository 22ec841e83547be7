/*
 * Routes the guest's asynchronous server socket channel operations to a host-side
 * AsynchronousServerSocketChannelBackend. Each public static method is annotated as the hook for
 * one sun.nio.ch method on Oracle JRE 7 and 8. It takes a Tag and the guest channel, and finds its
 * backend by casting tag.reference in getBackend. Guest-side work kept here is bind's address
 * validation and listen-permission check, the caller context captured for handler-based accept,
 * and conversion of addresses, options and futures through GuestChannelUtils and FutureHooks. The
 * four initIDs hooks do nothing.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Set;
import java.util.concurrent.Future;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.nio.channels.AsynchronousServerSocketChannelBackend;

@Inaccessible
public final class AsynchronousServerSocketChannelHooks {
    /**
     * Precondition: tag.reference must hold an AsynchronousServerSocketChannelBackend, or the cast
     * throws ClassCastException; every channel-operation hook above the initIDs section resolves
     * its backend here.
     */
    static AsynchronousServerSocketChannelBackend getBackend(Tag tag) {
        return (AsynchronousServerSocketChannelBackend) tag.reference;
    }

    /**
     * Checks a bind address in a fixed order, so the first failing rule picks the exception. Null
     * gives NullPointerException, a non-InetSocketAddress gives UnsupportedAddressTypeException,
     * an unresolved name gives UnresolvedAddressException, and a non-IPv4/IPv6 InetAddress gives
     * IllegalArgumentException; otherwise the same object is returned cast.
     */
    static InetSocketAddress checkAddress(SocketAddress sa) {
        if (sa == null)
            throw new NullPointerException();
        if (!(sa instanceof InetSocketAddress))
            throw new UnsupportedAddressTypeException();
        InetSocketAddress isa = (InetSocketAddress) sa;
        // Must precede getAddress: an unresolved InetSocketAddress returns null from getAddress,
        // which would fail the instanceof test below and be reported as IllegalArgumentException
        // instead.
        if (isa.isUnresolved())
            throw new UnresolvedAddressException();
        InetAddress addr = isa.getAddress();
        if (!(addr instanceof Inet4Address || addr instanceof Inet6Address))
            throw new IllegalArgumentException("Invalid address type");
        return isa;
    }

    // -------------------------------------------------------------------------
    // AsynchronousServerSocketChannelImpl
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.isOpen()Z",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isOpen(Tag tag, AsynchronousServerSocketChannel socket) {
        return getBackend(tag).isOpen();
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.close()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void close(Tag tag, AsynchronousServerSocketChannel socket) throws IOException {
        // Closing is left entirely to the backend, and any IOException it throws reaches the guest
        // caller unchanged.
        getBackend(tag).close();
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.accept()Ljava/util/concurrent/Future;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Future accept(Tag tag, AsynchronousServerSocketChannel socket) {
        // The backend's accept result is handed to FutureHooks.newPendingFuture to produce the
        // guest's Future; this variant captures no security context.
        return FutureHooks.newPendingFuture(getBackend(tag).accept());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.accept(Ljava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void accept(Tag tag, AsynchronousServerSocketChannel socket, Object attachment, CompletionHandler handler) {
        // Stays null when no SecurityManager is installed, so a caller context is captured only
        // when permission checks can happen.
        AccessControlContext callerContext = null;

        if (System.getSecurityManager() != null)
            callerContext = AccessController.getContext();

        // The guest handler is wrapped with the flag true and the captured context, and the
        // attachment is passed to the backend as given.
        getBackend(tag).accept(attachment, new CompletionHandlerGuestAccessorImpl(handler, true, callerContext));
    }

    /**
     * A null local address becomes the wildcard address with port 0, so bind(null, 50) asks for an
     * ephemeral port with backlog 50; any other address must pass checkAddress before the
     * permission check.
     */
    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.bind(Ljava/net/SocketAddress;I)Ljava/nio/channels/AsynchronousServerSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousServerSocketChannel bind(Tag tag, AsynchronousServerSocketChannel socket, SocketAddress local, int backlog) throws IOException {
        {
            // AsynchronousServerSocketChannelImpl.bind
            InetSocketAddress isa = (local == null) ?
                    new InetSocketAddress(0) :
                    checkAddress(local);
            SecurityManager sm = System.getSecurityManager();
            // Runs after validation and before the backend bind, so a denied port throws
            // SecurityException with nothing bound; for a null local address the checked port is
            // 0.
            if (sm != null)
                sm.checkListen(isa.getPort());
            // The validated address is converted with GuestChannelUtils.toStruct before crossing
            // to the backend; backlog is forwarded unadjusted, so zero or negative values are left
            // to the backend.
            getBackend(tag).bind(GuestChannelUtils.toStruct(isa), backlog);
        }
        // Returns the guest channel itself, matching the API contract of returning this so calls
        // chain.
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.getLocalAddress()Ljava/net/SocketAddress;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static SocketAddress getLocalAddress(Tag tag, AsynchronousServerSocketChannel socket) throws IOException {
        // The backend reports the local address in struct form and GuestChannelUtils.fromStruct
        // turns it into a guest SocketAddress.
        return GuestChannelUtils.fromStruct(getBackend(tag).getLocalAddress());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.setOption(Ljava/net/SocketOption;Ljava/lang/Object;)Ljava/nio/channels/AsynchronousServerSocketChannel;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static AsynchronousServerSocketChannel setOption(Tag tag, AsynchronousServerSocketChannel socket, SocketOption name, Object value) throws IOException {
        {
            // Only the option's name string reaches the backend, so options are matched by name;
            // the value is not type-checked here.
            getBackend(tag).setOption(name.name(), value);
        }
        return socket;
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.getOption(Ljava/net/SocketOption;)Ljava/lang/Object;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object getOption(Tag tag, AsynchronousServerSocketChannel socket, SocketOption name) throws IOException {
        // Looked up by option name, as in setOption, and the backend's value is returned to the
        // guest as is.
        return getBackend(tag).getOption(name.name());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.supportedOptions()Ljava/util/Set;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Set supportedOptions(Tag tag, AsynchronousServerSocketChannel socket) {
        // GuestChannelUtils.getSocketOptions converts the backend's supported-option report into
        // the Set the guest sees.
        return GuestChannelUtils.getSocketOptions(getBackend(tag).supportedOptions());
    }

    @MethodHookFor(override = false,
    method = "sun/nio/ch/AsynchronousServerSocketChannelImpl.toString()Ljava/lang/String;",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String toString(Tag tag, AsynchronousServerSocketChannel socket) {
        return getBackend(tag).toString();
    }

    // -------------------------------------------------------------------------
    // UnixAsynchronousServerSocketChannelImpl
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/UnixAsynchronousServerSocketChannelImpl.initIDs()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static void UnixAsynchronousServerSocketChannelImpl_initIDs(Tag tag, Class ignore) {
        // Native initialization is skipped; the backend handles the channel.
    }

    // -------------------------------------------------------------------------
    // WindowsAsynchronousServerSocketChannelImpl
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/WindowsAsynchronousServerSocketChannelImpl.initIDs()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = OSInfo.WINDOWS)
    public static void WindowsAsynchronousServerSocketChannelImpl_initIDs(Tag tag, Class ignore) {
        // Native initialization is skipped; the backend handles the channel.
    }

    // -------------------------------------------------------------------------
    // WindowsAsynchronousSocketChannelImpl
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/WindowsAsynchronousSocketChannelImpl.initIDs()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = OSInfo.WINDOWS)
    public static void WindowsAsynchronousSocketChannelImpl_initIDs(Tag tag, Class ignore) {
        // Native initialization is skipped; the backend handles the channel.
    }

    // -------------------------------------------------------------------------
    // Iocp
    // -------------------------------------------------------------------------

    @MethodHookFor(override = false,
    method = "sun/nio/ch/Iocp.initIDs()V",
    jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
    os = OSInfo.WINDOWS)
    public static void Iocp_initIDs(Tag tag, Class ignore) {
        // Native initialization is skipped; the backend handles the channel.
    }
}
