package oceanic.log4j;

import oceanic.log4j.spi.LoggingEvent;

/**
 * Like {@link SimpleLayout} but without the level: each line is the event's "Syslog Header"
 * property, when it has one, followed by the message.
 */
public class SimpleLayoutNoLevel extends Layout {

    public String format(LoggingEvent event) {
        final String header = event.getProperty("Syslog Header");
        final StringBuilder line = new StringBuilder();
        if (header != null) {
            line.append(header);
        }
        return line.append(event.getRenderedMessage()).append(LINE_SEP).toString();
    }

    public boolean ignoresThrowable() {
        return true;
    }

    public void activateOptions() {
    }
}
