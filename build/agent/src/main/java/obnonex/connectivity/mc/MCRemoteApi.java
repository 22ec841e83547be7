package obnonex.connectivity.mc;

import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.http.DefaultHttpTransport;
import obnonex.connectivity.http.HttpTransport;
import obnonex.safezone.Logger;

/**
 * Static factory only. The constructor throws, so even reflective instantiation fails.
 */
public final class MCRemoteApi {
    private MCRemoteApi() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates Management Center API
     *
     * @param logger log operations
     * @param messageConnection message host and access properties
     * @param eventConnection events host and access properties
     * @param elasticsearchCredentials login, password
     * @param controllerModeLabel Controller label passed to the HTTP transport
     *
     * @return RemoteApi object
     */
    public static RemoteApi makeApi(Logger logger,
                                    HttpConnection messageConnection,
                                    HttpConnection eventConnection,
                                    ElasticsearchCredentials elasticsearchCredentials,
                                    String controllerModeLabel) {
        // One transport is shared by the message and event transporters, so both send with the
        // same label. Only the event transporter gets the Elasticsearch credentials.
        final HttpTransport httpTransport = new DefaultHttpTransport(logger, controllerModeLabel);

        final MessageTransporter messageTransporter = new MCMessageTransporter(messageConnection, httpTransport);
        final EventsTransporter eventTransporter = new MCEventTransporter(eventConnection, elasticsearchCredentials, httpTransport);
        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
