package obnonex.apip;

/**
 * Whether the console asked for API discovery, and the node id the result belongs to. The agent
 * core reads it through the API discovery request capability.
 */
public final class SimpleDiscoveryRequestStatus {

    private static final SimpleDiscoveryRequestStatus INSTANCE = new SimpleDiscoveryRequestStatus();

    private volatile boolean shouldDiscover;
    private volatile String nodeId;

    /**
     * The discovery request of this JVM.
     */
    public static SimpleDiscoveryRequestStatus getInstance() {
        return INSTANCE;
    }

    public boolean shouldDiscover() {
        return shouldDiscover;
    }

    public void setShouldDiscover(boolean shouldDiscover) {
        this.shouldDiscover = shouldDiscover;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
