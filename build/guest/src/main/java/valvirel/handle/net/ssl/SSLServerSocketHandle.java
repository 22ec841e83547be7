/*
 * Presents a host-side SSL server socket backend as a javax.net.ssl.SSLServerSocket, forwarding
 * binding, socket options, cipher suite, protocol and client-auth settings to that backend.
 * Addresses cross the boundary as InetAddressStruct values, converted by InetAddressHandle in both
 * directions. Instances come only from newServerSocket. The accept method wraps each accepted
 * backend socket in SSLSocketHandle with the same SSLContext, which is the only use of that
 * context here.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLContext;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.net.InetAddressHandle;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ssl.SSLServerSocketBackend;
import valvirel.host.net.ssl.SSLSocketBackend;

@Inaccessible
public class SSLServerSocketHandle extends javax.net.ssl.SSLServerSocket {
  private final SSLServerSocketBackend backend;
  private final SSLContext context;

  /**
   * Returns null for a null backend, so factory callers pass the absence on instead of wrapping
   * nothing.
   */
  static SSLServerSocketHandle newServerSocket(SSLServerSocketBackend socket, SSLContext context) throws IOException {
    if(socket == null) {
      return null;
    }

    return new SSLServerSocketHandle(socket, context);
  }
    
  private SSLServerSocketHandle(SSLServerSocketBackend socket, SSLContext context) throws IOException {
    // The inherited socket state is left unbound; the overridden methods below read and change
    // backend, not that inherited state.
    super();
    this.backend = socket;
    this.context = context;
  }

  public void bind(SocketAddress local) throws IOException {
    // If the self-test hook returns instead of failing, a null address still goes on below, while
    // any other address type fails at the cast.
    if(!(local instanceof InetSocketAddress)) {
      // only InetSocketAddress is supported
      BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket address type");
    }

    InetAddressStruct host = null;
    int port = 0;

    // A null address binds with host null and port 0, and the backend interprets that pair.
    if(local != null) {
      InetSocketAddress inet = (InetSocketAddress)local;
      host = InetAddressHandle.toStruct(inet.getAddress());
      port = inet.getPort();
    }

    backend.bind(host, port);
  }
    
  public void bind(SocketAddress local, int backlog) throws IOException {
    if(!(local instanceof InetSocketAddress)) {
      // only InetSocketAddress is supported
      BuiltInSelfTest.CRYPTO.failIfEnabled("unknown socket address type");
    }

    InetAddressStruct host = null;
    int port = 0;

    if(local != null) {
      InetSocketAddress inet = (InetSocketAddress)local;
      host = InetAddressHandle.toStruct(inet.getAddress());
      port = inet.getPort();
    }

    // Same conversion as bind(SocketAddress), with the backlog forwarded as given.
    backend.bind(host, port, backlog);
  }

  public SocketAddress getLocalSocketAddress() {
    // The backend answers with a two-element array, the address struct at index 0 and the boxed
    // port at index 1, or with null, which is returned unchanged.
    Object[] raw = backend.getLocalSocketAddress();
    if(raw == null) {
      return null;
    }

    InetAddress host = InetAddressHandle.fromStruct((InetAddressStruct)(raw[0]));
    int port = ((Integer)(raw[1])).intValue();

    return new InetSocketAddress(host, port);
  }

  public InetAddress getInetAddress() {
    InetAddressStruct struct = backend.getInetAddress();
    if(struct == null) {
      return null;
    }

    return InetAddressHandle.fromStruct(struct);
  }

  public int getLocalPort() {
    return backend.getLocalPort();
  }

  public Socket accept() throws IOException {
    // The backend socket is wrapped with the context kept from construction.
    SSLSocketBackend socket = backend.accept();
    return SSLSocketHandle.newSocket(socket, context);
  }

  public void close() throws IOException {
    backend.close();
  }

  public boolean isBound() {
    return backend.isBound();
  }

  public boolean isClosed() {
    return backend.isClosed();
  }

  public void setSoTimeout(int timeout) throws SocketException {
    backend.setSoTimeout(timeout);
  }

  public int getSoTimeout() throws IOException {
    return backend.getSoTimeout();
  }

  public void setReuseAddress(boolean on) throws SocketException {
    backend.setReuseAddress(on);
  }

  public boolean getReuseAddress() throws SocketException {
    return backend.getReuseAddress();
  }

  public String toString() {
    // For a socket bound on port 8443 this gives SSLServerSocket[addr= followed by
    // getInetAddress() and ,localport=8443]; before binding the fixed unbound text is returned.
    if(!isBound()) {
      return "SSLServerSocket[unbound]";
    }

    return "SSLServerSocket[addr="+getInetAddress()+",localport="+getLocalPort()+"]";
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    backend.setReceiveBufferSize(size);
  }

  public int getReceiveBufferSize() throws SocketException {
    return backend.getReceiveBufferSize();
  }

  public ServerSocketChannel getChannel() {
    // No NIO channel backs these sockets, so none is returned.
    return null;
  }

  public void setPerformancePreferences(int time,int latency,int bandwidth) {
    backend.setPerformancePreferences(time, latency, bandwidth);
  }

  /**
   * The cipher suite, protocol and client-mode settings below pass straight through to backend,
   * which holds them.
   */
  public String[] getEnabledCipherSuites() {
    return backend.getEnabledCipherSuites();
  }

  public String[] getSupportedProtocols() {
    return backend.getSupportedProtocols();
  }

  public void setEnabledProtocols(String[] protocols) {
    backend.setEnabledProtocols(protocols);
  }

  public String[] getSupportedCipherSuites() {
    return backend.getSupportedCipherSuites();
  }

  public void setEnabledCipherSuites(String[] suites) {
    backend.setEnabledCipherSuites(suites);
  }

  public String[] getEnabledProtocols() {
    return backend.getEnabledProtocols();
  }

  public boolean getUseClientMode() {
    return backend.getUseClientMode();
  }

  public boolean getNeedClientAuth() {
    return backend.getNeedClientAuth();
  }

  public boolean getWantClientAuth() {
    return backend.getWantClientAuth();
  }

  public boolean getEnableSessionCreation() {
    return backend.getEnableSessionCreation();
  }

  public void setNeedClientAuth(boolean mode) {
    backend.setNeedClientAuth(mode);
  }

  public void setWantClientAuth(boolean mode) {
    backend.setWantClientAuth(mode);
  }

  public void setUseClientMode(boolean mode) {
    backend.setUseClientMode(mode);
  }

  public void setEnableSessionCreation(boolean mode) {
    backend.setEnableSessionCreation(mode);
  }
}
