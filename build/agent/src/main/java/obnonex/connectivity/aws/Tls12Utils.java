package obnonex.connectivity.aws;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * Utility class for forcing TLS v1.2 on older versions of Java SDK.
 */
public final class Tls12Utils {

    /**
     * Trying to force TLS 1.2 will throw a {@link NoSuchAlgorithmException} if Java does not support it.
     * In which case uses default TLS protocol.
     */
    public static final String TLS_V1_2 = "TLSv1.2";

    /**
     * Null means not yet queried; after that, the first result is reused.
     */
    private static Boolean isTls12Supported;

    /**
     * Queries and caches if TLSv1.2 is supported by Java SDK.
     *
     * @return {@code true} if TLS v1.2 is supported
     */
    public static boolean isTls12Supported() {
        if (isTls12Supported == null) {
            try {
                SSLContext.getInstance(TLS_V1_2);
                isTls12Supported = Boolean.TRUE;
            } catch (NoSuchAlgorithmException ignore) {
                isTls12Supported = Boolean.FALSE;
            }
        }
        return isTls12Supported;
    }

    public static void forceTls12IfSupported(Logger logger, HttpsURLConnection secureConn) {
        // Only Java 7 or older hosts are changed; newer ones keep their default protocol
        // selection.
        if (!Configuration.IS_HOST_JAVA_7_MINUS) {
            return;
        } else if (!isTls12Supported()) {
            return;
        }

        if (forceTls12IfSupported(secureConn)) {
            logger.debug("Forcing TLSv1.2 was successful");
        } else {
            logger.debug("Forcing TLSv1.2 has failed");
        }
    }

    private static boolean forceTls12IfSupported(HttpsURLConnection secureConn) {
        try {
            final SSLContext sslContext = SSLContext.getInstance(TLS_V1_2);

            // Null key and trust managers make the context use the default ones.
            sslContext.init(null, null, new SecureRandom());

            secureConn.setSSLSocketFactory(sslContext.getSocketFactory());

            return true;
        } catch (NoSuchAlgorithmException | KeyManagementException ignore) {
            // On failure, the connection keeps its existing socket factory.
            return false;
        }
    }
}
