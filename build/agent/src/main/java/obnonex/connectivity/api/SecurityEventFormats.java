/*
 * Turns security events into JSON or log text in two formats and builds the request bodies that
 * upload them. The V1 format writes each event as a JSON object with version, timestamp, agent id,
 * five header fields and a metadata map, and makeRequestV1 joins these into one JSON array. The
 * legacy format keeps only node id, timestamp and message, and createRequest pairs each event with
 * an index action line naming a per-day index, giving newline-delimited bulk text. Both response
 * handlers accept status 200 only; the legacy one also parses the body into a bulk response
 * message.
 */
package obnonex.connectivity.api;

import com.obnonex.json.simple.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;

/**
 * Defines how {@link SecurityEvent}s can be formatted.
 * <p>
 * {@link EventFormat} defines a single format but offers two methods for formatting:
 * <ul>
 *     <li> {@link EventFormat#formatForSending(Long, SecurityEvent)} which is used for a set of uploaded events</li>
 *     <li> {@link EventFormat#formatForLog(SecurityEvent)} which is used for a local file logging</li>
 * </ul>
 * <br>
 * Following formats are defined:
 * <ul>
 * <li>{@link SecurityEventFormats#V1}</li>
 * <li>{@link SecurityEventFormats#LEGACY_FORMAT}</li>
 * </ul>
 */
public final class SecurityEventFormats {

    /**
     * Four-digit year, month and day separated by dots; SimpleDateFormat is built without a zone,
     * so the JVM default time zone decides which day an event falls on.
     */
    public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

    /**
     * Uses the nodeId argument, and from the event only its time and message.
     */
    public static final EventFormat LEGACY_FORMAT = new EventFormat() {
        @Override
        public String formatForSending(Long nodeId, SecurityEvent event) {
            return toLegacyJsonString(nodeId, event);
        }

        @Override
        public String formatForLog(SecurityEvent event) {
            return legacyLogMessage(event);
        }
    };

    /**
     * Ignores the nodeId argument; the node id comes from event.agentId instead.
     */
    public static final EventFormat V1 = new EventFormat() {
        @Override
        public String formatForSending(Long nodeId, SecurityEvent event) {
            return toJsonStringV1(event);
        }

        @Override
        public String formatForLog(SecurityEvent event) {
            return v1LogMessage(event);
        }
    };

    public final static HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> JSON_V1_RESPONSE_PARSER = new HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage>() {
        @Override
        public EventsInFormatV1BulkPureJsonResponseMessage parseResponse(HttpResponse connection) throws IOException {
            // Any status other than 200, including other 2xx codes, becomes an exception, and the
            // body is never read.
            if (connection.getResponseCode() != 200) {
                throw ApiExceptions.badStatusCode(connection);
            }
            /* nothing to read from input stream and parse - responseCode is all what we need */
            return new EventsInFormatV1BulkPureJsonResponseMessage();
        }
    };

