package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response of an {@link HttpURLConnection}.
 */
public final class UrlConnectionHttpResponse implements HttpResponse {

    private final HttpURLConnection connection;

    public UrlConnectionHttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }
}
