/*
 * Hooks the Socket(Proxy) constructor and picks the socket's impl from the proxy. SOCKS and HTTP
 * proxies pass address and security-manager checks and then get a SocketImplFrontend carrying the
 * wrapped proxy. NO_PROXY gets a plain frontend when no factory is installed and otherwise defers
 * to SocketHandle.setImpl. Any other proxy raises IllegalArgumentException. Reflective handles to
 * JDK internals are created on first use.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketImpl;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class SocketHandleJava5Plus
{
    /**
     * Both handles are created lazily, on the first call that needs each one.
     */
    private static MethodAccess CHECK_ADDRESS_METHOD_ACCESS;
    private static MethodAccess<Proxy> CREATE_PROXY_METHOD_ACCESS;

    @MethodHookFor(override = false, method = "java/net/Socket.<init>(Ljava/net/Proxy;)V", os =
    { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void Socket_init(final Tag tag, final Socket prime, final Proxy proxy)
    {
        // Done first, so closeLock is set even if the proxy is then rejected.
        SocketHandle.PrivilegedAccessor.initializeCloseLock(prime);
        // A null proxy gets the same message as an unsupported proxy type.
        if (proxy == null)
            throw new IllegalArgumentException("Invalid Proxy");
        // create a Proxy that encapsulates the given proxy
        final Proxy p = getProxy(proxy);

        // Create a new Socket
        final Proxy.Type type = p.type();
        // A DIRECT proxy that is not the NO_PROXY instance comes back wrapped, fails the identity
        // test below, and is rejected.
        if ((type == Proxy.Type.SOCKS) || (type == Proxy.Type.HTTP))
        {
            final SecurityManager security = System.getSecurityManager();
            InetSocketAddress epoint = (InetSocketAddress) p.address();
            // checkAddress runs only when the endpoint has a resolved address.
            if (epoint.getAddress() != null)
                checkAddress(prime, epoint.getAddress(), "Socket");
            if (security != null)
            {
                // An unresolved endpoint is rebuilt once to retry resolution; checkConnect then
                // gets the host name if it is still unresolved, otherwise the numeric address.
                if (epoint.isUnresolved())
                    epoint = new InetSocketAddress(epoint.getHostName(), epoint.getPort());
                if (epoint.isUnresolved())
                    security.checkConnect(epoint.getHostName(), epoint.getPort());
                else
                    security.checkConnect(epoint.getAddress().getHostAddress(), epoint.getPort());
            }
             // The SOCKS impl carries the wrapped proxy p, not the caller's proxy.
             SocketHandle.PrivilegedAccessor.setImplField(prime, SocketHandle.createSocksSocket(p));
             SocketHandle.PrivilegedAccessor.setSocket(prime);
        }
        else if (p != Proxy.NO_PROXY)
            throw new IllegalArgumentException("Invalid Proxy");
        else if (SocketHandle.PrivilegedAccessor.isFactoryNull(prime))
        {
            SocketHandle.PrivilegedAccessor.setImplField(prime, createPlainSocket());
            SocketHandle.PrivilegedAccessor.setSocket(prime);
        }
        else
            SocketHandle.setImpl(tag, prime);
    }

    private static Proxy getProxy(final Proxy proxy)
    {
        if (CREATE_PROXY_METHOD_ACCESS == null)
            CREATE_PROXY_METHOD_ACCESS = new MethodAccess<Proxy>(BuiltInSelfTest.NET, "sun/net/ApplicationProxy.create(Ljava/net/Proxy;)Lsun/net/ApplicationProxy;");
        // NO_PROXY is passed through unchanged so that the identity comparison in Socket_init
        // still matches it; any other proxy goes through ApplicationProxy.create.
        return (proxy == Proxy.NO_PROXY) ? Proxy.NO_PROXY : CREATE_PROXY_METHOD_ACCESS.invokeOrObject(proxy, null, proxy);
    }

    private static void checkAddress(final Socket prime, final InetAddress address, final String op)
    {
        if (CHECK_ADDRESS_METHOD_ACCESS == null)
            CHECK_ADDRESS_METHOD_ACCESS = new MethodAccess(BuiltInSelfTest.NET, "java/net/Socket.checkAddress(Ljava/net/InetAddress;Ljava/lang/String;)V");
        // When the MethodAccess reports the method unsupported, no address check is made.
        if (CHECK_ADDRESS_METHOD_ACCESS.isSupported())
            CHECK_ADDRESS_METHOD_ACCESS.invoke(prime, address, op);
    }

    private static SocketImpl createPlainSocket()
    {
        // The plain impl is a SocketImplFrontend carrying NO_PROXY.
        return new SocketImplFrontend(Proxy.NO_PROXY);
    }
}
