package obnonex.controller.messages;

/**
 * The outcome of the last delivery of events, reported with the node status.
 */
public enum EventWriteStatus {
    NONE,
    SUCCESS,
    FAILURE
}
