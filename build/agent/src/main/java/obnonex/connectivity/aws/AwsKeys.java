package obnonex.connectivity.aws;

/**
 * The access key and secret key that sign the portal requests (settings oceanic.accessKey and
 * oceanic.secretKey).
 */
public final class AwsKeys {

    private final String accessKey;
    private final String secretKey;

    public AwsKeys(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
