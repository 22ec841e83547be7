package obnonex.controller.messages;

import java.nio.charset.Charset;

import com.obnonex.json.simple.JSONObject;

import obnonex.Product;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.controller.ApplicationFingerprint;

/**
 * A request body sent to the console or portal as a UTF-8 JSON object.
 */
public abstract class RequestMessage {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String getMediaType() {
        return CommonHttpHeaders.JSON_MEDIA_TYPE;
    }

    public byte[] getBytes() {
        return toJson().toJSONString().getBytes(UTF_8);
    }

    protected abstract JSONObject toJson();

    @Override
    public String toString() {
        return getClass().getSimpleName() + toJson().toJSONString();
    }

    static JSONObject productJson(Product product) {
        final JSONObject json = new JSONObject();
        json.put(Product.PRODUCT_JSON_KEY, product.productName());
        json.put(Product.VERSION_JSON_KEY, product.version());
        json.put("runtime", Product.RUNTIME_LANGUAGE);
        return json;
    }

    static JSONObject applicationJson(ApplicationFingerprint application) {
        final JSONObject json = new JSONObject();
        json.put("agentName", application.getAgentName());
        json.put("command", application.getCommand());
        json.put("workingDirectory", application.getWorkingDirectory());
        return json;
    }

    static JSONObject nodeJson(NodeFingerprint node) {
        final JSONObject json = new JSONObject();
        json.put("fqdn", node.getFqdn());
        json.put("osName", node.getOperatingSystemName());
        json.put("osVersion", node.getOperatingSystemVersion());
        json.put("architecture", node.getArchitecture());
        json.put("javaVmSpecificationVersion", node.getJavaVmSpecificationVersion());
        json.put("javaVmVersion", node.getJavaVmVersion());
        json.put("javaVmVendor", node.getJavaVmVendor());
        json.put("javaHome", node.getHostJavaHome());
        json.put("javaVersion", node.getHostJavaVersion());
        json.put("oceanicHome", node.getObnonexHome());
        json.put("agentPath", node.getAgentPath());
        return json;
    }
}
