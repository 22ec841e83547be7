package valvirel.core.jaf.util;

import sylara.unsafe.Inaccessible;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes unpredictable nonces (such as CSRF tokens) from a SecureRandom, and Base64 text of bytes.
 */
@Inaccessible
public final class NonceGenerator {

    /**
     * 32 random bytes, as many as a SHA-256 digest.
     */
    private static final int NONCE_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Base64.Encoder URL_SAFE_ENCODER = Base64.getUrlEncoder().withoutPadding();

    private NonceGenerator() {
    }

    /**
     * @return a random nonce in URL-safe Base64 without padding, usable in URLs and form fields
     */
    public static String generateUrlSafeNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return URL_SAFE_ENCODER.encodeToString(nonce);
    }

    /**
     * @return the bytes in standard Base64
     */
    public static String encodeToString(byte[] bytes) {
        return Base64Helper.encode(bytes);
    }
}
