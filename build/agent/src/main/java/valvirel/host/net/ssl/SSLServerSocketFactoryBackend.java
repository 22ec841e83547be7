/*
 * Wraps a host SSLServerSocketFactory so each created socket is returned as an
 * SSLServerSocketBackend. Every create variant passes the host socket through newBackend, which
 * turns null into null and reports any non-TLS server socket through the CRYPTO self-test.
 * Interface addresses arrive as InetAddressStruct and are converted before the host call.
 */
package valvirel.host.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

public final class SSLServerSocketFactoryBackend
{
    /**
     * Set once by the package-level constructor, so only code in this package can create a
     * wrapper.
     */
    private final SSLServerSocketFactory factory;

    SSLServerSocketFactoryBackend(SSLServerSocketFactory fac)
    {factory = fac;}

    public String[] getDefaultCipherSuites()
    {return factory.getDefaultCipherSuites();}

    public String[] getSupportedCipherSuites()
    {return factory.getSupportedCipherSuites();}

    /**
     * The SSLServerSocketBackend constructor logs the socket's supported protocols, so each
     * wrapped socket is logged once here.
     */
    private SSLServerSocketBackend newBackend(ServerSocket s)
    throws IOException
    {
        if(s != null)
        {
            if(s instanceof SSLServerSocket)
                return new SSLServerSocketBackend((SSLServerSocket) s);
            else
            {
                // Returns null after the self-test report if the check does not throw.
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type ");
                return null;
            }
        }
        else
            return null;
    }

    /**
     * The host socket is created unbound and must be bound before accept.
     */
    public SSLServerSocketBackend createServerSocket()
    throws IOException
    {return newBackend(factory.createServerSocket());}

    public SSLServerSocketBackend createServerSocket(int port)
    throws IOException
    {return newBackend(factory.createServerSocket(port));}

    public SSLServerSocketBackend createServerSocket(int port, int backlog)
    throws IOException
    {return newBackend(factory.createServerSocket(port, backlog));}

    /**
     * iface is converted with InetAddressBackend.fromStruct before the host factory sees it.
     */
    public SSLServerSocketBackend createServerSocket(int port, int backlog, InetAddressStruct iface)
    throws IOException
    {return newBackend(factory.createServerSocket(port, backlog, InetAddressBackend.fromStruct(iface)));}

}
