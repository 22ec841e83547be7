package valvirel.core.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for InputStream object
 */
public final class InputStreamUtils {

    /**
     * Null input returns null without closing anything. Otherwise the stream is always closed,
     * even when reading throws.
     */
    public static byte[] getBytes(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            // The buffer starts at the size reported by available() and grows until the end
            // of stream, where a copy trimmed to the bytes read is returned.
            byte[] buf = new byte[in.available()];
            for (int count = 0; ; ) {
                if (count == buf.length)
                    buf = ArraysUtils.copyOf(buf, buf.length * 2 + 1);
                int len = in.read(buf, count, buf.length - count);
                if (len < 0)
                    return ArraysUtils.copyOf(buf, count);
                count += len;
            }
        } finally {
            in.close();
        }
    }

}