    public final static HttpResponseHandler<ElasticsearchBulkResponseMessage> LEGACY_RESPONSE_PARSER = new HttpResponseHandler<ElasticsearchBulkResponseMessage>() {
        @Override
        public ElasticsearchBulkResponseMessage parseResponse(HttpResponse connection) throws IOException {
            if (connection.getResponseCode() != 200) {
                throw ApiExceptions.badStatusCode(connection);
            }
            // Closing in finally releases the stream even when mapping the JSON throws.
            final InputStream inputStream = connection.getInputStream();
            try {
                return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new ElasticsearchBulkResponseMessage());
            } finally {
                inputStream.close();
            }
        }
    };

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SecurityEventFormats() {
        throw new UnsupportedOperationException();
    }

    public static String toLegacyJsonString(Long nodeId, SecurityEvent event) {
        JSONObject json = new JSONObject();
        json.put("nodeId", nodeId);
        // Milliseconds and zone offset are included, rendered in the JVM default zone.
        json.put("triggeredDate", formatTimeAsDateTimeText(event.time));
        json.put("message", event.message);
        return json.toJSONString();
    }

    public static String toJsonStringV1(SecurityEvent event) {
        JSONObject json = new JSONObject();
        json.put("eventVersion", "1");
        json.put("triggeredDate", formatTimeAsDateTimeText(event.time));
        json.put("nodeId", event.agentId);
        // headers must hold at least five entries, or this throws ArrayIndexOutOfBoundsException.
        json.put("mod", event.headers[0]);
        json.put("modVersion", event.headers[1]);
        json.put("rule", event.headers[2]);
        json.put("eventType", event.headers[3]);
        json.put("severity", event.headers[4]);

        // Each extension needs at least two elements; for a duplicate key the later value replaces
        // the earlier one.
        HashMap<String, String> extensions = new HashMap<String, String>(event.extensions.length);
        for (String[] extensionKeyValue : event.extensions) {
            extensions.put(extensionKeyValue[0], extensionKeyValue[1]);
        }
        json.put("metadata", extensions);

        return json.toJSONString();
    }

    /**
     * sizeHint only sets the builder's initial capacity and never changes the output; an empty
     * iterable yields "[]".
     */
    public static String makeRequestV1(Iterable<SecurityEvent> eventsBulk, int sizeHint) {
        final StringBuilder json = new StringBuilder(sizeHint);
        json.append('[');
        // The delimiter is empty before the first event and a comma after it, so no leading or
        // trailing comma appears.
        String delimiter = "";
        for (SecurityEvent event : eventsBulk) {
            json.append(delimiter).append(toJsonStringV1(event));
            delimiter = ",";
        }
        json.append(']');

        return json.toString();
    }

    public static String legacyLogMessage(SecurityEvent event) {
        final StringBuffer sb = new StringBuffer();
        // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class between
        // callers.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(event.time)));

        // With a null message the result is the timestamp alone.
        if (event.message != null) {
            sb.append(' ').append(event.message);
        }

        return sb.toString();
    }

    public static String v1LogMessage(SecurityEvent event) {
        final StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(event.time)));
        sb.append(' ').append(event.agentId).append(' ');

        sb.append("headers: ");
        // Each header is followed by a space, so the result ends with a trailing space; an
        // extension {"k","v"} is written as "k=v ".
        for (Object header : event.headers) {
            sb.append(header).append(' ');
        }

        sb.append("extensions: ");
        for (String[] extension : event.extensions) {
            sb.append(extension[0]).append('=').append(extension[1]).append(' ');
        }

        return sb.toString();
    }

    private static String formatTimeAsDateTimeText(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time));
    }

    /**
     * Defines two formats for {@link SecurityEvent}
     */
    public static abstract class EventFormat {
        /**
         * Package-private, so only classes in this package can subclass EventFormat.
         */
        EventFormat() {
        }

        public abstract String formatForSending(Long nodeId, SecurityEvent event);

        public abstract String formatForLog(SecurityEvent event);
    }

    /**
     * Pairs the bulk body with the number of events in it.
     */
    public static final class LegacyRequest {
        public final String request;
        public final int messageCount;

        public LegacyRequest(String request, int messageCount) {
            this.request = request;
            this.messageCount = messageCount;
        }
    }

    public static LegacyRequest createRequest(String nodeId,
                                              Iterable<SecurityEvent> events,
                                              EventFormat eventFormat,
                                              String indexName) {
        // A non-numeric nodeId throws NumberFormatException here, before any event is read.
        final Long longNodeId = Long.valueOf(nodeId);
        final StringBuffer newLineDelimitedBulk = new StringBuffer();
        int eventCount = 0;

        for (SecurityEvent event : events) {
            // Counted once per event, so messageCount equals the number of action/document line
            // pairs.
            eventCount++;
            appendEvent(longNodeId, newLineDelimitedBulk, event, eventFormat, indexName);
        }

        final String request = newLineDelimitedBulk.toString();
        return new LegacyRequest(request, eventCount);
    }

    public static void appendEvent(Long nodeId,
                                   StringBuffer newLineDelimitedBulk,
                                   SecurityEvent eventMessage,
                                   EventFormat eventFormat,
                                   String indexName) {
        // Each event adds an action line and a document line, each ending in a newline; the index
        // depends on the event's own time, so one bulk can target several daily indexes.
        newLineDelimitedBulk.append(defineCompleteIndexOperationJson(indexName, eventMessage.time));
        newLineDelimitedBulk.append('\n');
        newLineDelimitedBulk.append(eventFormat.formatForSending(nodeId, eventMessage));
        newLineDelimitedBulk.append('\n');
    }

    // == Supporting methods

    public static String defineCompleteIndexOperationJson(String indexName, long time) {
        // For indexName "events" this gives {"index":{"_index": "events-"} } with the dotted date
        // inserted after the hyphen.
        return "{\"index\":{\"_index\": \""
                + getIndexValue(indexName, time)
                + "\"}"
                + "}";
    }

    public static String getIndexValue(String indexName, long time) {
        return indexName + '-' + formatAsIndexNameSuffixDate(time);
    }

    public static String formatAsIndexNameSuffixDate(long time) {
        return new SimpleDateFormat(INDEX_NAME_SUFFIX_DATE_PATTERN).format(new Date(time));
    }
}
