package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;

/**
 * Reads nothing but the status code: any 2xx passes and gives the code, anything else throws.
 */
public final class DummyStatusCodeHandler {

    public static final HttpResponseHandler<Integer> HTTP_HANDLER = new HttpResponseHandler<Integer>() {
        @Override
        public Integer parseResponse(HttpResponse connection) throws IOException {
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw ApiExceptions.badStatusCode(connection);
            }
            return code;
        }
    };

    private DummyStatusCodeHandler() {
        throw new UnsupportedOperationException();
    }
}
