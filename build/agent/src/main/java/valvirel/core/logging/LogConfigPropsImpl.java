/*
 * Reads the logging settings from Flag on each call, resolves a relative log file name against the
 * user directory and turns the mode text into a LogMode. validate passes the object to the nested
 * Validator, which checks the rotate-daily text, then the size, the mode and remote host, the file
 * location and the backup index, throwing InvalidLogPropertyException at the first failure. The
 * mode check runs before the file check because the file check reads getLogMode without guarding
 * it. Validation also changes state: with daily rotation on and a user-given backup index, it
 * hides that index from later getMaxBackupIndex calls.
 */
package valvirel.core.logging;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;

/**
 * This class wraps the logging properties and restrict their access.
 * <p/>
 * This class also performs validations on the values of these properties.
 */
public class LogConfigPropsImpl extends LogConfig {

    /**
     * Tells whether the log file or log host properties were set by the user.
     *
     * @return {@code true} if any of the log file or log host properties is set by the user.
     */
    public boolean arePropertiesSpecifiedByUser() {
        return Flag.isSpecifiedByUser("oceanic.log.file")
                || Flag.isSpecifiedByUser("oceanic.rules.log")
                || Flag.isSpecifiedByUser("oceanic.log.host");

    }

    /**
     * Checks if properties are valid.
     *
     * @throws InvalidLogPropertyException if a property is not properly set
     */
    void validate() throws InvalidLogPropertyException {
        Validator.validate(this);
    }

    @Override
    public String getMaxFileSize() {
        return Flag.getValue("oceanic.log.file.maxsize");
    }

    @Override
    public Integer getMaxBackupIndexValidOrNull() {
        // Only a user-given value is returned; any default that Flag may hold for this key yields
        // null here.
        if (Flag.isSpecifiedByUser("oceanic.log.file.maxindex")) {
            return Flag.getInteger("oceanic.log.file.maxindex");
        }
        return null;
    }

    /**
     * Set only by validateMaxBackupIndex when daily rotation and a user-given backup index occur
     * together; once true, getMaxBackupIndex reports null for the life of this object.
     */
    private boolean hideMaxBackupIndex;

    @Override
    public String getMaxBackupIndex() {
        return hideMaxBackupIndex ? null : Flag.getValue("oceanic.log.file.maxindex");
    }

    @Override
    public String getRotateDaily() {
        return Flag.getValue("oceanic.log.file.rotatedaily");
    }

    public boolean isRotateDaily(){
        // parseBoolean is true only for "true" in any case; validateRotateDaily has already
        // rejected any text other than true or false.
        return getRotateDaily() != null && Boolean.parseBoolean(getRotateDaily());
    }

    @Override
    public String getRemoteHost() {
        return Flag.getValue("oceanic.log.host");
    }

    @Override
    public String getFileName() {
        
        // ignore oceanic.rules.log if oceanic.log.file was also specified.
        String fileName;
        // Example: with only oceanic.rules.log set to logs/a.log, the fallback picks it, and the
        // relative path becomes USER_DIR/logs/a.log below.
        if ((fileName = Flag.getValue("oceanic.log.file")) == null) {
            fileName = Flag.getValue("oceanic.rules.log");
        }

        if (fileName == null) {
            return null;
        }

        File logFile = new File(fileName);
        if(! logFile.isAbsolute()) {
            return new File(Environment.USER_DIR, fileName).getAbsolutePath();
        }
        else {
            return fileName;
        }
    }

    public boolean isFileNameSpecifiedByUser(){
        return Flag.isSpecifiedByUser("oceanic.log.file") || Flag.isSpecifiedByUser("oceanic.rules.log");
    }

    @Override
    public LogMode getLogMode() {
        // LogMode.from throws IllegalArgumentException for unset or unknown text; validateLogMode
        // turns that into InvalidLogPropertyException.
        return LogMode.from(Flag.getValue("oceanic.log.mode"));
    }

    /**
     * Checks that properties are correctly defined.
     */
    static class Validator {
        /**
         * @param config the configuration to validate
         * @throws InvalidLogPropertyException if properties are not properly set.
         */
        static void validate(LogConfigPropsImpl config) throws InvalidLogPropertyException {
            // Must run first, because isRotateDaily on the next line and both rotation-dependent
            // checks rely on the rotate-daily text being true or false.
            validateRotateDaily(config);
            boolean rotateDaily = config.isRotateDaily();
            validateMaxFileSize(Flag.isSpecifiedByUser("oceanic.log.file.maxsize"), config, rotateDaily);
            // Runs before validateFileName, which calls getLogMode with no catch.
            validateLogMode(config);
            validateFileName(config);
            // Runs last because it may set hideMaxBackupIndex, which changes what
            // getMaxBackupIndex returns afterwards.
            validateMaxBackupIndex(Flag.isSpecifiedByUser("oceanic.log.file.maxindex"), config, rotateDaily);
        }

