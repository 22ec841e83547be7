package obnonex.connectivity.event;

import java.io.IOException;
import java.util.List;

import obnonex.events.SecurityEvent;

/**
 * Sends one batch of events in the format the server expects; throws unless all were taken.
 */
public interface EventSender {

    void send(String nodeId, List<SecurityEvent> events) throws IOException;
}
