/*
 * Works out where the agent's rules file, main properties file and per-instance properties file
 * live under a validated home folder, then loads the instance file into the global configuration.
 * When properties are shared, several agent processes may point at the same properties file, so
 * each one claims its own numbered instance file by holding an operating-system lock on a
 * companion ".lock" file. The constructor fixes the rules and properties paths before resolving
 * the instance file, because instance file names are built from the properties file's folder and
 * name. A successful lock stays held through the public lock field and the static channel for as
 * long as the process keeps them open.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.InvalidParameterException;

import obnonex.controller.ControllerException;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class ConfigurationFiles {

    private static final Logger logger = Logger.getInstance();

    private static final int FIRST_INSTANCE_NUMBER = 1;
    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;
    private static final String DEFAULT_RULES_FILE_NAME = "rules.armr";

    /**
     * Falls back to rules.armr in the home folder when no path is configured.
     */
    private final File rulesFile;
    private final File obnonexPropertiesFile;

    // Instance specific properties file next to obnonexPropertiesFile, eg instance.oceanic.properties or
    // instance2.oceanic.properties when properties are shared
    private File instanceObnonexPropertiesFile;
    /**
     * Kept referenced so the claim on this instance file lasts; the lock is released when its
     * channel is closed.
     */
    public FileLock instanceObnonexPropertiesFileLock;

    /**
     * Static and overwritten by every lock attempt, so these refer to the file used in the most
     * recent attempt.
     */
    private static FileChannel lockedFileChannel;
    private static RandomAccessFile raf;

    public ConfigurationFiles(File obnonexHome, String configuredObnonexPropertiesFilePath,
            String configuredRulesFilePath) throws ControllerException {

        // InvalidParameterException is unchecked, so this failure is not declared by the
        // constructor's throws clause.
        if (obnonexHome == null || !obnonexHome.exists() || !obnonexHome.isDirectory()) {
            throw new InvalidParameterException("OceanicHome folder does not exist");
        }

        // Establish rules file.
        if (configuredRulesFilePath == null || configuredRulesFilePath.length() == 0) {
            this.rulesFile = new File(obnonexHome.getPath(), DEFAULT_RULES_FILE_NAME);
        } else {
            this.rulesFile = new File(configuredRulesFilePath);
        }
        FileOperations.verifyNotDirectory(rulesFile);

        // Establish properties file.
        if (configuredObnonexPropertiesFilePath == null || configuredObnonexPropertiesFilePath.length() == 0) {
            this.obnonexPropertiesFile = new File(obnonexHome.getPath(), "oceanic.properties");
        } else {
            this.obnonexPropertiesFile = new File(configuredObnonexPropertiesFilePath);
        }
        FileOperations.verifyNotDirectory(obnonexPropertiesFile);

        // Must run last: it reads obnonexPropertiesFile to name the instance file.
        resolveInstanceObnonexPropertiesFile();
    }

    /**
     * @return obnonexProperties File
     */
    public File getObnonexPropertiesFile() {
        return obnonexPropertiesFile;
    }

    public File getInstanceObnonexPropertiesFile() {
        return instanceObnonexPropertiesFile;
    }

    /**
     * @return rulesFile File
     */
    public File getRulesFile() {
        return rulesFile;
    }

    /**
     * Wraps the checked IOException from canonicalisation in a ControllerException.
     */
    public String rulesFileCanonicalPath() throws ControllerException {
        try {
            return getRulesFile().getCanonicalPath();
        } catch (IOException ioe) {
            throw new ControllerException("Unable to establish canonical path to rules file.", ioe);
        }
    }

    private void resolveInstanceObnonexPropertiesFile() throws ControllerException {
        // Without shared properties the first name is used directly and no lock is taken.
        instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(FIRST_INSTANCE_NUMBER);

        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("SharedProperties")) {
            try {
                // a failed lock means that the instance should keep looking for another instance file
                // a non-null lock means the instance should use this file
                instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);

                int instanceNumber = FIRST_INSTANCE_NUMBER;
                while (instanceObnonexPropertiesFileLock == null) {

                    // Post-increment compares the number just tried: after
                    // instance.oceanic.properties fails with 1, 1 > 128 is false and the loop goes
                    // on to instance2.oceanic.properties.
                    if (instanceNumber++ > SHARED_INSTANCE_NUMBER_LIMIT) {
                        throw new ControllerException("Number of instances that share "
                                + "obnonex.properties exceeds a limit of " + SHARED_INSTANCE_NUMBER_LIMIT);
                    }

                    instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(instanceNumber);
                    instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
                }

            } catch (IOException ioe) {
                throw new ControllerException("Failed to create instance properties file named "
                        + instanceObnonexPropertiesFile.getPath() + ". Caused by: " + ioe.getMessage());
            }
        }

        // Loaded whether or not a lock was taken, and only after the instance file has been
        // chosen.
        Configuration.OBNONEX_PROPERTIES.loadPropertiesFromFile(instanceObnonexPropertiesFile);

        // Re-evaluate node id property from prop file
        String nodeId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
        if (nodeId != null) {
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty("NodeId", nodeId);
        }
    }

    /**
     * For oceanic.properties in folder h, number 1 gives h/instance.oceanic.properties and number
     * 3 gives h/instance3.oceanic.properties.
     */
    private File createInstanceObnonexPropertiesFile(int instanceNumber) {
        String prefix = "instance";
        if (instanceNumber > FIRST_INSTANCE_NUMBER) {
            prefix = prefix + instanceNumber;
        }

        prefix = prefix + ".";
        return new File(obnonexPropertiesFile.getParentFile(), prefix + obnonexPropertiesFile.getName());
    }

    /**
     * Returns null when the lock cannot be taken for any reason, which callers treat as "try the
     * next number"; an IOException from creating the properties file itself is thrown instead.
     */
    static FileLock lockInstanceObnonexPropertiesFile(File file) throws IOException {

        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            file.createNewFile();
        }

        FileLock instanceLock = null;
        RandomAccessFile opened = null;
        try {
            File lockFile = new File(file.getAbsolutePath() + ".lock");
            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }
            // always attempt to lock the .lock file and not the properties file
            opened = new RandomAccessFile(lockFile, "rw");
            raf = opened;
            lockedFileChannel = raf.getChannel();
            // tryLock does not wait: it returns null at once when another process already holds
            // the lock.
            instanceLock = lockedFileChannel.tryLock();

        } catch (IOException failed) {
            // A failed open or lock is not thrown, so the caller moves on to the next instance
            // number.
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: " + failed.getMessage());

        } catch (OverlappingFileLockException ofle) {
            // Kept open: this JVM already holds the file's lock, and on some systems closing any
            // channel of the file releases it.
            opened = null;
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by OverlappingFileLockException: "
                    + ofle.getMessage());
        }

        // Closes the file only when no lock was obtained; on success it stays open, since closing
        // it would release the lock.
        if (instanceLock == null && opened != null) {
            try {
                opened.close();
            } catch (IOException closeFailed) {
                logger.debug("unable to close " + file.getPath() + ".lock. Caused by: " + closeFailed.getMessage());
            }
        }

        return instanceLock;
    }
}
