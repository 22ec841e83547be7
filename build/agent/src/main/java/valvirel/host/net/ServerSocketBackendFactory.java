/*
 * Chooses the backend for a server socket request: an SSLServerSocketBackend when SSL is asked
 * for, otherwise a plain ServerSocketBackend. The struct overload first converts its
 * InetAddressStruct to an InetAddress.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;

import valvirel.host.net.ssl.SSLServerSocketBackend;

@Inaccessible
public class ServerSocketBackendFactory {
    public static ServerSocketBackend createServerSocketBackend(InetAddress localAddr,int localPort,int backlog,boolean sslServerSocket) throws IOException {

        if (sslServerSocket) {
            // The SSL constructor takes port and backlog before the address, unlike the plain one.
            return new SSLServerSocketBackend(localPort, backlog, localAddr);
        } else {
            return new ServerSocketBackend(localAddr, localPort, backlog);
        }
    }

    public static ServerSocketBackend createServerSocketBackend(InetAddressStruct inetAddress,int localPort,int backlog,boolean sslServerSocket) throws IOException {
        return createServerSocketBackend(InetAddressBackend.fromStruct(inetAddress), localPort, backlog, sslServerSocket);
    }
}
