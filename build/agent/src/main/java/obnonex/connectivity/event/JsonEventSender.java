package obnonex.connectivity.event;

import java.io.IOException;
import java.util.List;

import obnonex.connectivity.EventsTransporter;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

/**
 * Sends events as one JSON array in the V1 format; the status code alone tells success.
 */
public final class JsonEventSender implements EventSender {

    private static final int EVENT_SIZE_HINT = 512;

    private final EventsTransporter eventsTransporter;
    private final Logger logger;

    public JsonEventSender(EventsTransporter eventsTransporter, Logger logger) {
        this.eventsTransporter = eventsTransporter;
        this.logger = logger;
    }

    @Override
    public void send(String nodeId, List<SecurityEvent> events) throws IOException {
        eventsTransporter.postJsonEvents(events, events.size() * EVENT_SIZE_HINT);
        logger.debug("Sent " + events.size() + " events");
    }
}