        private static void validateFileName(LogConfigPropsImpl config) throws InvalidLogPropertyException {
            // Only REMOTE skips the file; LOCAL and BOTH both need a usable log file.
            boolean postponeFilePropertyValidation = config.getLogMode() == LogMode.REMOTE;
            if (postponeFilePropertyValidation) {
                // no log file is used in remote mode, so it must not be specified
                if(config.isFileNameSpecifiedByUser()){
                    throwInvalidElementBasedOnValue(
                        "oceanic.log.file",
                        LogMode.class.getSimpleName(),
                        LogMode.REMOTE.toString()
                    );
                }
                return ;
            }

            // getFileName has already made the path absolute, so the checks below see the real
            // location.
            String fileName = config.getFileName();
            if (fileName == null) {
                throwInvalidValue(null, "oceanic.log.file");
            }

            File logFile = new File(fileName);
            if(logFile.isDirectory()){
                throwInvalidValue(fileName, "oceanic.log.file");
            }

            if (logFile.exists()) {
                if (logFile.canWrite()) {
                    return;
                }
                throwInvalidValue(fileName, "oceanic.log.file");
            }
            // the closest existing ancestor folder must be writable, defaulting to the user directory
            File parentFolder = logFile.getParentFile();
            // Example: for /var/log/app/x.log with only /var existing, the loop climbs from
            // /var/log/app to /var/log to /var, and /var must then be writable.
            while(parentFolder != null && !parentFolder.exists()){
                parentFolder = parentFolder.getParentFile();
            }
            if(parentFolder == null){
                parentFolder = Environment.USER_DIR_FILE;
            }
            if (!parentFolder.canWrite()) {
                throwInvalidValue(fileName, "oceanic.log.file");
            }

        }

        static void validateMaxFileSize(boolean isMaxFileSizeBytesSpecifiedByUser, LogConfigPropsImpl config, boolean rotateDaily) throws InvalidLogPropertyException {
            // Under daily rotation a user-given size is an error, while a default size still goes
            // through the number check below.
            if (rotateDaily){
                if(isMaxFileSizeBytesSpecifiedByUser){
                    throwNotAllowedWhenRotateDaily("oceanic.log.file.maxsize");
                }
            }

            String value = config.getMaxFileSize();
            if (value == null) {
                return;
            }
            String sizeText = value.trim().toUpperCase();

            int index;
            // Only one unit is stripped, tried in KB, MB, GB order, and a bare number passes
            // unchanged. Example: " 10mb " trims and uppercases to "10MB", is cut to "10", and
            // Long.valueOf accepts it.
            if ((index = sizeText.indexOf("KB")) != -1) {
                sizeText = sizeText.substring(0, index);
            } else if ((index = sizeText.indexOf("MB")) != -1) {
                sizeText = sizeText.substring(0, index);
            } else if ((index = sizeText.indexOf("GB")) != -1) {
                sizeText = sizeText.substring(0, index);
            }

            try {
                // Parsed only for the exception; the result is not kept.
                Long.valueOf(sizeText);
            } catch (NumberFormatException e) {
                throwInvalidValue(value, "oceanic.log.file.maxsize");
            }
        }

        static void validateMaxBackupIndex(boolean isMaxFileSizeBytesSpecifiedByUser, LogConfigPropsImpl config, boolean rotateDaily) throws InvalidLogPropertyException {
            // The first parameter carries whether oceanic.log.file.maxindex was user-given, as
            // validate passes it. Unlike the size case, a backup index under daily rotation only
            // warns and is then hidden rather than rejected.
            if (rotateDaily){
                if(isMaxFileSizeBytesSpecifiedByUser){
                    config.hideMaxBackupIndex = true;
                    ConsoleLogger.warning(notAllowedConfigurationMessage("oceanic.log.file.maxindex", "oceanic.log.file.rotatedaily", Boolean.TRUE.toString()));
                    return;
                }
            }

            String value = config.getMaxBackupIndex();
            if (value == null) {
                return;
            }

           boolean valid;
            try {
                 // Must be a positive integer: "3" passes, while "0", "-1" and "abc" all fail.
                 valid = Integer.valueOf(value) > 0;
            } catch (NumberFormatException invalid) {
                valid = false;
            }

            if (!valid) {
                throwInvalidValue(value, "oceanic.log.file.maxindex");
            }
        }

        private static void validateRotateDaily(LogConfig config) throws InvalidLogPropertyException {
            String value = config.getRotateDaily();
            if(value == null){
                return;
            }
            if(! "true".equalsIgnoreCase(value)
                    && ! "false".equalsIgnoreCase(value)){
                throwInvalidValue(value, "oceanic.log.file.rotatedaily");
            }
        }

