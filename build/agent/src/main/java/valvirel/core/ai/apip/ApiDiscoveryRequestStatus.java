package valvirel.core.ai.apip;

/**
 * Capability that tells whether the console asked for an API discovery, and for which node.
 */
public interface ApiDiscoveryRequestStatus {

    boolean shouldDiscover();

    String getNodeId();
}
