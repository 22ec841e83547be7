package obnonex.connectivity.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpRequestMethod;

/**
 * Sends one HTTP request and hands the response to a handler.
 */
public interface HttpTransport {

    /**
     * Sends a request with a body. The headers map is completed in place.
     */
    <T> T send(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
               Map<String, String> headers, byte[] content, HttpResponseHandler<T> responseHandler) throws IOException;

    /**
     * Sends a request without a body.
     */
    <T> T query(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                Map<String, String> headers, HttpResponseHandler<T> responseHandler) throws IOException;
}
