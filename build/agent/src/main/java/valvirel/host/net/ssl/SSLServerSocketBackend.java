/*
 * Exposes a host SSLServerSocket to callers that pass addresses as InetAddressStruct and expect
 * SSLSocketBackend connections back. It either wraps an existing socket or, through the superclass
 * constructor, creates one via the overridden createServerSocket, which uses the default
 * SSLContext and falls back to SSLServerSocketFactory.getDefault. Accepted connections are wrapped
 * in SSLSocketBackend. The TLS-specific methods cast the shared serverSocket field to
 * SSLServerSocket, so they depend on that field holding one. Unexpected socket or address types
 * are reported through the CRYPTO self-test and yield null.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;

@Inaccessible
public class SSLServerSocketBackend
extends ServerSocketBackend
{

    public SSLServerSocketBackend(SSLServerSocket serverSocket)
    {
        super(serverSocket);
        // Only this constructor logs the supported protocols; the port-based one does not.
        TLSUpgradeBackend.getInstance().logSecurityEvent(0, Arrays.toString(serverSocket.getSupportedProtocols()));
    }

    public SSLServerSocketBackend(int port, int backlog, InetAddress bindAddr)
    throws IOException
    {
        super(bindAddr, port, backlog);
        // Checks that the superclass constructor left serverSocket set before any method uses it.
        VMLog.__assert(this.serverSocket != null, "ServerSocketBackend.serverSocket cannot be null!");
    }

    @Override
    protected SSLServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr)
    throws IOException
    {
        try
        {
            // The factory from the default SSLContext is tried first; the cast holds because an
            // SSLServerSocketFactory creates SSLServerSocket instances.
            SSLContext context = SSLContext.getDefault();
            SSLServerSocketFactory ssf = context.getServerSocketFactory();
            return (SSLServerSocket) ssf.createServerSocket(port, backlog, bindAddr);
        }
        catch(NoSuchAlgorithmException ignore)
        { // fall back to the default factory
            VMLog.debug(LogCategory.SECURITY, "SSLContext.getDefault() failed to create a SSLServerSocketFactory or an SSLServerSocket");
            // This factory is used only when SSLContext.getDefault throws
            // NoSuchAlgorithmException; any IOException from either path reaches the caller.
            return (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, bindAddr);
        }
    }

    public void bind(InetAddressStruct addr, int port)
    throws IOException
    {
        InetSocketAddress socketAddress = null;
        // When addr is null the port argument is not used, and bind gets a null address, for which
        // ServerSocket chooses an ephemeral port and a local address.
        if(addr != null)
        {
            InetAddress bindAddress = InetAddressBackend.fromStruct(addr);
            socketAddress = new InetSocketAddress(bindAddress, port);
        }

        serverSocket.bind(socketAddress);
    }

    @Override
    public void bind(InetAddressStruct addr, int port, int backlog)
    throws IOException
    {
        InetSocketAddress socketAddress = null;
        if(addr != null)
        {
            InetAddress bindAddress = InetAddressBackend.fromStruct(addr);
            socketAddress = new InetSocketAddress(bindAddress, port);
        }

        // Same address handling as the two-argument bind, with the backlog passed on to the host
        // socket.
        serverSocket.bind(socketAddress, backlog);
    }

    public Object[] getLocalSocketAddress()
    {
        // Null means the socket is not bound yet, and the method then returns null.
        SocketAddress res = serverSocket.getLocalSocketAddress();
        if(res != null)
        {
            if(res instanceof InetSocketAddress)
            {
                InetSocketAddress raw = (InetSocketAddress)res;
                InetAddressStruct address = InetAddressBackend.toStruct(raw.getAddress());
                int port = raw.getPort();
                // Result layout: index 0 holds the InetAddressStruct and index 1 holds the port as
                // an Integer, e.g. {address, 8443}.
                Object[] result = new Object[2];
                result[0] = address;
                result[1] = port;
                return result;
            }
            else
            {
                // Reports the unexpected address type through the self-test, then returns null if
                // the check does not throw.
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socketaddress type");
                return null;
            }
        }
        else
        { return null; }
    }

    @Override
    public InetAddressStruct getInetAddress()
    { return InetAddressBackend.toStruct(serverSocket.getInetAddress()); }

    @Override
    public int getLocalPort()
    { return serverSocket.getLocalPort(); }

    @SuppressWarnings("resource")
    public SSLSocketBackend accept()
    throws IOException
    {
        // Blocks until a connection arrives, or until the SO_TIMEOUT set with setSoTimeout
        // expires, which throws SocketTimeoutException.
        Socket raw = serverSocket.accept();
        if(raw != null)
        {
            if(raw instanceof SSLSocket)
            { return new SSLSocketBackend((SSLSocket)raw); }
            else
            {
                // A plain Socket from a TLS server socket is reported through the self-test and
                // yields null, not a non-TLS wrapper.
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket type");
                return null;
            }
        }
        else
        { return null; }
    }

    /**
     * tccl is ignored; the call forwards to the no-argument accept.
     */
    @Override
    public SocketBackend accept(Object tccl)
    throws IOException
    { return this.accept(); }

    /**
     * A timeout of 0 means accept waits with no limit.
     */
    public void setSoTimeout(int timeout)
    throws SocketException
    { serverSocket.setSoTimeout(timeout); }

    public int getSoTimeout()
    throws IOException
    { return serverSocket.getSoTimeout(); }

    public void setReuseAddress(boolean reuse)
    throws SocketException
    { serverSocket.setReuseAddress(reuse); }

    public boolean getReuseAddress()
    throws SocketException
    { return serverSocket.getReuseAddress(); }

    @Override
    public String toString()
    { return serverSocket.toString(); }

    public void setReceiveBufferSize(int size)
    throws SocketException
    { serverSocket.setReceiveBufferSize(size); }

    public int getReceiveBufferSize()
    throws SocketException
    { return serverSocket.getReceiveBufferSize(); }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    { serverSocket.setPerformancePreferences(connectionTime, latency, bandwidth); }

    /**
     * These casts throw ClassCastException if serverSocket is not an SSLServerSocket.
     */
    public String[] getEnabledCipherSuites()
    { return ((SSLServerSocket)serverSocket).getEnabledCipherSuites(); }

    public void setEnabledCipherSuites(String[] suites)
    { ((SSLServerSocket)serverSocket).setEnabledCipherSuites(suites); }

    public String[] getSupportedCipherSuites()
    { return ((SSLServerSocket)serverSocket).getSupportedCipherSuites(); }

    public void setEnabledProtocols(String[] protocols)
    { ((SSLServerSocket)serverSocket).setEnabledProtocols(protocols); }

    public String[] getEnabledProtocols()
    { return ((SSLServerSocket)serverSocket).getEnabledProtocols(); }

    public String[] getSupportedProtocols()
    { return ((SSLServerSocket)serverSocket).getSupportedProtocols(); }

    /**
     * Renders the list as one string, e.g. "[TLSv1.2, TLSv1.3]".
     */
    public String getSupportedProtocolsAsString()
    { return Arrays.toString(((SSLServerSocket)serverSocket).getSupportedProtocols()); }

    /**
     * On the host SSLServerSocket, setting need also clears want, and setWantClientAuth clears
     * need.
     */
    public void setNeedClientAuth(boolean need)
    { ((SSLServerSocket)serverSocket).setNeedClientAuth(need); }

    public boolean getNeedClientAuth()
    { return ((SSLServerSocket)serverSocket).getNeedClientAuth(); }

    public void setWantClientAuth(boolean want)
    { ((SSLServerSocket)serverSocket).setWantClientAuth(want); }

    public boolean getWantClientAuth()
    { return ((SSLServerSocket)serverSocket).getWantClientAuth(); }

    public void setUseClientMode(boolean mode)
    { ((SSLServerSocket)serverSocket).setUseClientMode(mode); }

    public boolean getUseClientMode()
    { return ((SSLServerSocket)serverSocket).getUseClientMode(); }

    public void setEnableSessionCreation(boolean flag)
    { ((SSLServerSocket)serverSocket).setEnableSessionCreation(flag); }

    public boolean getEnableSessionCreation()
    { return ((SSLServerSocket)serverSocket).getEnableSessionCreation(); }
}
