package obnonex.connectivity.http;

import java.io.IOException;

/**
 * Turns an HTTP response into a result, or throws when the response is not the expected one.
 */
public interface HttpResponseHandler<T> {

    T parseResponse(HttpResponse connection) throws IOException;
}
