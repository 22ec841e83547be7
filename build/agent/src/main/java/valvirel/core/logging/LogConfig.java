/*
 * Abstract source of logging settings; chooseLogConfig builds the property-based implementation,
 * and the getters expose file, rotation, remote host and mode values.
 */
package valvirel.core.logging;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;

public abstract class LogConfig {

    /**
     * Returns null when no logging properties were set or validation fails after a console
     * warning; FileSystemLogger.log then logs nothing.
     */
    static LogConfig chooseLogConfig() {
        LogConfigPropsImpl logConfigPropsImpl = new LogConfigPropsImpl();
        if (logConfigPropsImpl.arePropertiesSpecifiedByUser()) {
            try {
                logConfigPropsImpl.validate();
                return logConfigPropsImpl;
            } catch (InvalidLogPropertyException e) {
                ConsoleLogger.warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
            }
        }
        return null;
    }

    public abstract String getMaxFileSize();

    public abstract Integer getMaxBackupIndexValidOrNull();

    public abstract String getMaxBackupIndex();

    public abstract String getRotateDaily();

    public abstract String getRemoteHost();

    public abstract String getFileName();

    public abstract LogMode getLogMode();
}
