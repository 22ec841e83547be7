/*
 * Sends HTTP requests, adding length, encoding, authentication and organisation headers, and hands
 * the response to a caller-supplied handler. send and query both run through exchange, query with
 * no body. exchange writes into the caller's header map, lets the authenticator add its data,
 * opens the connection with fixed timeouts and no redirects, may force TLS 1.2, writes the encoded
 * body, then connects. A token returned in X-WTK-Token is stored with the authenticator before
 * parsing, and TLS handshake failures are logged and rethrown.
 */
package obnonex.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.connectivity.http.UrlConnectionHttpResponse;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public final class AwsHttpTransport {

    /**
     * Connect timeout of 20 seconds and read timeout of 50 seconds, applied to every connection.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50000;

    private final Logger logger;
    private final AwsHttpAuthenticator authenticator;
    private final String orgId;
    private final String controllerModeLabel;

    /**
     * The authenticator is shared across calls; tokens from responses are written back into it, so
     * later requests use the latest one.
     */
    public AwsHttpTransport(AwsHttpAuthenticator authenticator,
                            String orgId,
                            Logger logger,
                            String controllerModeLabel) {
        this.authenticator = authenticator;
        this.orgId = orgId;
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
    }

    public <T> T send(BasicAuthentication authentication,
                      HttpRequestMethod method,
                      URL destination,
                      Map<String, String> headers,
                      byte[] content,
                      ContentEncoder encoder,
                      HttpResponseHandler<T> responseHandler) throws IOException {
        // headers must be mutable, and a non-null content needs a non-null encoder.
        return exchange(authentication, method, destination, headers, content, encoder, responseHandler);
    }

    public <T> T query(BasicAuthentication authentication,
                       HttpRequestMethod method,
                       URL destination,
                       Map<String, String> headers,
                       HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, null, null, responseHandler);
    }

    private <T> T exchange(BasicAuthentication authentication,
                           HttpRequestMethod method,
                           URL destination,
                           Map<String, String> headers,
                           byte[] content,
                           ContentEncoder encoder,
                           HttpResponseHandler<T> responseHandler) throws IOException {
        if (content != null) {
            // Content-Length is the size of the unencoded content array.
            headers.put("Content-Length", Integer.toString(content.length));
            if (encoder.getContentEncoding() != null) {
                headers.put("Content-Encoding", encoder.getContentEncoding());
            }
        }

        // The AGENT_NOT_REGISTERED value, like null, means no X-WTK-Auth header is sent.
        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            headers.put("X-WTK-Auth", authentication.basicAuthFormat());
        }
        headers.put("X-WTK-OrgId", orgId);

        // Runs after all other headers are set, so the authenticator sees the final header set
        // together with the body.
        authenticator.addAuthenticationData(destination, method, headers, content);

        final HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
        customizeConnection(conn);
        forceTls12IfSupported(logger, conn);
        conn.setDoInput(true);
        // Output is enabled only when there is a body, so query requests never open an output
        // stream.
        conn.setDoOutput(content != null);
        conn.setRequestMethod(method.name());

        // Copied after the authenticator ran, so the headers it added are sent too.
        for (String headerKey : headers.keySet()) {
            conn.setRequestProperty(headerKey, headers.get(headerKey));
        }

        if (content != null) {
            // getOutputStream connects implicitly, so in that case the later connect() call has no
            // further effect.
            OutputStream connStream = conn.getOutputStream();
            try {
                encoder.writeTo(content, connStream);
            } finally {
                connStream.close();
            }
        }

        try {
            conn.connect();

            final String responseJsonWebToken = conn.getHeaderField("X-WTK-Token");
            // A missing or blank token header leaves the authenticator's stored token unchanged.
            if (!StringUtils.isBlank(responseJsonWebToken)) {
                JsonWebToken jsonWebToken = JsonWebToken.makeFromValue(responseJsonWebToken);
                authenticator.setJsonWebToken(jsonWebToken);
            }

            return responseHandler.parseResponse(new UrlConnectionHttpResponse(conn));
        } catch (SSLHandshakeException handshakeException) {
            // Logged and then rethrown, so the caller still receives the handshake failure.
            logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));

            throw handshakeException;
        } finally {
            // Runs whether parsing succeeds, the handler throws, or the handshake fails.
            conn.disconnect();
        }
    }

    private static void customizeConnection(HttpURLConnection conn) {
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx status reaches the response handler, which for the
        // handlers above is rejected as non-200.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
    }

    private static void forceTls12IfSupported(Logger logger, HttpURLConnection conn) {
        /* only secure connections can be forced to TLSv1.2 */
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }

        try {
            // Tls12Utils only changes the socket factory on hosts flagged as Java 7 or older where
            // TLS 1.2 is available; a ClassCastException leaves the connection unchanged.
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException cex) {
            /* ignored - the connection is left as it is */
        }
    }
}
