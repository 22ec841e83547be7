package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;

/**
 * Registration of a new node for API version 2 (message format 1): the product, application and
 * node fields in nested objects "product", "application" and "node".
 */
public class RegisterNodeRequestMessageV1 extends RegisterNodeRequestMessage {

    public RegisterNodeRequestMessageV1(Product product, ApplicationFingerprint applicationFingerprint,
                                        NodeFingerprint nodeFingerprint) {
        super(product, applicationFingerprint, nodeFingerprint);
    }

    @Override
    protected JSONObject toJson() {
        final JSONObject json = new JSONObject();
        json.put("messageVersion", 1L);
        json.put("product", productJson(product));
        json.put("application", applicationJson(applicationFingerprint));
        json.put("node", nodeJson(nodeFingerprint));
        return json;
    }
}
