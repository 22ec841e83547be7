package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.StringUtils;

/**
 * Static entry point for logging security messages through Log4J.
 *
 */
@Inaccessible
public class FileSystemLogger {

    private static final char CONTROL_REPLACEMENT = '_';
    private static final String NEW_LINE_REPLACEMENT_UNIX = "\\n";
    private static final String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
    private static final String TAB_REPLACEMENT = "\\t";

    private static LogConfig logConfig;
    private static Log4J logger;
    private static boolean loadedLog4J;

    public static synchronized void initialiseLogConfig() {
        logConfig = LogConfig.chooseLogConfig();
    }

    /**
     * Loading is attempted only once. If it fails, for example because the log4j classes are
     * absent, logger stays null and logging stays off. Only reached from the synchronized log
     * method.
     */
    private static Log4J getLog4J() {
        if (!loadedLog4J) {
            loadedLog4J = true;
            try {
                logger = new Log4J();
            } catch (Throwable e) {
                //not available, no logging
            }
        }
        return logger;
    }

    /**
     * For use in tests only: replaces the logger and its configuration.
     *
     * @param mockLog4J  A mock to use instead of an actual log4j configuration.
     * @param mockConfig The configuration to use.
     */
    public static void setMockLogger(Log4J mockLog4J, LogConfig mockConfig) {
        logConfig = mockConfig;
        loadedLog4J = true;
        logger = mockLog4J;
    }

    /**
     * Actually log the message.
     *
     * @param header  The formatted header of the message, passed separately
     *                from the message contents.
     * @param message Message contents which should not include the aforementioned header.
     */
    static synchronized void log(String header, String message) {

        // Nothing is written until initialiseLogConfig has chosen a valid configuration.
        if (logConfig != null) {
            Log4J logger = getLog4J();
            if (logger != null) {
                logger.log(logConfig, header, sanitize(message));
            }
        }
    }

    static String sanitize(String message) {
        if (message == null) {
            return null;
        }
        // CRLF must be escaped before lone LF; otherwise it would become a raw CR followed by
        // "\n". For example, a line break in "a\r\nb" ends up as the four characters \r\n.
        message = message.replace("\r\n", NEW_LINE_REPLACEMENT_DOS);
        message = message.replace("\n", NEW_LINE_REPLACEMENT_UNIX);
        message = message.replace("\t", TAB_REPLACEMENT);
        // Control characters left after escaping become '_'. Newlines and tabs are escaped first
        // so they stay readable.
        if (StringUtils.containsCntrlCharacters(message)) {
            return StringUtils.replaceCntrlCharacters(message, CONTROL_REPLACEMENT);
        }
        return message;
    }
}
