package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryCallback;

/**
 * Passes discovery progress to the agent interface capability. A completed discovery goes as one
 * line of JSON: {"nodeId": id, "discoveredAt": epoch ms, "endpoints": [mappings]}.
 */
public final class AgentDiscoveryStatusCallbackAdapter implements DiscoveryStatusCallback {
    private final ApiDiscoveryCallback apiDiscovery;
    private final AgentDiscoveryRequestAdapter discoveryRequest;

    public AgentDiscoveryStatusCallbackAdapter(ApiDiscoveryCallback apiDiscovery, AgentDiscoveryRequestAdapter discoveryRequest) {
        this.apiDiscovery = apiDiscovery;
        this.discoveryRequest = discoveryRequest;
    }

    @Override
    public void discoveryStarted() {
        apiDiscovery.discoveryStarted();
    }

    @Override
    public void discoveryFailed(String reason) {
        apiDiscovery.discoveryFailed(reason);
    }

    @Override
    public void discoveryCompleted(String[] endpoints) {
        final StringBuilder json = new StringBuilder("{\"nodeId\":");
        appendString(json, discoveryRequest.getNodeId());
        json.append(",\"discoveredAt\":").append(System.currentTimeMillis()).append(",\"endpoints\":[");
        for (int i = 0; i < endpoints.length; i++) {
            if (i > 0) {
                json.append(',');
            }
            appendString(json, endpoints[i]);
        }
        apiDiscovery.discoveryCompleted(json.append("]}").toString());
    }

    private static void appendString(StringBuilder json, String value) {
        if (value == null) {
            json.append("null");
            return;
        }
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }
}
