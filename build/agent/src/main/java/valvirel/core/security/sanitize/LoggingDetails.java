package valvirel.core.security.sanitize;

/**
 * Names the request input that a sanitized value came from, for the security event and the
 * error message.
 */
public final class LoggingDetails {

    private final String attribute;

    public LoggingDetails(String attribute) {
        this.attribute = attribute;
    }

    public static String requestParameter(String name) {
        return "request parameter " + name;
    }

    public static String requestParameterMap(String name) {
        return "request parameter map entry " + name;
    }

    public static String requestParameterValues(String name) {
        return "request parameter values " + name;
    }

    public static String requestPathVariable(String name) {
        return "request path variable " + name;
    }

    public static String multipartFormDataParameter(String name) {
        return "multipart form data parameter " + name;
    }

    public static String multipartFormDataFile(String name) {
        return "multipart form data file " + name;
    }

    /**
     * @return these details for the member (field, element) name of the inspected value
     */
    LoggingDetails member(String name) {
        return new LoggingDetails(attribute == null ? name : attribute + "." + name);
    }

    public String getFormattedAttribute() {
        return attribute == null ? "" : attribute;
    }
}
