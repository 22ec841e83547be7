package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;

/**
 * Registration of a new node for the legacy and version 1 APIs: product, application and node
 * fields side by side in one flat object.
 */
public class RegisterNodeRequestMessage extends RequestMessage {

    protected final Product product;
    protected final ApplicationFingerprint applicationFingerprint;
    protected final NodeFingerprint nodeFingerprint;

    public RegisterNodeRequestMessage(Product product, ApplicationFingerprint applicationFingerprint,
                                      NodeFingerprint nodeFingerprint) {
        this.product = product;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
    }

    @Override
    protected JSONObject toJson() {
        final JSONObject json = new JSONObject();
        json.putAll(productJson(product));
        json.putAll(applicationJson(applicationFingerprint));
        json.putAll(nodeJson(nodeFingerprint));
        return json;
    }
}
