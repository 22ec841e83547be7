package obnonex.connectivity;

/**
 * The pair of transporters one remote service (console with Elasticsearch, or the portal) offers.
 */
public final class RemoteApi {

    private final EventsTransporter eventsTransporter;
    private final MessageTransporter messageTransporter;

    public RemoteApi(EventsTransporter eventsTransporter, MessageTransporter messageTransporter) {
        this.eventsTransporter = eventsTransporter;
        this.messageTransporter = messageTransporter;
    }

    public EventsTransporter getEventsTransporter() {
        return eventsTransporter;
    }

    public MessageTransporter getMessageTransporter() {
        return messageTransporter;
    }
}
