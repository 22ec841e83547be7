package obnonex.connectivity.portal;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.HttpConnection;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.aws.AwsHttpAuthenticator;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

/**
 * Static factory only. The constructor throws, so the class cannot be instantiated even though it
 * is not final.
 */
public class PortalRemoteApi {
    private PortalRemoteApi() {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates portal API
     *
     * @param logger log operations
     * @param messageConnection message host and access properties
     * @param eventConnection events host and access properties
     * @param orgId organization id
     * @param controllerLabel controller label for http headers
     * @param awsKeys keys used to authenticate the requests
     *
     * @return the remote api object
     */
    public static RemoteApi makeApi(Logger logger,
                                    HttpConnection messageConnection,
                                    HttpConnection eventConnection,
                                    String orgId,
                                    String controllerLabel,
                                    final AwsKeys awsKeys) throws ControllerException {
        // One authenticator and one transport are shared by both transporters. Message and event
        // requests therefore use the same keys, orgId and controller label.
        final AwsHttpAuthenticator awsAuthenticator = new AwsHttpAuthenticator(awsKeys, logger);

        final AwsHttpTransport awsHttpTransport = new AwsHttpTransport(awsAuthenticator, orgId, logger, controllerLabel);
        final MessageTransporter messageTransporter = new PortalMessageTransporter(messageConnection, awsHttpTransport);
        final EventsTransporter eventTransporter = new PortalEventsTransporter(eventConnection, awsHttpTransport);
        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
