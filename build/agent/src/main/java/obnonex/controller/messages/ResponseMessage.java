package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * A response that is read from a JSON object body.
 */
public interface ResponseMessage {

    void readJson(JSONObject json);
}
