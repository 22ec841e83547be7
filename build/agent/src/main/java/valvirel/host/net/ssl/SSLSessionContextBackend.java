/*
 * Wraps a host SSLSessionContext so callers get SSLSessionBackend objects instead of host
 * sessions, and passes session ids, timeouts and cache size straight through to it. getSession
 * keeps only the most recent host session and its wrapper in one Pair field. A lookup that
 * resolves to that same session returns the same wrapper, and any other session replaces the
 * cached pair.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import valvirel.core.cache.Pair;

@Inaccessible
public class SSLSessionContextBackend {

    private final SSLSessionContext hostSessionContext;
    // cached pair of last accessed SSLSession and its SSLSessionBackend
    private Pair lastHostSession;

    public Pair lastGuestSession;

    public SSLSessionContextBackend(SSLSessionContext hostSessionContext) {
        this.hostSessionContext = hostSessionContext;
    }

    public SSLSessionBackend getSession(byte[] bytes) {
        SSLSession hostSession = hostSessionContext.getSession(bytes);
        if (hostSession == null) {
            return null;
        }
        // The field is read once into a local, so the key test and the value cast use the same
        // Pair even if another thread swaps the field. The match is by identity, not equals.
        Pair lastAccess = lastHostSession; // atomic read and cache
        if (lastAccess != null && lastAccess.keyRef == hostSession) {
            return (SSLSessionBackend)lastAccess.valueRef;
        }
        SSLSessionBackend sslSessionBackend = new SSLSessionBackend(hostSession);
        lastHostSession = new Pair(hostSession, sslSessionBackend);
        return sslSessionBackend;
    }

    public byte[][] getIds() {
        // Collections.list drains the Enumeration into a list. A context with no cached sessions
        // yields a zero-length outer array, not null.
        List<byte[]> list = Collections.list(hostSessionContext.getIds());
        byte[][] ret = new byte[list.size()][];
        return list.toArray(ret);
    }

    public void setSessionTimeout(int i) {
        hostSessionContext.setSessionTimeout(i);
    }

    public int getSessionTimeout() {
        return hostSessionContext.getSessionTimeout();
    }

    public void setSessionCacheSize(int i) {
        hostSessionContext.setSessionCacheSize(i);
    }

    public int getSessionCacheSize() {
        return hostSessionContext.getSessionCacheSize();
    }
}
