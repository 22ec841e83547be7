package obnonex.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.RegisterNodeResponseMessage;

/**
 * Reads the answer to a registration: 200 or 201 with the new node id and password in JSON.
 */
public final class RegisterNodeResponseHandlers {

    public static final HttpResponseHandler<RegisterNodeResponseMessage> DEFAULT_RESPONSE_HANDLER =
            new HttpResponseHandler<RegisterNodeResponseMessage>() {
                @Override
                public RegisterNodeResponseMessage parseResponse(HttpResponse connection) throws IOException {
                    final int code = connection.getResponseCode();
                    if (code != 200 && code != 201) {
                        throw ApiExceptions.badStatusCode(connection);
                    }
                    final InputStream inputStream = connection.getInputStream();
                    try {
                        return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new RegisterNodeResponseMessage());
                    } finally {
                        inputStream.close();
                    }
                }
            };

    private RegisterNodeResponseHandlers() {
        throw new UnsupportedOperationException();
    }
}
