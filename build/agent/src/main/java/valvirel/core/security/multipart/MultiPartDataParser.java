package valvirel.core.security.multipart;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Parses a multipart/form-data request body one line at a time (as the servlet input stream's
 * readLine hands it over) into {@link MultiPartData}.
 */
public final class MultiPartDataParser {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private MultiPartDataParser() {
    }

    /**
     * Reads one more line of the body into data.
     *
     * @param line the bytes of the line with its line end, or null at the end of the body
     * @return data
     */
    public static MultiPartData parse(MultiPartData data, byte[] line) {
        data.clearReady();
        if (line == null) {
            return data;
        }
        String text = new String(line, UTF_8);
        String trimmed = stripLineEnd(text);

        if (isBoundary(data, trimmed)) {
            if (data.state == MultiPartData.State.BODY && data.filename == null && data.name != null) {
                data.paramCompleted(stripLineEnd(data.body.toString()));
            }
            if (data.boundary == null) {
                data.boundary = trimmed;
            }
            if (trimmed.equals(data.boundary + "--")) {
                data.state = MultiPartData.State.PREAMBLE;
            } else {
                data.startPart();
            }
            return data;
        }

        switch (data.state) {
            case HEADERS:
                if (trimmed.length() == 0) {
                    data.state = MultiPartData.State.BODY;
                    if (data.filename != null) {
                        data.fileHeadersCompleted();
                    }
                } else if (trimmed.toLowerCase(Locale.ENGLISH).startsWith("content-disposition:")) {
                    data.name = headerParameter(trimmed, "name");
                    data.filename = headerParameter(trimmed, "filename");
                }
                break;
            case BODY:
                if (data.filename == null) {
                    data.body.append(text);
                }
                break;
            default:
                break;
        }
        return data;
    }

    private static boolean isBoundary(MultiPartData data, String line) {
        if (data.boundary == null) {
            return data.state == MultiPartData.State.PREAMBLE && line.startsWith("--") && line.length() > 2;
        }
        return line.equals(data.boundary) || line.equals(data.boundary + "--");
    }

    private static String stripLineEnd(String text) {
        int end = text.length();
        if (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        if (end > 0 && text.charAt(end - 1) == '\r') {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * @return the value of the parameter (name="value" or name=value) of a header, or null
     */
    private static String headerParameter(String header, String parameter) {
        String[] parts = header.split(";");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(parameter)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
