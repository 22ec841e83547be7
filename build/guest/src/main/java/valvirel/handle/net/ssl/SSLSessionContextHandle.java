/*
 * Adapts a host-side SSL session context to javax.net.ssl.SSLSessionContext. Cache size and
 * timeout calls pass through, session ids become an Enumeration, and looked-up sessions are
 * wrapped in SSLSessionHandle objects that report this handle as their context.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLSession;

import valvirel.core.cache.Pair;
import valvirel.host.net.ssl.SSLSessionBackend;
import valvirel.host.net.ssl.SSLSessionContextBackend;

@Inaccessible
public class SSLSessionContextHandle implements javax.net.ssl.SSLSessionContext {
  private final SSLSessionContextBackend backend;

  SSLSessionContextHandle(SSLSessionContextBackend backend) {
    this.backend = backend;
  }

  public int getSessionCacheSize() {
    return backend.getSessionCacheSize();
  }

  public int getSessionTimeout() {
    return backend.getSessionTimeout();
  }

  public void setSessionCacheSize(int size) {
    backend.setSessionCacheSize(size);
  }

  public void setSessionTimeout(int size) {
    backend.setSessionTimeout(size);
  }

  public Enumeration<byte[]> getIds() {
    byte[][] ids = backend.getIds();
    // Arrays.asList gives a fixed-size view over the returned array, which Collections.enumeration
    // then walks in order.
    List<byte[]> idsList = Arrays.asList(ids);

    return Collections.enumeration(idsList);
  }

  public SSLSession getSession(byte[] sessionId) {
    SSLSessionBackend session = backend.getSession(sessionId);
    if(session == null) {
      return null;
    }

    // reuse the wrapper made last time for the same backend session
    Pair last = backend.lastGuestSession;
    // This is an identity comparison against a single cached entry. Repeated lookups of one
    // session return the same wrapper and its stored values, but a lookup of another session
    // replaces the entry.
    if((last != null) && (last.keyRef == session)) {
      return (SSLSession)(last.valueRef);
    }

    SSLSession guestSession = new SSLSessionHandle(session, this);
    backend.lastGuestSession = new Pair(session, guestSession);

    return guestSession;
  }
}
