/*
 * Polls a directory and reports created, modified and deleted files to the listeners through the
 * inherited fire method. Its only state is a map from each matching file to its last-seen
 * modification time. The constructor seeds that map with the files already present, so they are
 * not reported as created. Each poll compares a fresh filtered listing against the map.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.RulesDir;

public class DirWatcher extends Watcher {

    private static final File[] NO_FILES = new File[0];

    /**
     * Delegates to RulesDir, so when this filter is passed in, only files that RulesDir accepts as
     * valid are tracked.
     */
    public static final FileFilter VALID_ARMR_FILES_FILTER = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return RulesDir.isValidArmrFile(pathname);
        }
    };

    private final File dir;

    private final FileFilter fileFilter;
    private final Map<File, Long> watchedFilesLastModified = new HashMap<>();

    public DirWatcher(Set<FileEventListener> listeners, File rulesDir, FileFilter fileFilter) {
        this(DEFAULT_SLEEP_TIME_MS, listeners, rulesDir, fileFilter);
    }

    protected DirWatcher(long sleepTime, Set<FileEventListener> listeners, File rulesDir, FileFilter fileFilter) {
        super(sleepTime, listeners);

        // A null directory fails at once, but a directory that goes missing later is tolerated and
        // simply lists no files.
        if (rulesDir == null) {
            throw new IllegalArgumentException("DirWatcher can only watch a directory");
        }
        dir = rulesDir;

        if (fileFilter == null) {
            throw new NullPointerException("fileFilter can not be null");
        }
        this.fileFilter = fileFilter;

        for (File existingFileEntry : getExistingFileEntriesFromDir()) {
            watchedFilesLastModified.put(existingFileEntry, existingFileEntry.lastModified());
        }
    }

    @Override
    protected void checkForFileEvents() {
        File anyChangedFile = null;
        WatchedFileEvent anyFileEventKind = null;

        File[] existingFileEntries = getExistingFileEntriesFromDir();
        // Files in the map but absent from the new listing count as deleted. They are dropped from
        // the map, so if they reappear later they count as created.
        Set<File> deletedFilesCopy = new HashSet<>(watchedFilesLastModified.keySet());
        deletedFilesCopy.removeAll(Arrays.asList(existingFileEntries));
        for (File deleted : deletedFilesCopy) {
            anyChangedFile = deleted;
            anyFileEventKind = WatchedFileEvent.DELETED;
            watchedFilesLastModified.remove(deleted);
        }

        for (File existingFile : existingFileEntries) {
            if (watchedFilesLastModified.containsKey(existingFile)) {
                long lastModified = existingFile.lastModified();
                if (watchedFilesLastModified.get(existingFile) != lastModified) {
                    anyChangedFile = existingFile;
                    anyFileEventKind = WatchedFileEvent.MODIFIED;
                    watchedFilesLastModified.put(existingFile, lastModified);
                }
            } else {
                anyChangedFile = existingFile;
                anyFileEventKind = WatchedFileEvent.CREATED;
                watchedFilesLastModified.put(existingFile, existingFile.lastModified());
            }
        }

        // Only the last change found in this pass is fired, so several changes in one poll yield
        // one event, while the map still records all of them.
        if (anyChangedFile != null) {
            fireEvent(anyChangedFile, anyFileEventKind);
        }
    }

    private File[] getExistingFileEntriesFromDir() {
        if (!dir.exists() || !dir.isDirectory()) {
            return NO_FILES;
        }
        File[] files = dir.listFiles(fileFilter);
        // listFiles returns null on an I/O error, and mapping that to an empty array makes every
        // tracked file count as deleted on that pass.
        return files != null ? files : NO_FILES;
    }
}
