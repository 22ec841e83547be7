package obnonex.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.portal.PortalMessageTransporter;
import obnonex.safezone.Logger;

/**
 * Plain HTTP(S) transport of the management console and Elasticsearch, with basic
 * authentication in the Authorization header and the trust settings of {@link HttpConnection}.
 */
public final class DefaultHttpTransport implements HttpTransport {

    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50000;

    private final Logger logger;
    private final String controllerModeLabel;

    public DefaultHttpTransport(Logger logger, String controllerModeLabel) {
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
    }

    @Override
    public <T> T send(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                      Map<String, String> headers, byte[] content, HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, content, responseHandler);
    }

    @Override
    public <T> T query(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                       Map<String, String> headers, HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, null, responseHandler);
    }

    private <T> T exchange(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                           Map<String, String> headers, byte[] content, HttpResponseHandler<T> responseHandler) throws IOException {
        // The unregistered-agent placeholder and credentials without a user send no header.
        if (authentication != null && authentication.basicAuthFormat() != null) {
            headers.put("Authorization", authentication.basicAuthFormat());
        }

        logger.debug(method + " " + destination);
        final HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
        PortalMessageTransporter.customizeConnection(conn);
        if (conn instanceof HttpsURLConnection) {
            HttpConnection.secure((HttpsURLConnection) conn);
        }
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
        conn.setDoInput(true);
        conn.setDoOutput(content != null);
        conn.setRequestMethod(method.name());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }

        try {
            if (content != null) {
                conn.setFixedLengthStreamingMode(content.length);
                final OutputStream out = conn.getOutputStream();
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
            }
            conn.connect();
            return responseHandler.parseResponse(new UrlConnectionHttpResponse(conn));
        } catch (SSLHandshakeException handshakeException) {
            logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));
            throw handshakeException;
        } finally {
            conn.disconnect();
        }
    }
}
