package obnonex.controller.messages;

/**
 * How much a node status request tells: the status alone, or also the application and node
 * fingerprints.
 */
public enum NodeStatusRequestMessageFormat {
    MINIMAL,
    WITH_NODE_FINGERPRINT
}
