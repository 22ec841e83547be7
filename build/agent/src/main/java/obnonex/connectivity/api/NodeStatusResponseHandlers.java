package obnonex.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.NodeStatusResponseMessage;

/**
 * Reads the answer to a node status request. 404, 401 and 403 become status messages of their
 * own; other codes than these and 200 throw.
 */
public final class NodeStatusResponseHandlers {

    public static final HttpResponseHandler<NodeStatusResponseMessage> DEFAULT_RESPONSE_HANDLER =
            new HttpResponseHandler<NodeStatusResponseMessage>() {
                @Override
                public NodeStatusResponseMessage parseResponse(HttpResponse connection) throws IOException {
                    final int code = connection.getResponseCode();
                    switch (code) {
                        case 200:
                            final InputStream inputStream = connection.getInputStream();
                            try {
                                return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new NodeStatusResponseMessage());
                            } finally {
                                inputStream.close();
                            }
                        case 401:
                            return NodeStatusResponseMessage.unAuthorized();
                        case 403:
                            return NodeStatusResponseMessage.forbidden();
                        case 404:
                            return NodeStatusResponseMessage.notFound();
                        default:
                            throw ApiExceptions.badStatusCode(connection);
                    }
                }
            };

    private NodeStatusResponseHandlers() {
        throw new UnsupportedOperationException();
    }
}
