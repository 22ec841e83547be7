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
            // The buffer is sized by available(), so only that many bytes are read. An early end
            // of stream returns a truncated copy.
            byte[] buf = new byte[in.available()];
            for (int count = 0; count < buf.length; ) {
                int len = in.read(buf, count, buf.length - count);
                if (len < 0)
                    return ArraysUtils.copyOf(buf, count);
                count += len;
            }
            return buf;
        } finally {
            in.close();
        }
    }

}
