/*
 * Bridges JSSE trust checks to a guest-provided TrustManagerAccessor. Host X509Certificate chains
 * are serialized to DER byte arrays before they are handed to the accessor. The accessor's
 * accepted issuers are decoded back to certificates. The accessor lazily creates and keeps one
 * TrustManagerImpl bound to itself, so getBackend hands out a single trust manager per accessor.
 */
package valvirel.host.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * x509 trust manager as a backend for a delegation to a guest implementation instance.
 */
public class TrustManagerImpl implements X509TrustManager {
    /**
     * Every check and query delegates to this accessor. A CertificateException it throws reaches
     * JSSE unchanged and rejects the peer.
     */
    private final TrustManagerAccessor accessor;

    /** Guest extends this for an intrinsified method implementation. */
    public abstract static class TrustManagerAccessor {
        /**
         * Null until the first getBackend call. After that the same instance is returned every
         * time.
         */
        private TrustManagerImpl backend;

        public abstract void checkClientTrusted(byte[][] chainDer, String authType) throws CertificateException;
        public abstract void checkServerTrusted(byte[][] chainDer, String authType) throws CertificateException;
        public abstract byte[][] getAcceptedIssuers();

        TrustManagerImpl getBackend() {
            if (backend == null) {
                backend = new TrustManagerImpl(this);
            }
            return backend;
        }
    }

    TrustManagerImpl(TrustManagerAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Each certificate becomes one DER byte array, so a chain of length 3 arrives as
        // byte[3][], in the same order as chain.
        accessor.checkClientTrusted(HostSerialUtils.toBytes(chain), authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        accessor.checkServerTrusted(HostSerialUtils.toBytes(chain), authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The accessor returns DER-encoded certificates, and each entry is decoded back to an
        // X509Certificate for JSSE.
        return HostSerialUtils.toX509Certificates(accessor.getAcceptedIssuers());
    }
}
