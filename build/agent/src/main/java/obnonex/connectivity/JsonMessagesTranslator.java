package obnonex.connectivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.obnonex.json.simple.JSONObject;
import com.obnonex.json.simple.parser.JSONParser;
import com.obnonex.json.simple.parser.ParseException;

import obnonex.controller.messages.ResponseMessage;

/**
 * Reads JSON response bodies into response messages.
 */
public final class JsonMessagesTranslator {

    private JsonMessagesTranslator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Parses the UTF-8 body, which must be a JSON object, into the given message and returns it.
     * The stream is not closed.
     */
    public static <T extends ResponseMessage> T mapJsonToResponseMessage(InputStream inputStream, T message) throws IOException {
        final Object parsed;
        try {
            parsed = new JSONParser().parse(new InputStreamReader(inputStream, "UTF-8"));
        } catch (ParseException pe) {
            throw new IOException("Invalid JSON response: " + pe, pe);
        }
        if (!(parsed instanceof JSONObject)) {
            throw new IOException("JSON object expected in response, got: " + parsed);
        }
        message.readJson((JSONObject) parsed);
        return message;
    }
}
