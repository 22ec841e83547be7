package obnonex.connectivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import obnonex.controller.Controller;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Configuration;

/**
 * Builds request URLs against one destination. The destination is read on every call, so a host
 * change of the destination applies to the next request. HTTPS connections check the server's
 * certificate against oceanic.trustStore (else the JVM's trust store), or not at all with
 * ControllerSSLCertificateValidation=false.
 */
public class HttpConnection {

    private final HttpDestinationImpl destination;
    /** The port of the {@link Relay} on localhost that carries the requests, or 0 for none. */
    private final int relayPort;

    public HttpConnection(HttpDestinationImpl destination) {
        this(destination, 0);
    }

    public HttpConnection(HttpDestinationImpl destination, int relayPort) {
        this.destination = destination;
        this.relayPort = relayPort;
    }

    /**
     * Scheme, host and port, e.g. "http://localhost:8080", without a trailing slash.
     */
    public String getUrl() {
        if (relayPort > 0) {
            return "http://localhost:" + relayPort;
        }
        String host = destination.getHost();
        // IPv6 literals need brackets in a URL.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = '[' + host + ']';
        }
        return (destination.isSecure() ? "https" : "http") + "://" + host + ':' + destination.getPort();
    }

    /**
     * The URL of a route that starts with '/'.
     */
    public URL absoluteURL(String route) throws MalformedURLException {
        return new URL(getUrl() + route);
    }

    /**
     * The TLS sockets of the trust settings, made for the first connection that needs them: the
     * settings don't change while the agent runs.
     */
    private static volatile SSLSocketFactory settingsSocketFactory;

    /**
     * Applies the trust store and certificate validation settings to a connection; without them it
     * keeps the JVM's defaults.
     */
    public static void secure(HttpsURLConnection conn) throws IOException {
        final ObnonexProperties settings = Configuration.OBNONEX_PROPERTIES;
        final boolean validate = settings.getObnonexBooleanOrTrue(Controller.PROPERTY_CONTROLLER_SSL_VALIDATION);
        final String trustStore = settings.getObnonexProperty(ObnonexProperties.PROPERTY_TRUST_STORE);
        if (validate && trustStore == null) {
            return;
        }
        if (settingsSocketFactory == null) {
            settingsSocketFactory = socketFactory(trustStore,
                    settings.getObnonexProperty(ObnonexProperties.PROPERTY_TRUST_STORE_PASSWORD), validate);
        }
        conn.setSSLSocketFactory(settingsSocketFactory);
        if (!validate) {
            conn.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
    }

    /**
     * TLS sockets that trust the certificates of the trust store given (a null store: the JVM's),
     * or, when validate is false, any certificate.
     */
    public static SSLSocketFactory socketFactory(String trustStore, String password, boolean validate) throws IOException {
        try {
            TrustManager[] trust = null;
            if (!validate) {
                trust = new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            } else if (trustStore != null) {
                final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                final InputStream in = new FileInputStream(trustStore);
                try {
                    store.load(in, password == null ? null : password.toCharArray());
                } finally {
                    in.close();
                }
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                trust = factory.getTrustManagers();
            }
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException failed) {
            throw new IOException(failed);
        }
    }
}
