package obnonex.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * How a request body is written to the connection, and the Content-Encoding it is sent with.
 */
public abstract class ContentEncoder {

    /**
     * Writes the bytes as they are, with no Content-Encoding header.
     */
    public static final ContentEncoder NO_ENCODING = new ContentEncoder(null) {
        @Override
        public void writeTo(byte[] content, OutputStream out) throws IOException {
            out.write(content);
        }
    };

    /**
     * Compresses the bytes with gzip.
     */
    public static final ContentEncoder GZIP = new ContentEncoder("gzip") {
        @Override
        public void writeTo(byte[] content, OutputStream out) throws IOException {
            final GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(content);
            gzip.finish();
        }
    };

    private final String contentEncoding;

    private ContentEncoder(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * The Content-Encoding header value, or null when none is sent.
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    public abstract void writeTo(byte[] content, OutputStream out) throws IOException;
}
