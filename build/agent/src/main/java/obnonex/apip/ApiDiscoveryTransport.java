package obnonex.apip;

import java.io.IOException;

/**
 * Delivers a discovered API description to the server.
 */
public interface ApiDiscoveryTransport {

    void sendApiDiscoveryRequest(String message) throws IOException;
}
