/*
 * Delivers security events and API discovery records to an Elasticsearch cluster through its bulk
 * endpoint, and checks that the cluster answers. Each method builds a request body, encodes it as
 * UTF-8, resolves a route against the injected HttpConnection and hands it to the shared
 * HttpTransport. The same credentials go with every call, along with a response handler or parser
 * chosen for that call. The class holds only final references set in the constructor, so its
 * methods can be called in any order.
 */
package obnonex.connectivity.mc;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.http.HttpTransport;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

public class MCEventTransporter implements EventsTransporter {
    private static final String ES_CLUSTER_ROOT = "/";
    private static final String BULK_REQUEST_MARKER = "_bulk";
    /**
     * Resolves to "/_bulk". The JSON, legacy and API discovery posts all target this one route,
     * while the connectivity check uses the cluster root instead.
     */
    private static final String EVENTS_API_ROUTE = "/" + BULK_REQUEST_MARKER;

    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final HttpTransport httpTransport;
    private final HttpConnection httpConnection;
    /**
     * Declared as BasicAuthentication but filled with the ElasticsearchCredentials passed in; this
     * same object is sent with every request.
     */
    private final BasicAuthentication elasticsearchCredentials;

    public MCEventTransporter(HttpConnection httpConnection,
                              ElasticsearchCredentials elasticsearchCredentials,
                              HttpTransport httpTransport) {
        this.httpConnection = httpConnection;
        this.httpTransport = httpTransport;
        this.elasticsearchCredentials = elasticsearchCredentials;
    }

    @Override
    public void testConnectivity() throws IOException {
        // A HEAD request against the cluster root, with an empty header map and no body, checks
        // reachability; any IOException from the transport propagates to the caller.
        URL endpointUrl = httpConnection.absoluteURL(ES_CLUSTER_ROOT);
        httpTransport.query(elasticsearchCredentials,
                            HttpRequestMethod.HEAD,
                            endpointUrl,
                            new HashMap<String, String>(),
                            DummyStatusCodeHandler.HTTP_HANDLER);
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        // sizeHint is used only by the request builder; the target route is the same whatever its
        // value.
        final String request = SecurityEventFormats.makeRequestV1(events, sizeHint);
        final URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        return httpTransport.send(elasticsearchCredentials,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                request.getBytes(IO_CHARSET),
                SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(String indexName,
                                                             String nodeId, Iterable<SecurityEvent> events, int sizeHint,
                                                             SecurityEventFormats.EventFormat eventFormat) throws IOException {
        // createRequest returns both the bulk body and the number of messages it holds, and that
        // count is needed after the send.
        final SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(nodeId, events, eventFormat, indexName);
        final URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        final ElasticsearchBulkResponseMessage response = httpTransport.send(elasticsearchCredentials,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                legacyRequest.request.getBytes(IO_CHARSET),
                SecurityEventFormats.LEGACY_RESPONSE_PARSER);

        // Stamps the count computed while building the request onto the parsed response, so
        // callers can compare how many elements were requested with what the cluster reports.
        response.setRequestedElementCount(legacyRequest.messageCount);

        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(String message) throws IOException {
        // The bulk format needs an action line naming the index, then the document line, each
        // ended by a newline. For message {"a":1} the body is the action line, a newline, {"a":1}
        // and a final newline, so the message must be a single line of JSON.
        final String payload = "{\"index\":{\"_index\": \"api_discovery\"}}" + "\n" + message + "\n";

        final URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        // The reply goes to ApiDiscoveryResponseHandler and nothing is returned to the caller.
        httpTransport.send(elasticsearchCredentials,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                payload.getBytes(IO_CHARSET),
                ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
