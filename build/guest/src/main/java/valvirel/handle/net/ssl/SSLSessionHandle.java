/*
 * Exposes a host-side SSL session backend as a javax.net.ssl.SSLSession. Identity, cipher suite,
 * timing, buffer size and peer queries forward to the backend. Principals and certificates are
 * converted by GuestSerialUtils, and any failure in the peer queries is rethrown through
 * throwAsGuest. Application values live only in this wrapper, in a map created on first use and
 * reached through synchronized methods that send bind and unbind events to listener values.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.Principal;
import java.util.HashMap;
import java.util.Set;

import valvirel.host.net.ssl.SSLSessionBackend;

@Inaccessible
public final class SSLSessionHandle implements javax.net.ssl.SSLSession {
  private final SSLSessionBackend backend;
  private final javax.net.ssl.SSLSessionContext context;
  /**
   * Null until getValues first runs; it is read and written only while holding this object's lock.
   */
  private HashMap<String, Object> values;

  SSLSessionHandle(SSLSessionBackend backend, javax.net.ssl.SSLSessionContext context) {
    this.backend = backend;
    this.context = context;
  }

  public byte[] getId() {
    return backend.getId();
  }

  public Principal getLocalPrincipal() {
    return GuestSerialUtils.toPrincipal(backend.getLocalPrincipal());
  }

  public Principal getPeerPrincipal() throws javax.net.ssl.SSLPeerUnverifiedException {
    try {
      return GuestSerialUtils.toPrincipal(backend.getPeerPrincipal());
    } catch (Exception failed) {
      // The throw in front of throwAsGuest lets the compiler treat this path as ending, and the
      // type argument names the checked exception the method declares.
      throw GuestSerialUtils.<javax.net.ssl.SSLPeerUnverifiedException>throwAsGuest(failed);
    }
  }

  public boolean isValid() {
    return backend.isValid();
  }

  public void invalidate() {
    backend.invalidate();
  }
  
  public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws javax.net.ssl.SSLPeerUnverifiedException {
    try {
      return 
        GuestSerialUtils.toJavaxX509Certificates(backend.getPeerCertificateChain());
    } catch (Exception failed) {
      throw GuestSerialUtils.<javax.net.ssl.SSLPeerUnverifiedException>throwAsGuest(failed);
    }
  }

  public java.security.cert.Certificate[] getPeerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
    try {
      return GuestSerialUtils.toCertificates(backend.getPeerCertificates());
    } catch (Exception failed) {
      throw GuestSerialUtils.<javax.net.ssl.SSLPeerUnverifiedException>throwAsGuest(failed);
    }
  }

  public java.security.cert.Certificate[] getLocalCertificates() {
    return GuestSerialUtils.toCertificates(backend.getLocalCertificates());
  }

  public javax.net.ssl.SSLSessionContext getSessionContext() {
    return context;
  }

  public int getApplicationBufferSize() {
    return backend.getApplicationBufferSize();
  }

  public String getCipherSuite() {
    return backend.getCipherSuite();
  }

  public long getCreationTime() {
    return backend.getCreationTime();
  }

  public long getLastAccessedTime() {
    return backend.getLastAccessedTime();
  }

  public int getPacketBufferSize() {
    return backend.getPacketBufferSize();
  }

  public int getPeerPort() {
    return backend.getPeerPort();
  }

  public String getProtocol() {
    return backend.getProtocol();
  }

  public String getPeerHost() {
    return backend.getPeerHost();
  }

  public String toString() {
    return backend.toString();
  }

  /**
   * Not synchronized itself; every caller is a synchronized method, which keeps the lazy creation
   * to one map.
   */
  private HashMap<String, Object> getValues() {
    if(values == null) {
      values = new HashMap<String, Object>();
    }
    
    return values;
  }

  public synchronized void putValue(String name, Object value) {
    // Null names and null values are both rejected before the map is touched, so no listener is
    // notified.
    if(name == null || value == null) {
      throw new IllegalArgumentException("arguments can not be null");
    }
    
    // Replacing a value notifies the old one first: putValue("k", a) then putValue("k", b) calls
    // a.valueUnbound, then b.valueBound. Putting the same listener again unbinds and then rebinds
    // it.
    Object prev = getValues().put(name, value);
    if(prev instanceof javax.net.ssl.SSLSessionBindingListener) {
      ((javax.net.ssl.SSLSessionBindingListener)prev).valueUnbound 
        (new javax.net.ssl.SSLSessionBindingEvent(this, name));
    }
    
    if(value instanceof javax.net.ssl.SSLSessionBindingListener) {
      ((javax.net.ssl.SSLSessionBindingListener)value).valueBound
        (new javax.net.ssl.SSLSessionBindingEvent(this, name));
    }
  }

  public synchronized Object getValue(String name) {
    return getValues().get(name);
  }

  public synchronized void removeValue(String name) {
    // Removing an absent name gets null from the map and fires no event.
    Object prev = getValues().remove(name);
    if(prev instanceof javax.net.ssl.SSLSessionBindingListener) {
      ((javax.net.ssl.SSLSessionBindingListener)prev).valueUnbound 
        (new javax.net.ssl.SSLSessionBindingEvent(this, name));
    }
  }

  public synchronized String[] getValueNames() {
    Set keys = getValues().keySet();
    // The zero-length array makes toArray allocate a String array of the right size; with no
    // values the result is empty.
    return (String[])keys.toArray(new String[]{});
  }
}
