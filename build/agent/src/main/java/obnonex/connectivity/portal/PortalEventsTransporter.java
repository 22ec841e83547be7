/*
 * Sends security events and API discovery records to the portal service, and checks that its
 * events endpoint answers. Every request goes through the AwsHttpTransport that PortalRemoteApi
 * builds with its own authenticator, so null is passed where per-call credentials would go. Event
 * batches are gzip-encoded and posted to the events route. Discovery messages go unencoded to a
 * separate route as a one-element JSON array. All bodies are UTF-8, and the object keeps only the
 * two references given to its constructor.
 */
package obnonex.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.api.ApiDiscoveryResponseHandler;
import obnonex.connectivity.api.DummyStatusCodeHandler;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

public class PortalEventsTransporter implements EventsTransporter {
    /**
     * Shared by the connectivity check and both event posts; only API discovery uses its own
     * route.
     */
    private static final String EVENTS_API_ROUTE = "/events/2";
    private static final String API_DISCOVERY_URL = "/api_discovery/1";

    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final AwsHttpTransport httpTransport;
    private final HttpConnection httpConnection;

    public PortalEventsTransporter(HttpConnection httpConnection,
                                   AwsHttpTransport httpTransport) throws ControllerException {
        this.httpConnection = httpConnection;
        this.httpTransport = httpTransport;
    }

    @Override
    public void testConnectivity() throws IOException {
        // Unlike the Elasticsearch variant, the HEAD probe targets the events route itself rather
        // than a root path, with no headers and no body.
        URL endpointUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        httpTransport.query(null,
                HttpRequestMethod.HEAD,
                endpointUrl,
                new HashMap<String, String>(),
                DummyStatusCodeHandler.HTTP_HANDLER);
    }

    @Override
    public EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(Iterable<SecurityEvent> events, int sizeHint) throws IOException {
        final String request = SecurityEventFormats.makeRequestV1(events, sizeHint);
        final URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

        // Event batches are handed to the transport with GZIP encoding, applied to the UTF-8 bytes
        // of the request built above.
        return httpTransport.send(null,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                request.getBytes(IO_CHARSET),
                ContentEncoder.GZIP,
                SecurityEventFormats.JSON_V1_RESPONSE_PARSER);
    }

    @Override
    public ElasticsearchBulkResponseMessage postLegacyEvents(String indexName,
                                                             String nodeId, Iterable<SecurityEvent> events, int sizeHint,
                                                             SecurityEventFormats.EventFormat eventFormat) throws IOException {
        final SecurityEventFormats.LegacyRequest legacyRequest = SecurityEventFormats.createRequest(nodeId, events, eventFormat, indexName);
        final URL targetUrl = httpConnection.absoluteURL(EVENTS_API_ROUTE);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        final ElasticsearchBulkResponseMessage response = httpTransport.send(null,
                HttpRequestMethod.POST,
                targetUrl,
                headers,
                legacyRequest.request.getBytes(IO_CHARSET),
                ContentEncoder.GZIP,
                SecurityEventFormats.LEGACY_RESPONSE_PARSER);

        // Stamps the number of messages built into the request onto the parsed response, so
        // callers can compare it with the results the service reports.
        response.setRequestedElementCount(legacyRequest.messageCount);

        return response;
    }

    @Override
    public void sendApiDiscoveryMessage(String message) throws IOException {
        final URL endpointUrl = httpConnection.absoluteURL(API_DISCOVERY_URL);
        final Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
        httpTransport.send(null,
                HttpRequestMethod.POST,
                endpointUrl,
                headers,
                ("[" + message + "]").getBytes(IO_CHARSET),
                ContentEncoder.NO_ENCODING,
                ApiDiscoveryResponseHandler.HTTP_HANDLER);
    }
}
