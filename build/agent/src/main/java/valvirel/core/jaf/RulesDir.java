/*
 * Validates a configured ARMR rules directory and lists the rule files in it. createfromPath
 * builds the instance and runs checkInvalidSetup. Any rejection is logged both as a HIGH CEF event
 * and on the console. Some problems still yield a usable instance, while others yield null.
 * getArmrFiles rescans the directory on each call and applies the same filter that
 * checkInvalidSetup uses to report unexpected entries.
 */
package valvirel.core.jaf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public class RulesDir {
    private static final String ARMR_FILE_EXTENSION = ".armr";
    private final File dir;
    private final ArmrLogger logger;

    /**
     * Requires a readable regular file whose name ends in .armr, in any case, with at least one
     * character before it. For example, rules.ARMR passes, while a file named just .armr fails the
     * length test.
     */
    public static boolean isValidArmrFile(final File fileEntry) {
        return fileEntry != null &&
                fileEntry.isFile() &&
                fileEntry.canRead() &&
                fileEntry.getName().length() > ARMR_FILE_EXTENSION.length() &&
                fileEntry.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION);
    }

    /**
     * Empty, hidden, relative or ".." paths return null. A missing, non-directory or unreadable
     * path still returns the instance.
     */
    static RulesDir createfromPath(String configuredPath) {
        VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, "RulesDir configured to " + configuredPath);
        if (configuredPath != null) {
            final RulesDir rulesDir = new RulesDir(configuredPath);
            try {
                rulesDir.checkInvalidSetup();
                return rulesDir;
            } catch (InvalidRulesConfigurationException problem) {
                rulesDir.logProblem(problem);
                ConsoleLogger.warning(problem.getMessage());
                // An AllowedRulesConfigurationException still yields a RulesDir, whose
                // `getArmrFiles()` re-reads the directory on each call.
                return problem instanceof AllowedRulesConfigurationException ? rulesDir : null;
            }
        }

        return null;
    }

    RulesDir(String configuredPath) {
        this.dir = new File(configuredPath);
        this.logger = new ArmrLogger();
    }

    public List<File> getArmrFiles() {
        final File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. Both that and
        // an empty directory yield an empty list.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        final ArrayList<File> armrFiles = new ArrayList<File>();
        // Re-check on each call to `getArmrFiles()` in order to avoid
        // problems with rules that failed being parsed some time ago, and with
        // unaccessible rule directories.
        for (final File fileEntry : files) {
            if (isValidArmrFile(fileEntry)) {
                armrFiles.add(fileEntry);
            }
        }

        return armrFiles;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Perform some validation checks on the configured path of the rules directory.
     */
    private void validateConfiguration() throws InvalidRulesConfigurationException {
        // Example: a path of "   " trims to length 0 and is rejected here.
        if (this.dir.getPath().trim().length() == 0) {
            throw new InvalidRulesConfigurationException(
                    "Configured rules directory name should not be an empty string");
        }


        if (dir.isHidden()) {
            throw new InvalidRulesConfigurationException(
                    "Configured rules directory " + "\"" + dir.getPath() + "\"" + " should not be hidden");
        }

        // relative paths and paths containing ".." are rejected
        final boolean absoluteDirectory = dir.isAbsolute();
        // The ".." test is a substring match on the whole path, so a name like /opt/a..b is also
        // rejected.
        if (!absoluteDirectory || dir.getPath().contains("..")) {
            throw new InvalidRulesConfigurationException(
                    "Configured rules directory " + "\"" + dir.getPath() + "\"" + " is not absolute");
        }

        // The checks from here on throw the Allowed subtype, so a directory created or fixed later
        // is still read by getArmrFiles.
        if (!dir.exists()) {
            throw new AllowedRulesConfigurationException(
                    "Configured rules directory " + "\"" + dir.getPath() + "\"" + " does not exist");
        }

        /* We should absolutely make sure that the configured rules dir exists and is a valid directory
         * before reading any file from it.
         */
        if (!dir.isDirectory()) {
            throw new AllowedRulesConfigurationException(
                    "Configured rules directory " + "\"" + dir.getPath() + "\"" +
                            " must point to a valid directory on the file system");
        }

        if (!dir.canRead()) {
            throw new AllowedRulesConfigurationException(
                    "Configured rules directory " + "\"" + dir.getPath() + "\"" + " is not accessible");
        }
    }

    public void checkInvalidSetup() throws InvalidRulesConfigurationException {
        validateConfiguration();

        // Entries that fail isValidArmrFile are only reported at LOW severity, never rejected.
        for (final File fileEntry : dir.listFiles()) {
            if (!isValidArmrFile(fileEntry)) {
                logInfo("Configured rules directory contains unexpected file: " + fileEntry.getName());
            }
        }
    }

    private void log(String message, CefSeverity cefSeverity) {
        logger.logEngineEvent(CefEventType.RELOAD_RULES, cefSeverity, message);
    }

    private void logProblem(Exception problem) {
        log(problem.getMessage(), CefSeverity.HIGH);
    }

    public void logInfo(String message) {
        log(message, CefSeverity.LOW);
    }
}
