package obnonex.events;

/**
 * One security event as the agent core reports it: the CEF line, the node id, the five CEF header
 * fields (product, version, rule, event type, severity) and the extension key/value pairs.
 */
public final class SecurityEvent {

    public final long time;
    public final String message;
    public final String agentId;
    public final String[] headers;
    public final String[][] extensions;

    public SecurityEvent(long time, String message, String agentId, String[] headers, String[][] extensions) {
        this.time = time;
        this.message = message;
        this.agentId = agentId;
        this.headers = headers;
        this.extensions = extensions;
    }

    /**
     * The same event with the given node id, used when the core did not know it yet.
     */
    public SecurityEvent withAgentId(String nodeId) {
        return new SecurityEvent(time, message, nodeId, headers, extensions);
    }
}
