package obnonex.controller.messages;

/**
 * The answer to a JSON array of V1 events. It has no body; its status code alone tells that the
 * events were taken.
 */
public class EventsInFormatV1BulkPureJsonResponseMessage {
}
