package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.ServerSocket;
import java.net.SocketImpl;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

/**
 * Hooks on java.net.ServerSocket that install ServerSocketImplFrontend as the impl unless a
 * SocketImplFactory is installed.
 */
@Inaccessible
public class ServerSocketHandle
{
    /**
     * The empty body turns the hooked checkOldImpl into a no-op.
     */
    @MethodHookFor(override = false, method = "java/net/ServerSocket.checkOldImpl()V", os =
    { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void checkOldImpl(final Tag tag, final ServerSocket serverSocket)
    {
    }

    @MethodHookFor(override = false, method = "java/net/ServerSocket.setImpl()V", os =
    { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setImpl(final Tag tag, final ServerSocket prime)
    {
        // An installed factory takes precedence. Otherwise the server socket gets a frontend that
        // binds through a ServerSocketBackend at listen().
        if (!PrivilegedAccessor.isFactoryNull())
        {
            PrivilegedAccessor.setImplField(prime, PrivilegedAccessor.createSocketImpl());
            checkOldImpl(tag, prime);
        }
        else
            PrivilegedAccessor.setImplField(prime, new ServerSocketImplFrontend(prime));

        // A factory may give no impl; the impl is linked to its ServerSocket only when one was set.
        if (PrivilegedAccessor.getImplField(prime) != null)
            PrivilegedAccessor.setServerSocket(prime);
    }

    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        public static boolean isFactoryNull()
        {
            return ServerSocket.factory == null;
        }

        public static SocketImpl createSocketImpl()
        {
            return ServerSocket.factory.createSocketImpl();
        }

        public static SocketImpl getImplField(final ServerSocket prime)
        {
            return prime.impl;
        }

        public static void setImplField(final ServerSocket prime, final SocketImpl socketImpl)
        {
            prime.impl = socketImpl;
        }

        public static void setServerSocket(final ServerSocket prime)
        {
            prime.impl.setServerSocket(prime);
        }
    }
}
