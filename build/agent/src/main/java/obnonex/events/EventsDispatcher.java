package obnonex.events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import obnonex.connectivity.event.EventSender;

/**
 * Delivers the buffered events in batches. A batch leaves the buffer only once it is delivered,
 * so a failed delivery is tried again with the next call.
 */
public final class EventsDispatcher {

    public static final int DEFAULT_EVENTS_BATCH_SIZE = 100;

    private final EventSender eventSender;
    private final HostEvents hostEvents;
    private volatile int eventsBatchSize = DEFAULT_EVENTS_BATCH_SIZE;

    public EventsDispatcher(EventSender eventSender, HostEvents hostEvents) {
        this.eventSender = eventSender;
        this.hostEvents = hostEvents;
    }

    /**
     * Sizes below one are ignored.
     */
    public void setEventsBatchSize(int eventsBatchSize) {
        if (eventsBatchSize > 0) {
            this.eventsBatchSize = eventsBatchSize;
        }
    }

    /**
     * Sends every buffered event; events without a node id get the given one.
     */
    public void sendSecurityEvents(String nodeId) throws IOException {
        List<SecurityEvent> batch;
        while (!(batch = hostEvents.peek(eventsBatchSize)).isEmpty()) {
            final List<SecurityEvent> toSend = new ArrayList<SecurityEvent>(batch.size());
            for (SecurityEvent event : batch) {
                toSend.add(event.agentId == null ? event.withAgentId(nodeId) : event);
            }
            eventSender.send(nodeId, toSend);
            hostEvents.remove(batch.size());
        }
    }
}
