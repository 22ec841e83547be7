package obnonex.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.http.HttpResponse;

/**
 * Exceptions for responses that the handlers do not accept.
 */
public final class ApiExceptions {

    /**
     * At most this many characters of an error body go into the message.
     */
    private static final int MAX_BODY_CHARS = 200;

    private ApiExceptions() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives an exception naming the status code and message, and the start of the error body.
     */
    public static IOException badStatusCode(HttpResponse connection) throws IOException {
        final StringBuilder message = new StringBuilder("Unexpected HTTP status ")
                .append(connection.getResponseCode());
        final String reason = connection.getResponseMessage();
        if (reason != null) {
            message.append(' ').append(reason);
        }
        final InputStream error = connection.getErrorStream();
        if (error != null) {
            try {
                final byte[] buffer = new byte[MAX_BODY_CHARS];
                int length = 0;
                int read;
                while (length < buffer.length && (read = error.read(buffer, length, buffer.length - length)) > 0) {
                    length += read;
                }
                if (length > 0) {
                    message.append(": ").append(new String(buffer, 0, length, "UTF-8"));
                }
            } finally {
                error.close();
            }
        }
        return new IOException(message.toString());
    }
}
