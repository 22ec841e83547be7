package obnonex.connectivity.aws;

/**
 * The session token the portal hands out in the X-WTK-Token response header and expects back on
 * later requests.
 */
public final class JsonWebToken {

    public static final JsonWebToken NONE = new JsonWebToken(null);

    private final String value;

    private JsonWebToken(String value) {
        this.value = value;
    }

    public static JsonWebToken makeFromValue(String value) {
        return new JsonWebToken(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public String getValue() {
        return value;
    }
}
