package obnonex.controller.messages;

import java.util.ArrayList;
import java.util.List;

import com.obnonex.json.simple.JSONObject;

/**
 * The console's view of the node: {"status": text, "name": agent name, "apiVersions": [numbers],
 * "eventsBatchSize": number, "triggerApiDiscovery": boolean}. The not-found, unauthorized and
 * forbidden answers carry none of these.
 */
public class NodeStatusResponseMessage implements ResponseMessage {

    private enum Kind { OK, NOT_FOUND, UNAUTHORIZED, FORBIDDEN }

    private final Kind kind;
    private String nodeStatus;
    private String name;
    private final List<Long> apiVersions = new ArrayList<Long>();
    private Integer eventsBatchSize;
    private boolean triggerApiDiscovery;

    public NodeStatusResponseMessage() {
        this(Kind.OK);
    }

    private NodeStatusResponseMessage(Kind kind) {
        this.kind = kind;
    }

    public static NodeStatusResponseMessage notFound() {
        return new NodeStatusResponseMessage(Kind.NOT_FOUND);
    }

    public static NodeStatusResponseMessage unAuthorized() {
        return new NodeStatusResponseMessage(Kind.UNAUTHORIZED);
    }

    public static NodeStatusResponseMessage forbidden() {
        return new NodeStatusResponseMessage(Kind.FORBIDDEN);
    }

    @Override
    public void readJson(JSONObject json) {
        nodeStatus = (String) json.get("status");
        name = (String) json.get("name");
        final Object versions = json.get("apiVersions");
        if (versions instanceof List) {
            for (Object version : (List<?>) versions) {
                if (version instanceof Number) {
                    apiVersions.add(((Number) version).longValue());
                }
            }
        }
        final Object batchSize = json.get("eventsBatchSize");
        if (batchSize instanceof Number) {
            eventsBatchSize = ((Number) batchSize).intValue();
        }
        triggerApiDiscovery = Boolean.TRUE.equals(json.get("triggerApiDiscovery"));
    }

    public boolean isNotFound() {
        return kind == Kind.NOT_FOUND;
    }

    public boolean isUnAuthorized() {
        return kind == Kind.UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return kind == Kind.FORBIDDEN;
    }

    public String getNodeStatus() {
        return nodeStatus;
    }

    public String getName() {
        return name;
    }

    public List<Long> getApiVersions() {
        return apiVersions;
    }

    public Integer getEventsBatchSize() {
        return eventsBatchSize;
    }

    public boolean isTriggerApiDiscovery() {
        return triggerApiDiscovery;
    }

    @Override
    public String toString() {
        return "NodeStatusResponseMessage{" + kind + ", status=" + nodeStatus + ", name=" + name + ", apiVersions="
                + apiVersions + ", eventsBatchSize=" + eventsBatchSize + ", triggerApiDiscovery=" + triggerApiDiscovery + '}';
    }
}
