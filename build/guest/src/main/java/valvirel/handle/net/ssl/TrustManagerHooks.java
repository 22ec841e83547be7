/*
 * Adapts a guest TrustManager to the host's TrustManagerImpl.TrustManagerAccessor. getAccessor
 * returns null for null and otherwise a fresh TrustManagerAccessorImpl on each call. The wrapper
 * turns byte-array certificate chains into X509Certificate objects for the checks and turns
 * accepted issuers back into byte arrays.
 */
package valvirel.handle.net.ssl;

import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import valvirel.host.net.ssl.TrustManagerImpl;

public class TrustManagerHooks {

    public static class TrustManagerAccessorImpl extends TrustManagerImpl.TrustManagerAccessor {

        private final TrustManager manager;

        TrustManagerAccessorImpl(TrustManager trustManager) {
            manager = trustManager;
        }

        /**
         * A manager that is not an X509TrustManager makes both checks return without throwing. A
         * CertificateException from an X509TrustManager propagates to the caller.
         */
        public void checkClientTrusted(byte[][] chain, String authType) throws CertificateException {
            if (manager instanceof X509TrustManager) {
                ((X509TrustManager) manager).checkClientTrusted(GuestSerialUtils.toX509Certificates(chain), authType);
            }
        }

        public void checkServerTrusted(byte[][] chain, String authType) throws CertificateException {
            if (manager instanceof X509TrustManager) {
                ((X509TrustManager) manager).checkServerTrusted(GuestSerialUtils.toX509Certificates(chain), authType);
            }
        }

        /**
         * Returns null for a manager that is not an X509TrustManager.
         */
        public byte[][] getAcceptedIssuers() {
            if (manager instanceof X509TrustManager) {
                return GuestSerialUtils.toBytes(((X509TrustManager) manager).getAcceptedIssuers());
            }
            return null;
        }

    }

    public static TrustManagerImpl.TrustManagerAccessor getAccessor(TrustManager trustManager) {
        if (trustManager == null) {
            return null;
        }
        return new TrustManagerAccessorImpl(trustManager);
    }

}