        private static void validateLogMode(LogConfig config) throws InvalidLogPropertyException {
            LogMode logMode = null;
            try {
                logMode = config.getLogMode();
            } catch (IllegalArgumentException problem) {
                throwInvalidValue(problem.getMessage(), "oceanic.log.mode", "Allowed values are " + Arrays.toString(LogMode.values()));
            }

            // remote host and port must be set if logging mode is not local
            if (logMode != LogMode.LOCAL) {
                // Both REMOTE and BOTH reach here. logMode cannot be null at this point, because a
                // failed parse has already thrown.
                if (config.getRemoteHost() == null) {
                    throwMissingRequiredElement(LogMode.class.getSimpleName(), logMode.toString(), "oceanic.log.host");
                }

                validateRemoteHost(config);
            }

            if (logMode == LogMode.LOCAL && config.getRemoteHost() != null) {
                throwInvalidElementBasedOnValue("oceanic.log.host", LogMode.class.getSimpleName(), LogMode.LOCAL.toString());
            }
        }

        private static void validateRemoteHost(LogConfig config) throws InvalidLogPropertyException {
            String remoteHost = config.getRemoteHost();

            if (!remoteHost.contains(":")) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "hostname and port must be separated by a colon (:)");
            }

            // The switch falls through from case 3 to case 2, so "tcp:loghost:514" gives type tcp,
            // host loghost and port 514, while "loghost:514" leaves the type null. Any other part
            // count keeps portString empty, and the integer parse below then fails.
            String[] parts = remoteHost.split(":");
            int count;
            String connectionTypeString = null;
            String hostString = "";
            String portString = "";

            count = 0;
            switch (parts.length) {
                case 3:
                    connectionTypeString = parts[count++];
                case 2:
                    hostString = parts[count++];
                    portString = parts[count];
            }

            int port = 0;
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                throwInvalidValue(remoteHost, "oceanic.log.host", portString + ": port number is not an integer");
            }

            int PORT_MIN = 1;
            int PORT_MAX = 65535;
            if (port < PORT_MIN || port > PORT_MAX) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "port number must be in the range 1-65535");
            }

            InetSocketAddress address =  null;
            try {
                address = new InetSocketAddress(hostString, port);
                // An unresolved host leaves getAddress null, so this call throws
                // NullPointerException, which the catch turns into an invalid-value error.
                address.getAddress().getHostAddress(); // for unknown hosts, the address is null.
            } catch (Exception e) {
                throwInvalidValue(remoteHost, "oceanic.log.host");
            }

            // Checked only after resolution, so a wrong prefix on a resolvable host is reported
            // here; the match ignores case.
            if (connectionTypeString != null && !connectionTypeString.equalsIgnoreCase("tcp")) {
                throwInvalidValue(remoteHost, "oceanic.log.host", "prefix must match 'tcp'");
            }
        }

        private static void throwInvalidValue(String value, String property, String reason) throws InvalidLogPropertyException {
            // A null value prints as "null", so a missing file name gives "null is not a valid
            // value for oceanic.log.file".
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s. Reason: %s", value, property, reason));
        }

        private static void throwInvalidValue(String value, String property) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s is not a valid value for %s", value, property));
        }

        private static void throwMissingRequiredElement(String propertyName, String propertyValue, String requiredProperty) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s should be defined when %s is set to %s", requiredProperty, propertyName, propertyValue));
        }

        private static void throwNotAllowedWhenRotateDaily(String notAllowedPropertyName) throws InvalidLogPropertyException {
            throwNotAllowedConfiguration(notAllowedPropertyName, "oceanic.log.file.rotatedaily", Boolean.TRUE.toString());
        }

        private static void throwNotAllowedConfiguration(String notAllowedPropertyName, String propertyName, String propertyValue) throws InvalidLogPropertyException {
            String message = notAllowedConfigurationMessage(notAllowedPropertyName, propertyName, propertyValue);
            throwInvalidLogPropertyException(message);
        }

        private static String notAllowedConfigurationMessage(String notAllowedPropertyName, String propertyName, String propertyValue) {
            return String.format("%s should not be defined when %s is set to %s", notAllowedPropertyName, propertyName, propertyValue);
        }

        private static void throwInvalidElementBasedOnValue(String invalidPropertyName, String otherPropertyName, String otherPropertyValue) throws InvalidLogPropertyException {
            throwInvalidLogPropertyException(String.format("%s should not be defined when %s is set to %s", invalidPropertyName, otherPropertyName, otherPropertyValue));
        }

        /**
         * Every throw helper ends here and never returns normally, so the checks above stop at
         * their first failing call.
         */
        private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException {
            throw new InvalidLogPropertyException(message);
        }
    }

}
