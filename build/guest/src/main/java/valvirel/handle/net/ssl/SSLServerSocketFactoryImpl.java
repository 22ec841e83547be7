/*
 * Implements the SSL server socket factory by passing every creation and cipher suite query to a
 * host-side factory backend. Each backend server socket it gets back is wrapped by
 * SSLServerSocketHandle.newServerSocket together with the SSLContext given at construction, so
 * every socket made here carries that same context on to the sockets it accepts.
 */
package valvirel.handle.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import valvirel.handle.net.InetAddressHandle;
import valvirel.host.net.ssl.SSLServerSocketBackend;
import valvirel.host.net.ssl.SSLServerSocketFactoryBackend;

public class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
  private final SSLServerSocketFactoryBackend backend;
  private final SSLContext context;

  /**
   * Package-private, so only code in this package builds factories; the backend and context are
   * kept for the factory's lifetime.
   */
  SSLServerSocketFactoryImpl(SSLServerSocketFactoryBackend factory, SSLContext context) {
    this.backend = factory;
    this.context = context;
  }

  public String[] getDefaultCipherSuites() {
    return backend.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return backend.getSupportedCipherSuites();
  }

  public ServerSocket createServerSocket() throws IOException {
    SSLServerSocketBackend guestSocket = backend.createServerSocket();
    // A null backend socket comes back as null rather than as a wrapper.
    return SSLServerSocketHandle.newServerSocket(guestSocket, context);
  }

  public ServerSocket createServerSocket(int port) throws IOException {
    SSLServerSocketBackend guestSocket = backend.createServerSocket(port);
    return SSLServerSocketHandle.newServerSocket(guestSocket, context);
  }

  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    SSLServerSocketBackend guestSocket = backend.createServerSocket(port, backlog);
    return SSLServerSocketHandle.newServerSocket(guestSocket, context);
  }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
    SSLServerSocketBackend guestSocket = backend.createServerSocket(port, backlog, 
                                                                    InetAddressHandle.toStruct(ifAddress));
    return SSLServerSocketHandle.newServerSocket(guestSocket, context);
  }
}
