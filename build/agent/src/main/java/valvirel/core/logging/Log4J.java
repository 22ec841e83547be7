/*
 * Sends security messages to a remote syslog appender, a local file appender, or both, as the
 * LogConfig's LogMode decides. Each logger gets its appender lazily, on the first call that needs
 * it, and static flags keep later calls from adding another. The header travels beside the message
 * as an event property instead of inside its text. Failures are passed to the built-in self-test
 * instead of being thrown to the caller.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.Enumeration;

import oceanic.log4j.Appender;
import oceanic.log4j.Category;
import oceanic.log4j.DailyRollingFileAppender;
import oceanic.log4j.FileAppender;
import oceanic.log4j.Level;
import oceanic.log4j.Logger;
import oceanic.log4j.RollingFileAppender;
import oceanic.log4j.SimpleLayoutNoLevel;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
class Log4J {
    /**
     * The quoted dot is literal, so a rolled file gets a dot and the year-month-day appended to
     * its name.
     */
    private static final String DAILY_ROLLING_DATE_PATTERN = "'.'yyyy-MM-dd";
    /**
     * Class.toString adds a "class " prefix, so the two loggers get distinct names that differ
     * only by the Local_ or Remote_ start.
     */
    final static SplitHeaderMessageLogger LOCAL_LOGGER =
            new SplitHeaderMessageLogger(Logger.getLogger("Local_" + Log4J.class));
    final static SplitHeaderMessageLogger REMOTE_LOGGER =
            new SplitHeaderMessageLogger(Logger.getLogger("Remote_" + Log4J.class));
    /**
     * Static, so all Log4J instances share them; each stays false until its setup returns, so a
     * setup that throws is retried on the next log call.
     */
    private static boolean remoteLoggerConfigured = false;
    private static boolean localLoggerConfigured = false;

    synchronized public void log(LogConfig instance, String header, String message) {
        try {
            LogMode logMode = instance.getLogMode();
            if (logMode.shouldLogRemotely()) {
                if (!remoteLoggerConfigured) {
                    // The appender is built from the config given on this first call; later calls
                    // with another config keep using it.
                    remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, instance);
                }
                REMOTE_LOGGER.log(header, message);
            }
            if (logMode.shouldLogLocally()) {
                if (!localLoggerConfigured) {
                    localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, instance);
                }
                LOCAL_LOGGER.log(header, message);
            }
        } catch (Exception e) {
            // An exception on the remote path also skips local logging for that message, since
            // both paths share this try block.
            BuiltInSelfTest.LOGGING.failIfEnabled(e, "Failed to log security message.");
        }
    }


    static abstract class AppenderFactory {
        /**
         * Returns true or throws; it never returns false.
         */
        static boolean setUpRemoteLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws Exception {
            Appender syslogAppender = setUpSyslogAppender(logConfig);
            syslogAppender.setName("syslogAppender");
            logger.addAppender(syslogAppender);
            return true;
        }

        static boolean setUpLocalLogger(SplitHeaderMessageLogger logger, LogConfig logConfig) throws Exception {
            Appender fileAppender = setUpFileAppender(logConfig);
            fileAppender.setName("fileAppender");
            logger.addAppender(fileAppender);
            return true;
        }

        private static FileAppender setUpFileAppender(LogConfig logConfig) throws IOException {
            String fileName = logConfig.getFileName();
            // A null rotateDaily, or any value other than "true" ignoring case, falls through to
            // size-based rotation.
            if (logConfig.getRotateDaily() != null && Boolean.parseBoolean(logConfig.getRotateDaily())) {
                return new DailyRollingFileAppender(
                        new SimpleLayoutNoLevel(),
                        fileName,
                        DAILY_ROLLING_DATE_PATTERN);
            } else {
                RollingFileAppender fileAppender = new RollingFileAppender(
                        new SimpleLayoutNoLevel(),
                        fileName);
                // Limits are set only when the config supplies them; otherwise the appender keeps
                // its own defaults.
                Integer maxBackupIndex = logConfig.getMaxBackupIndexValidOrNull();
                if (maxBackupIndex != null) {
                    fileAppender.setMaxBackupIndex(maxBackupIndex);
                }
                String maxFileSize = logConfig.getMaxFileSize();
                if (maxFileSize != null) {
                    fileAppender.setMaxFileSize(maxFileSize);
                }
                return fileAppender;
            }
        }

        private static SyslogAppender setUpSyslogAppender(LogConfig instance) {
            return new NoHeadersSyslogAppender(instance.getRemoteHost());
        }
    }

    static class SplitHeaderMessageLogger {
        private final Logger realLogger;

        SplitHeaderMessageLogger(Logger logger) {
            this.realLogger = logger;
            // Level.ALL keeps the logger's threshold from dropping any event.
            realLogger.setLevel(Level.ALL);
        }

        void addAppender(Appender newAppender) {
            realLogger.addAppender(newAppender);
        }

        Enumeration getAllAppenders() {
            return realLogger.getAllAppenders();
        }

        void log(String header, String message) {
            // The event is built by hand, with no throwable, so the header can be attached before
            // dispatch.
            LoggingEvent event = new LoggingEvent(
                    Category.class.getName(),
                    realLogger,
                    Level.ALL,
                    message,
                    null);
            event.setProperty("Syslog Header", header); // header is passed apart from the message
            realLogger.callAppenders(event);
        }
    }
}
