package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The parts of an HTTP response that the response handlers read.
 */
public interface HttpResponse {

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    /**
     * The body of a successful response.
     */
    InputStream getInputStream() throws IOException;

    /**
     * The body of an error response, or null when there is none.
     */
    InputStream getErrorStream();
}
