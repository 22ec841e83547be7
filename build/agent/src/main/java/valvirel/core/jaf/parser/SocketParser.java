/*
 * Static helpers that read a source-port value from rule parameters written as key=value. Both
 * public methods first strip every whitespace run and lowercase the text, so " SourcePort = 8080 "
 * is handled as "sourceport=8080".
 */
package valvirel.core.jaf.parser;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

public abstract class SocketParser {

    public static final int ALL_PORTS = 0;
    public static final String PARAMETER_SEPARATOR = ";";
    public static final String KEYVALUE_SEPARATOR = "=";
    public static final String SOCKET_TYPE_SERVER = "server";
    public static final String SOURCE_PORT = "sourceport";

    private static final String WHITESPACE = "\\s+";
    private static final String NOSPACE = "";

    public static Integer getSourcePortNumber(String port) {
        // If non-digit text remains after whitespace removal, Integer.parseInt throws
        // NumberFormatException. A null port throws NullPointerException.
        port = enforceStringFormat(port);
        return Integer.parseInt(port);
    }

    public static String getSourcePortValueFromParameter(String parameter) throws InvalidRuleException {
        parameter = enforceStringFormat(parameter);

        // The split limit of 2 keeps any later '=' inside the value: "sourceport=8080" gives the
        // tokens "sourceport" and "8080". The key token is not compared with SOURCE_PORT here.
        String[] sourcePortTokens = parameter.split(KEYVALUE_SEPARATOR, 2);
        if (sourcePortTokens.length != 2) {
            throwInvalidRuleParameterException(parameter);
        }

        String value = sourcePortTokens[1];
        // Only the first character is checked, so a value such as "80x" is returned as is.
        if (value.length() == 0 || !Character.isDigit(value.charAt(0))) {
            throwInvalidRuleParameterException(parameter);
        }

        return value;
    }

    private static String enforceStringFormat(String value) {
        return value.replaceAll(WHITESPACE, NOSPACE).toLowerCase();
    }

    private static void throwInvalidRuleParameterException(String parameter) throws InvalidRuleException {
        throw new InvalidRuleParameterException(parameter);
    }
}
