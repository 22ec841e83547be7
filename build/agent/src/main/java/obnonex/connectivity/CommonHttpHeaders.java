package obnonex.connectivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The request headers shared by the console, Elasticsearch and portal requests. Each call gives a
 * new mutable map, since the transports add to it.
 */
public final class CommonHttpHeaders {

    public static final String JSON_MEDIA_TYPE = "application/json";

    private CommonHttpHeaders() {
    }

    public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
        return makeHttpHeaders(JSON_MEDIA_TYPE);
    }

    public static Map<String, String> makeHttpHeaders(String mediaType) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", mediaType + "; charset=UTF-8");
        headers.put("Accept", JSON_MEDIA_TYPE);
        return headers;
    }
}
