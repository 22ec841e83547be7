package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.events.EventBufferUsage;

/**
 * A node status report: product, MD5 of the rules in use, event buffer usage, the last event
 * delivery and API discovery state, and with {@link NodeStatusRequestMessageFormat#WITH_NODE_FINGERPRINT}
 * the application and node fingerprints as well.
 */
public class NodeStatusRequestMessage extends RequestMessage {

    private final ControllerApi controllerApi;
    private final NodeStatusRequestMessageFormat format;
    private final Product product;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final EventBufferUsage eventBufferUsage;
    private final EventWriteStatus eventWriteStatus;
    private String jvcRulesMd5;
    private String apiDiscoveryStatus;
    private Long apiDiscoveryTimestamp;

    private NodeStatusRequestMessage(ControllerApi controllerApi, NodeStatusRequestMessageFormat format, Product product,
                                     ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
                                     EventBufferUsage eventBufferUsage, EventWriteStatus eventWriteStatus) {
        this.controllerApi = controllerApi;
        this.format = format;
        this.product = product;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.eventBufferUsage = eventBufferUsage;
        this.eventWriteStatus = eventWriteStatus;
    }

    public static NodeStatusRequestMessage create(ControllerApi controllerApi, NodeStatusRequestMessageFormat format,
                                                  Product product, ApplicationFingerprint applicationFingerprint,
                                                  NodeFingerprint nodeFingerprint, EventBufferUsage eventBufferUsage,
                                                  EventWriteStatus eventWriteStatus) {
        return new NodeStatusRequestMessage(controllerApi, format, product, applicationFingerprint, nodeFingerprint,
                eventBufferUsage, eventWriteStatus);
    }

    public void setJvcRulesMd5(String jvcRulesMd5) {
        this.jvcRulesMd5 = jvcRulesMd5;
    }

    public void setApiDiscoveryStatus(String apiDiscoveryStatus) {
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    public void setApiDiscoveryTimestamp(long apiDiscoveryTimestamp) {
        this.apiDiscoveryTimestamp = apiDiscoveryTimestamp;
    }

    @Override
    protected JSONObject toJson() {
        final JSONObject json = productJson(product);
        json.put("rulesMd5", jvcRulesMd5);
        final JSONObject buffer = new JSONObject();
        buffer.put("capacity", (long) eventBufferUsage.getCapacity());
        buffer.put("used", (long) eventBufferUsage.getUsed());
        buffer.put("dropped", eventBufferUsage.getDropped());
        json.put("eventBuffer", buffer);
        json.put("eventWriteStatus", eventWriteStatus.name());
        if (apiDiscoveryStatus != null) {
            json.put("apiDiscoveryStatus", apiDiscoveryStatus);
            json.put("apiDiscoveryTimestamp", apiDiscoveryTimestamp);
        }
        if (format == NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT) {
            // The flat API versions take the fingerprints inline, version 2 nested.
            if (controllerApi == ControllerApi.V2) {
                json.put("application", applicationJson(applicationFingerprint));
                json.put("node", nodeJson(nodeFingerprint));
            } else {
                json.putAll(applicationJson(applicationFingerprint));
                json.putAll(nodeJson(nodeFingerprint));
            }
        }
        return json;
    }
}
