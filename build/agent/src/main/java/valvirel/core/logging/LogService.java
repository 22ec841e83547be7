package valvirel.core.logging;

import java.util.Date;
import java.util.Locale;

import valvirel.core.recompiler.OSInfo;

/**
 * Formats events as syslog messages and dispatches them to the local and remote loggers.
 */
public final class LogService {

    private static final ConcurrentDateFormat SYSLOG_DATE_FORMATTER = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    static final ConcurrentDateFormat CEF_DATE_FORMATTER = new ConcurrentDateFormat("MMM dd yyyy HH:mm:ss.SSS Z", Locale.US);

    private static final int SYSLOG_FORMAT_VERSION = 1;
    private static final int DEFAULT_BUFFER_SIZE = 1000;

    /**
     * Volatile so that a peer set by setRemotePeer is seen by logging threads. Never null, because
     * setRemotePeer replaces null with NOOP.
     */
    private static volatile RemoteEventLogger remotePeer = RemoteEventLogger.NOOP;


    /**
     * Sets a new service to write events to remote hosts.
     * @param peer the logging service
     */
    public static void setRemotePeer(RemoteEventLogger peer) {
        if (peer == null) {
            peer = RemoteEventLogger.NOOP;
        }

        remotePeer = peer;
    }

    static String getSyslogFormattedDate(Date now) {
        final StringBuilder date = new StringBuilder(SYSLOG_DATE_FORMATTER.format(now));

        // Convert date and time format to RFC 3339
        int index;
        // The Z pattern gives offsets like "+0530", but RFC 3339 needs "+05:30", and a zero offset
        // becomes "Z". The offset ends the string, so lastIndexOf finds its sign rather than a
        // dash in the date. index + 3 skips the sign and the two hour digits.
        if ((index = date.lastIndexOf("+0000")) != -1 || (index = date.lastIndexOf("-0000")) != -1) {
            date.replace(index, index + 5, "Z"); // +0000: UTC zone
        } else if ((index = date.lastIndexOf("+")) != -1 || (index = date.lastIndexOf("-")) != -1) {
            date.insert(index + 3, ":");
        }
        return date.toString();
    }

    private static String createSyslogPrefix(int priority) {

        return new StringBuilder(DEFAULT_BUFFER_SIZE)
                .append("<" + priority + ">")
                .append(SYSLOG_FORMAT_VERSION)
                .append(' ') // Applications SHOULD use a single space as separator between the version and the header fields.
                .append(getSyslogFormattedDate(new Date()))
                .append(' ') // Acts also as header field separator
                .append(OSInfo.isUnknownHostName() ? '-' : OSInfo.getHostName())
                .append(' ') // Acts also as header field separator
                .append("java") // application name
                .append(' ') // Acts also as header field separator
                .append(OSInfo.getProcessID()) // process id
                .append(' ') // Acts also as header field separator
                .append('-') // Null; no message id.
                .append(' ') // Acts also as header field separator
                .append('-') // Null; no structured data.
                .append(' ') // Acts also as header field separator
                .toString();
    }

    static void sendEventToAllServices(CefEvent event) {
        final String message = event.write(DEFAULT_BUFFER_SIZE).toString();

        // Only the local copy gets the syslog prefix; the remote peer receives the bare CEF
        // message together with the event.
        remotePeer.log(message, event);

        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }

    public static void sendEventToLocalServices(CefEvent event) {
        final String message = event.write(DEFAULT_BUFFER_SIZE).toString();

        FileSystemLogger.log(createSyslogPrefix(event.getSyslogPriority()), message);
    }
}
