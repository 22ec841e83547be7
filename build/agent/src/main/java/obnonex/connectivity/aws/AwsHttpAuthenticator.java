package obnonex.connectivity.aws;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import obnonex.connectivity.HttpRequestMethod;
import obnonex.localfs.ChecksumUtils;
import obnonex.safezone.Logger;

/**
 * Signs portal requests: X-WTK-Date, X-WTK-AccessKey and X-WTK-Signature, the hex HMAC-SHA256 with
 * the secret key of "method\npath\ndate\nhex SHA-256 of the body", and the session token the
 * portal last handed out.
 */
public final class AwsHttpAuthenticator {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final AwsKeys awsKeys;
    private final Logger logger;
    private volatile JsonWebToken jsonWebToken = JsonWebToken.NONE;

    public AwsHttpAuthenticator(AwsKeys awsKeys, Logger logger) {
        this.awsKeys = awsKeys;
        this.logger = logger;
    }

    public void setJsonWebToken(JsonWebToken jsonWebToken) {
        logger.debug("New portal session token received");
        this.jsonWebToken = jsonWebToken;
    }

    public void addAuthenticationData(URL destination, HttpRequestMethod method, Map<String, String> headers,
                                      byte[] content) throws IOException {
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String date = format.format(new Date());
        try {
            final String stringToSign = method.name() + '\n' + destination.getPath() + '\n' + date + '\n'
                    + ChecksumUtils.hex(MessageDigest.getInstance("SHA-256").digest(content == null ? new byte[0] : content));
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(awsKeys.getSecretKey().getBytes(UTF_8), "HmacSHA256"));
            headers.put("X-WTK-Date", date);
            headers.put("X-WTK-AccessKey", awsKeys.getAccessKey());
            headers.put("X-WTK-Signature", ChecksumUtils.hex(mac.doFinal(stringToSign.getBytes(UTF_8))));
        } catch (GeneralSecurityException gse) {
            throw new IOException("Unable to sign the request: " + gse.getMessage(), gse);
        }
        final JsonWebToken token = jsonWebToken;
        if (token.isPresent()) {
            headers.put("X-WTK-Token", token.getValue());
        }
    }
}
