/*
 * Creates client SSL sockets by forwarding each request to a host-side factory backend and
 * wrapping its result with SSLSocketHandle.newSocket and the SSLContext from construction.
 * Addresses are converted to InetAddressStruct on the way in. Layering over an existing socket
 * first digs out that socket's host SocketBackend: the nested PrivilegedAccessor reads the
 * socket's SocketImpl, which must be a SocketImplFrontend, and its attached backend is handed to
 * the host factory.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.SocketImplFrontend;
import valvirel.host.net.SocketBackend;
import valvirel.host.net.ssl.SSLSocketBackend;
import valvirel.host.net.ssl.SSLSocketFactoryBackend;

public class SSLSocketFactoryImpl extends SSLSocketFactory {
  private final SSLSocketFactoryBackend backend;
  private final SSLContext context;

  SSLSocketFactoryImpl(SSLSocketFactoryBackend factory, SSLContext context) {
    this.backend = factory;
    this.context = context;
  }

  /**
   * Layers SSL over an already created socket; with s null, a null backend socket is passed on and
   * the host factory decides what to do.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    SocketBackend socketToUse = null;

    if(s != null) {
      socketToUse = getSocketBackend(s);
    }

    SSLSocketBackend socket = backend.createSocket(socketToUse, host, port, autoClose);
    return SSLSocketHandle.newSocket(socket, context);
  }

  private static SocketBackend getSocketBackend(Socket socket) throws IOException {
    if(socket == null) {
      return null;
    }

    // Socket has no public getter for its SocketImpl, so the nested accessor makes the call.
    SocketImpl impl = PrivilegedAccessor.getImpl(socket);

    // Sockets not built on SocketImplFrontend cannot be layered; once the self-test hook returns,
    // an IOException is always thrown.
    if(!(impl instanceof SocketImplFrontend)) {
      BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket type");
      throw new IOException("Socket error");
    }

    SocketImplFrontend ourImpl = (SocketImplFrontend)impl;
    SocketBackend socketBackend = ourImpl.getAttachedBackend();

    // A frontend with no attached backend only reaches the self-test hook. If that returns, null
    // goes back and the host factory sees the same input as for no socket.
    if(socketBackend == null) {
      BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket state");
    }

    return socketBackend;
  }

  public String[] getDefaultCipherSuites() {
    return backend.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return backend.getSupportedCipherSuites();
  }

  public Socket createSocket() throws IOException {
    SSLSocketBackend socket = backend.createSocket();
    return SSLSocketHandle.newSocket(socket, context);
  }

  public Socket createSocket(java.lang.String host, int port) throws IOException, UnknownHostException {
    SSLSocketBackend socket = backend.createSocket(host, port);
    return SSLSocketHandle.newSocket(socket, context);
  }

  public Socket createSocket(java.lang.String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
    SSLSocketBackend socket = backend.createSocket
      (host, port, InetAddressHandle.toStruct(localHost), localPort);
    return SSLSocketHandle.newSocket(socket, context);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocketBackend socket = backend.createSocket
      (InetAddressHandle.toStruct(host), port);
    return SSLSocketHandle.newSocket(socket, context);
  }

  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
            throws IOException {
    SSLSocketBackend socket = backend.createSocket
      (InetAddressHandle.toStruct(host), port, InetAddressHandle.toStruct(localHost), localPort);
    return SSLSocketHandle.newSocket(socket, context);
  }

  @Inaccessible
  static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
    /**
     * Calls create on the frontend, where stream selects a stream socket over a datagram one, as
     * in SocketImpl.
     */
    static void create(SocketImplFrontend impl, boolean stream) throws IOException {
      impl.create(stream);
    }

    static SocketImpl getImpl(Socket prime) throws IOException {
      return prime.getImpl();
    }
  }
}
