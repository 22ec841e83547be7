package obnonex.controller.messages;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

/**
 * The answer to an Elasticsearch bulk request: {"errors": boolean, "items": [{"index":
 * {"status": code, ...}}, ...]}. It is successful when no item failed and every event sent has
 * an item.
 */
public class ElasticsearchBulkResponseMessage implements ResponseMessage {

    private boolean errors;
    private int itemCount;
    private int failedItemCount;
    private int requestedElementCount;

    @Override
    public void readJson(JSONObject json) {
        errors = Boolean.TRUE.equals(json.get("errors"));
        final Object items = json.get("items");
        if (items instanceof JSONArray) {
            for (Object item : (JSONArray) items) {
                itemCount++;
                if (item instanceof JSONObject) {
                    for (Object action : ((JSONObject) item).values()) {
                        final Object status = action instanceof JSONObject ? ((JSONObject) action).get("status") : null;
                        if (!(status instanceof Number) || ((Number) status).intValue() < 200 || ((Number) status).intValue() > 299) {
                            failedItemCount++;
                        }
                    }
                }
            }
        }
    }

    public void setRequestedElementCount(int requestedElementCount) {
        this.requestedElementCount = requestedElementCount;
    }

    public boolean isSuccessful() {
        return !errors && failedItemCount == 0 && itemCount == requestedElementCount;
    }

    @Override
    public String toString() {
        return "ElasticsearchBulkResponseMessage{requested=" + requestedElementCount + ", items=" + itemCount
                + ", failed=" + failedItemCount + ", errors=" + errors + '}';
    }
}
