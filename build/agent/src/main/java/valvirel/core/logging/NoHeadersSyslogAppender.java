package valvirel.core.logging;

import java.io.IOException;
import java.io.Writer;

import oceanic.log4j.helpers.QuietWriter;
import oceanic.log4j.helpers.SyslogWriter;
import oceanic.log4j.helpers.TCPSyslogWriter;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

class NoHeadersSyslogAppender extends SyslogAppender {

    private final QuietWriter qw;
    private final boolean isUDP;

    NoHeadersSyslogAppender(String host) {
        Writer syslogWriter;

        // The full host string, including its "tcp:" prefix (any case, as the settings check
        // accepts), goes to the TCP writer; any other host is sent over UDP.
        if (host.regionMatches(true, 0, "tcp:", 0, 4)) {
            syslogWriter = new TCPSyslogWriter(host);
            isUDP = false;
        } else {
            syslogWriter = new SyslogWriter(host);
            isUDP = true;
        }

        qw = new QuietWriter(syslogWriter, errorHandler);
        // log4j opens a UDP writer of its own for this name, so it gets the name without the prefix
        setSyslogHost(isUDP ? host : host.substring(4));
    }

    @Override
    public void close() {
        // Closing twice does nothing, and append ignores events once closed.
        if (closed) {
            return;
        }
        closed = true;

        try {
            qw.close();
        } catch (IOException ioe) {
            VMLog.warn(LogCategory.LOGGING, "unable to close Syslog appender writer");
            VMLog.warn(LogCategory.LOGGING, ioe);
        }
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void append(LoggingEvent loggingEvent) {
        if (closed) {
            return;
        }

        // The header comes from the "Syslog Header" event property and the message is written
        // unformatted, hence requiresLayout returns false.
        final String header = loggingEvent.getProperty("Syslog Header");
        final String message = String.valueOf(loggingEvent.getMessage());

        if (isUDP) {
            splitPacket(header, message);
        } else {
            qw.write(header + message + "\n");
        }
    }

    private static final int MAX_MESSAGE_SIZE = 1024;

    /**
     * Sizes are counted in bytes. For example, a 100-byte header gives split = 920: the first part
     * is at most 920 bytes plus "...", and the rest, prefixed with "...", is split again if it is
     * still too long.
     */
    private void splitPacket(String header, String packet) {
        final int headerLength = header.getBytes().length;
        final int packetLength = packet.getBytes().length;

        if (headerLength + packetLength <= MAX_MESSAGE_SIZE) {
            qw.write(header + packet + "\n");
        } else {
            final int budget = MAX_MESSAGE_SIZE - headerLength - 4;             // Send an additional "..." at the end
            int split = Math.min(budget, packet.length());
            while (split > 0 && packet.substring(0, split).getBytes().length > budget) {
                split--;
            }
            splitPacket(header, packet.substring(0, split) + "...");            // Send beginning of message
            splitPacket(header, "..." + packet.substring(split));               // Send end of message
        }
    }
}
