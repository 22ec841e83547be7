package valvirel.host.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;

import valvirel.core.cache.Pair;

/** SSL context backend is a wrapper around host's SSLContext. */
public final class SSLContextBackend {
    private final SSLContext hostContext;

    // cached pairs of the last host session contexts and their backends
    private Pair lastHostClientSession;
    private Pair lastHostServerSession;

    public Pair lastGuestClientSession;
    public Pair lastGuestServerSession;

    private SSLContextBackend(SSLContext hostContext) {
        this.hostContext = hostContext;
    }

    public static SSLContextBackend getDefault() throws NoSuchAlgorithmException {
        return new SSLContextBackend(SSLContext.getDefault());
    }

    public static SSLContextBackend getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContextBackend(SSLContext.getInstance(protocol));
    }

    public static SSLContextBackend getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return new SSLContextBackend(SSLContext.getInstance(protocol, provider));
    }

    /**
     * Null arrays and null entries pass through as null, so the host context falls back to its
     * default managers. Without a guest SecureRandom the host context picks its own default.
     */
    public void init(KeyManagerImpl.KeyManagerAccessor[] keyManagers,
                     TrustManagerImpl.TrustManagerAccessor[] trustManagers,
                     boolean nullRandom) throws KeyManagementException {
        KeyManager[] hostKeyManagers = null;
        if (keyManagers != null) {
            hostKeyManagers = new KeyManager[keyManagers.length];
            for (int i = 0; i < keyManagers.length; i++) {
                hostKeyManagers[i] = (keyManagers[i] != null) ? keyManagers[i].getBackend() : null;
            }
        }

        TrustManager[] hostTrustManagers = null;
        if (trustManagers != null) {
            hostTrustManagers = new TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                hostTrustManagers[i] = (trustManagers[i] != null) ? trustManagers[i].getBackend() : null;
            }
        }

        hostContext.init(hostKeyManagers, hostTrustManagers, nullRandom ? null : new SecureRandom());
    }

    public String getProtocol() {
        return hostContext.getProtocol();
    }

    /** Returns the name of the host context's provider. */
    public String getProvider() {
        return hostContext.getProvider().getName();
    }

    public SSLSocketFactoryBackend getSocketFactory() {
        return new SSLSocketFactoryBackend(hostContext.getSocketFactory());
    }

    public SSLServerSocketFactoryBackend getServerSocketFactory() {
        return new SSLServerSocketFactoryBackend(hostContext.getServerSocketFactory());
    }

    public SSLEngineBackend createSSLEngine() {
        return new SSLEngineBackend(hostContext.createSSLEngine());
    }

    public SSLEngineBackend createSSLEngine(String peerHost, int peerPort) {
        return new SSLEngineBackend(hostContext.createSSLEngine(peerHost, peerPort));
    }

    /**
     * Returns null when the host has no client session context. The same host context gives the
     * same backend object, so the guest can reuse its handle.
     */
    public SSLSessionContextBackend getClientSessionContext() {
        SSLSessionContext hostSessionContext = hostContext.getClientSessionContext();
        if (hostSessionContext == null) {
            return null;
        }
        Pair last = lastHostClientSession; // atomic read and cache
        if (last != null && last.keyRef == hostSessionContext) {
            return (SSLSessionContextBackend) last.valueRef;
        }
        SSLSessionContextBackend backend = new SSLSessionContextBackend(hostSessionContext);
        lastHostClientSession = new Pair(hostSessionContext, backend);
        return backend;
    }

    /** Same as getClientSessionContext, for the server side. */
    public SSLSessionContextBackend getServerSessionContext() {
        SSLSessionContext hostSessionContext = hostContext.getServerSessionContext();
        if (hostSessionContext == null) {
            return null;
        }
        Pair last = lastHostServerSession;
        if (last != null && last.keyRef == hostSessionContext) {
            return (SSLSessionContextBackend) last.valueRef;
        }
        SSLSessionContextBackend backend = new SSLSessionContextBackend(hostSessionContext);
        lastHostServerSession = new Pair(hostSessionContext, backend);
        return backend;
    }
}
