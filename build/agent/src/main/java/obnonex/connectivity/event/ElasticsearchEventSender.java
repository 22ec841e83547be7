package obnonex.connectivity.event;

import java.io.IOException;
import java.util.List;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

/**
 * Sends events as an Elasticsearch bulk request in the given format into daily indices of one
 * name. A response that does not account for every event as stored is a failure.
 */
public final class ElasticsearchEventSender implements EventSender {

    /**
     * Estimated bytes per event, for the initial request buffer.
     */
    private static final int EVENT_SIZE_HINT = 512;

    private final EventsTransporter eventsTransporter;
    private final Logger logger;
    private final String indexName;
    private final SecurityEventFormats.EventFormat eventFormat;

    public ElasticsearchEventSender(EventsTransporter eventsTransporter, Logger logger, String indexName,
                                    SecurityEventFormats.EventFormat eventFormat) {
        this.eventsTransporter = eventsTransporter;
        this.logger = logger;
        this.indexName = indexName;
        this.eventFormat = eventFormat;
    }

    @Override
    public void send(String nodeId, List<SecurityEvent> events) throws IOException {
        final ElasticsearchBulkResponseMessage response =
                eventsTransporter.postLegacyEvents(indexName, nodeId, events, events.size() * EVENT_SIZE_HINT, eventFormat);
        logger.debug("Sent " + events.size() + " events: " + response);
        if (!response.isSuccessful()) {
            throw new IOException("Elasticsearch did not store all events: " + response);
        }
    }
}
