package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;

/**
 * Accepts the answer to an API discovery message: any 2xx status, whose body is not read.
 */
public final class ApiDiscoveryResponseHandler {

    public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {
        @Override
        public Void parseResponse(HttpResponse connection) throws IOException {
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw ApiExceptions.badStatusCode(connection);
            }
            return null;
        }
    };

    private ApiDiscoveryResponseHandler() {
        throw new UnsupportedOperationException();
    }
}
