package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

/**
 * The console's API discovery request, as the agent interface capability reports it.
 */
public final class AgentDiscoveryRequestAdapter {
    private final ApiDiscoveryRequestStatus requestStatus;

    public AgentDiscoveryRequestAdapter(ApiDiscoveryRequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public boolean shouldDiscover() {
        return requestStatus.shouldDiscover();
    }

    public String getNodeId() {
        return requestStatus.getNodeId();
    }
}
