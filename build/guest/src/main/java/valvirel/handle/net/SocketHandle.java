/*
 * Hooks replace parts of java.net.Socket so that plain sockets get a SocketImplFrontend, unless a
 * SocketImplFactory is installed, in which case its impl is used. setImpl picks the impl, writes
 * it into Socket.impl and links it back to the socket, and Socket_init in SocketHandleJava5Plus
 * reuses it. The nested PrivilegedAccessor reads and writes Socket's non-public fields. The
 * PortConfig hooks answer the port range from SocketBackend.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.Socket;
import java.net.SocketImpl;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.net.ssl.SSLSocketHandle;
import valvirel.host.net.SocketBackend;

@Inaccessible
public class SocketHandle
{
    /**
     * Created on the first setImpl call and reused afterwards.
     */
    private static FieldAccess<SocketImpl> socketImplFieldAccess;

    public static void postAccept(final Socket socket)
    {
        PrivilegedAccessor.postAccept(socket);
    }

    /**
     * A non-null proxy triggers the VMLog assertion before the frontend is built with it.
     */
    static SocketImpl createSocksSocket(final Object proxy)
    {
        if (proxy != null)
            VMLog.__assert(false, "java.net.Proxy support not implemented yet");
        return new SocketImplFrontend(proxy);
    }

    /**
     * Empty body, so Socket.checkOldImpl does nothing on the listed systems.
     */
    @MethodHookFor(override = false, method = "java/net/Socket.checkOldImpl()V", os =
    { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void checkOldImpl(final Tag tag, final Socket socket)
    {
    }

    @MethodHookFor(override = false, method = "java/net/Socket.setImpl()V", os =
    { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setImpl(final Tag tag, final Socket prime)
    {
        // SSLSocketHandle instances return at once and keep their current impl.
        if (prime instanceof SSLSocketHandle)
            return;
        if (socketImplFieldAccess == null)
            socketImplFieldAccess = new FieldAccess<SocketImpl>(BuiltInSelfTest.NET, "java/net/Socket.impl");

        // With a factory installed, the impl comes from it and is stored through field access;
        // without one, a SocketImplFrontend is stored directly.
        if (!PrivilegedAccessor.isFactoryNull(prime))
        {
            final SocketImpl newImpl = PrivilegedAccessor.createSocketImpl(prime);
            socketImplFieldAccess.setObject(prime, newImpl);
            checkOldImpl(tag, prime);
        }
        else
            PrivilegedAccessor.setImplField(prime, createSocksSocket(null));

        // Reads the field back and calls setSocket only when it is non-null, which covers a
        // factory that returns null.
        final Object impl = socketImplFieldAccess.getObject(prime);
        if (impl != null)
            PrivilegedAccessor.setSocket(prime);

    }

    /**
     * Takes the lower bound of the port range from SocketBackend; the class argument is not used.
     */
    @MethodHookFor(method = "sun/net/PortConfig.getLower0()I")
    public static int getLower0(final Tag tag, final Class<?> ignore)
    {
        return SocketBackend.portConfigGetLower();
    }

    @MethodHookFor(method = "sun/net/PortConfig.getUpper0()I")
    public static int getUpper0(final Tag tag, final Class<?> ignore)
    {
        return SocketBackend.portConfigGetUpper();
    }

    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        public static void initializeCloseLock(final Socket prime)
        {
            // Socket_init calls this first, before any proxy validation.
            prime.closeLock = new Object();
        }

        public static SocketImpl createSocketImpl(final Socket prime)
        {
            return Socket.factory.createSocketImpl();
        }

        public static boolean isFactoryNull(final Socket prime)
        {
            return Socket.factory == null;
        }

        public static void setSocket(final Socket prime)
        {
            prime.impl.setSocket(prime);
        }

        public static void setImplField(final Socket prime, final SocketImpl socketImpl)
        {
            prime.impl = socketImpl;
        }

        /**
         * Sets the created, bound and connected flags together so that an accepted Socket reports
         * itself as open.
         */
        public static void postAccept(final Socket prime)
        {
            prime.created = true;
            prime.bound = true;
            prime.connected = true;
        }
    }
}
