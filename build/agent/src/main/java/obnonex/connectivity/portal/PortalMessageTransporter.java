/*
 * Carries node-management calls to the portal: status updates, node registration, and downloading
 * a node's rule set into a file, each over the shared AwsHttpTransport. Routes come from the
 * ControllerApi version passed in each call and are resolved against the injected HttpConnection.
 * Request bodies and media types come from the message objects and are sent with no encoding.
 * Unlike the events transporter, these calls pass the caller's BasicAuthentication through to the
 * transport. Static helpers prepare a raw HttpURLConnection by turning off caching and redirects,
 * forcing TLS 1.2 on HTTPS, and adding a token header.
 */
package obnonex.connectivity.portal;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.safezone.Logger;

public class PortalMessageTransporter implements MessageTransporter {
    private final AwsHttpTransport httpTransport;
    private final HttpConnection httpConnection;

    public PortalMessageTransporter(HttpConnection httpConnection,
                                    AwsHttpTransport httpTransport) throws ControllerException {
        this.httpTransport = httpTransport;
        this.httpConnection = httpConnection;
    }

    @Override
    public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization,
                                                       ControllerApi apiVersion,
                                                       String nodeId,
                                                       NodeStatusRequestMessage request) throws IOException {
        // The route depends on both the API version and the node id, so each node's status is sent
        // to its own resource.
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.putNodeStatusRoute(nodeId));
        // Headers follow the message's own media type rather than a fixed JSON default, so
        // differently encoded messages can share this method.
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.PUT,
                endpointUrl,
                headers,
                request.getBytes(),
                ContentEncoder.NO_ENCODING,
                NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization,
                                                    ControllerApi apiVersion,
                                                    RequestMessage request) throws IOException {
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.postRegisterNodeRoute());
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.POST,
                endpointUrl,
                headers,
                request.getBytes(),
                ContentEncoder.NO_ENCODING,
                RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public void fetchRulesToFile(BasicAuthentication basicAuthentication,
                                 ControllerApi apiVersion,
                                 String nodeId,
                                 File target) throws IOException {
        // Rules are fetched per node, from a route chosen by the API version.
        final URL endpointUrl = httpConnection.absoluteURL(apiVersion.getRulesRoute(nodeId));
        final Map<String, String> headers = new HashMap<String, String>();
        // Only binary content is requested; FileDownloadHandler writes the response body to target
        // rather than parsing it, and nothing is returned.
        headers.put("Accept", "application/octet-stream");

        httpTransport.query(basicAuthentication,
                HttpRequestMethod.GET,
                endpointUrl,
                headers,
                new FileDownloadHandler(target));
    }


    /**
     * Forces the use of TLS 1.2 if supported.
     *
     * @param logger         the logger
     * @param conn          the connection to check and enforce TLS protocol
     */
    public static void forceTls12IfSupported(final Logger logger, final HttpURLConnection conn) {
        try {
            // The cast fails for plain HTTP connections, and that ClassCastException is caught and
            // ignored. Such connections are left unchanged, and only HTTPS ones reach Tls12Utils.
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException cce) {
            // HttpURLConnection is not HttpsURLConnection
        }
    }

    public static void customizeConnection(final HttpURLConnection conn) {
        // With caching off and redirects not followed, each request goes to the server, and any
        // 3xx reply comes back to the caller instead of being followed to another location.
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
    }

    /**
     * Adds the json web token (jwt) to the HttpUrlConnection if it is present.
     *
     * @param conn     the connection to add the jwt header too, non-null
     * @param jsonWebToken the jwt to add to the http request, non-null
     */
    public static void setJsonWebToken(final HttpURLConnection conn, final JsonWebToken jsonWebToken) {
        // When the token is absent no header is set, so the request goes out without the header
        // rather than with an empty value.
        if( jsonWebToken.isPresent() ) {
            conn.setRequestProperty("X-WTK-Token", jsonWebToken.getValue());
        }
    }

    /**
     * Returns the base URL of the configured connection, against which every route in this class
     * is resolved.
     */
    public String getHttpConnectionUrl() { return httpConnection.getUrl(); }
}
