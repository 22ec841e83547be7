package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * The answer to a registration: {"nodeId": number, "password": text}.
 */
public class RegisterNodeResponseMessage implements ResponseMessage {

    private Long nodeId;
    private String password;

    @Override
    public void readJson(JSONObject json) {
        final Object id = json.get("nodeId");
        if (id instanceof Number) {
            nodeId = ((Number) id).longValue();
        } else if (id instanceof String && ((String) id).matches("[0-9]+")) {
            nodeId = Long.valueOf((String) id);
        }
        password = (String) json.get("password");
    }

    public boolean isNodeIdSet() {
        return nodeId != null;
    }

    public String getNodeIdString() {
        return nodeId == null ? null : nodeId.toString();
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out.
        return "RegisterNodeResponseMessage{nodeId=" + nodeId + '}';
    }
}
