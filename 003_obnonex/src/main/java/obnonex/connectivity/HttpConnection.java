package obnonex.connectivity;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds request URLs against one destination. The destination is read on every call, so a host
 * change of the destination applies to the next request.
 */
public class HttpConnection {

    private final HttpDestinationImpl destination;

    public HttpConnection(HttpDestinationImpl destination) {
        this.destination = destination;
    }

    /**
     * Scheme, host and port, e.g. "http://localhost:8080", without a trailing slash.
     */
    public String getUrl() {
        String host = destination.getHost();
        // IPv6 literals need brackets in a URL.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = '[' + host + ']';
        }
        return (destination.isSecure() ? "https" : "http") + "://" + host + ':' + destination.getPort();
    }

    /**
     * The URL of a route that starts with '/'.
     */
    public URL absoluteURL(String route) throws MalformedURLException {
        return new URL(getUrl() + route);
    }
}
