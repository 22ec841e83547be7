/*
 * Turns byte arrays into standard Base64 text, reusing one JDK encoder held in a static field.
 */
package valvirel.core.jaf.util;

import sylara.unsafe.Inaccessible;

import java.util.Base64;

@Inaccessible
final class Base64Helper {

    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

    static String encode(byte[] bytes) {
        return BASE64_ENCODER.encodeToString(bytes);
    }
}
