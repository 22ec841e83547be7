package obnonex.connectivity;

import java.io.IOException;

import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

/**
 * Delivers security events and API discovery messages to the events server (Elasticsearch or the
 * portal).
 */
public interface EventsTransporter {

    /**
     * Throws when the events server cannot be reached or refuses the request.
     */
    void testConnectivity() throws IOException;

    /**
     * Sends the events as one JSON array in the V1 format.
     */
    EventsInFormatV1BulkPureJsonResponseMessage postJsonEvents(Iterable<SecurityEvent> events, int sizeHint) throws IOException;

    /**
     * Sends the events as an Elasticsearch bulk request into daily indices of the given name.
     */
    ElasticsearchBulkResponseMessage postLegacyEvents(String indexName, String nodeId, Iterable<SecurityEvent> events,
                                                      int sizeHint, SecurityEventFormats.EventFormat eventFormat) throws IOException;

    void sendApiDiscoveryMessage(String message) throws IOException;
}
