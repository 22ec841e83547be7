/*
 * Wraps a host SSLSocketFactory so that every socket it produces comes back as an
 * SSLSocketBackend. Struct addresses are converted to host InetAddress values on the way in. Each
 * createSocket overload calls the matching host factory method and passes its result through one
 * helper. That helper turns a null socket, or one that is not an SSLSocket, into a null return.
 */
package valvirel.host.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.SocketBackend;

/** Socket factory backend is a wrapper around host's SSLSocketFactory. */
public final class SSLSocketFactoryBackend {
    /**
     * Set once by the package-private constructor and never reassigned. Every factory call depends
     * on it being non-null.
     */
    private SSLSocketFactory hostSslsf;

    SSLSocketFactoryBackend(SSLSocketFactory hostSslsf) {
        this.hostSslsf = hostSslsf;
    }

    public SSLSocketBackend createSocket(SocketBackend socket,
                                         String host, int port, boolean autoClose)
            throws IOException {
        Socket hostSocket = null;
        if (socket != null) {
            // Unwraps the guest-side backend to its plain host Socket so TLS can be layered over
            // an existing connection.
            hostSocket = socket.getSocket();
        }
        // With autoClose true, closing the returned SSL socket also closes the underlying
        // hostSocket.
        Socket hostSslsock = hostSslsf.createSocket(hostSocket, host, port, autoClose);
        return newSocketBackend(hostSslsock);
    }

    public String[] getDefaultCipherSuites() {
        return hostSslsf.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return hostSslsf.getSupportedCipherSuites();
    }

    /**
     * A host factory that hands back a plain Socket fires the self-test hook when it is enabled.
     * Otherwise the caller sees null, the same as for a null host socket.
     */
    private static SSLSocketBackend newSocketBackend(Socket hostSslsock) throws IOException {
        SSLSocketBackend sslsock = null;
        if (hostSslsock != null) {
            if (hostSslsock instanceof SSLSocket) {
                sslsock = new SSLSocketBackend((SSLSocket)hostSslsock);
            }
            else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket");
            }
        }
        return sslsock;
    }

    public SSLSocketBackend createSocket() throws IOException {
        // The host socket is unconnected, so connect or bind must be called on the returned
        // backend before any I/O.
        Socket hostSslsock = hostSslsf.createSocket();
        return newSocketBackend(hostSslsock);
    }

    /** Returns the created socket ref. @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int) */
    public SSLSocketBackend createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket hostSslsock = hostSslsf.createSocket(host, port);
        return newSocketBackend(hostSslsock);
    }

    /** Returns the created socket ref. @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int) */
    public SSLSocketBackend createSocket(String host, int port,
                                         InetAddressStruct localHost, int localPort)
            throws IOException, UnknownHostException {
        // localHost is converted through the same struct bridge as remote addresses, and localPort
        // 0 lets the host pick an ephemeral port.
        Socket hostSslsock = hostSslsf.createSocket(host, port, InetAddressBackend.fromStruct(localHost), localPort);
        return newSocketBackend(hostSslsock);
    }

    /** Returns the created socket ref. @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int) */
    public SSLSocketBackend createSocket(InetAddressStruct address, int port)
            throws IOException {
        Socket hostSslsock = hostSslsf.createSocket(InetAddressBackend.fromStruct(address), port);
        return newSocketBackend(hostSslsock);
    }

    /** Returns the created socket ref. @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int) */
    public SSLSocketBackend createSocket(InetAddressStruct address, int port,
                                         InetAddressStruct localAddress, int localPort)
            throws IOException {
        Socket hostSslsock = hostSslsf.createSocket(InetAddressBackend.fromStruct(address), port,
                InetAddressBackend.fromStruct(localAddress), localPort);
        return newSocketBackend(hostSslsock);
    }
}
