/*
 * Polls one file and reports when it appears, disappears or gets a new modification time, keeping
 * only the last-seen time between polls.
 */
package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

public class SingleFileWatcher extends Watcher {

    /**
     * Marks that the file was absent at the last check; comparing a real modification time against
     * this marker tells created from deleted.
     */
    private static final long NEVER_MODIFIED = -1L;

    private File watchedFile;
    private long lastModified = NEVER_MODIFIED;

    public SingleFileWatcher(Set<FileEventListener> listeners, File fileToWatch) {
        this(DEFAULT_SLEEP_TIME_MS, listeners, fileToWatch);
    }

    SingleFileWatcher(long sleepTime, Set<FileEventListener> listeners, File fileToWatch) {
        super(sleepTime, listeners);

        watchedFile = fileToWatch;
        if (watchedFile != null && watchedFile.exists()) {
            lastModified = watchedFile.lastModified();
        }
    }

    @Override
    public void checkForFileEvents() {
        WatchedFileEvent event = null;
        // The three branches cover existed-then-gone, absent-then-present and present-both-times.
        // A file absent at both checks fires nothing and leaves the state at the marker.
        if (lastModified != NEVER_MODIFIED && !watchedFile.exists()) {
            event = WatchedFileEvent.DELETED;
            lastModified = NEVER_MODIFIED;
        } else if (lastModified == NEVER_MODIFIED && watchedFile.exists()) {
            event = WatchedFileEvent.CREATED;
            lastModified = watchedFile.lastModified();
        } else if (lastModified != NEVER_MODIFIED && watchedFile.exists()) {
            long modifiedTimeMilis = watchedFile.lastModified();
            if (lastModified != modifiedTimeMilis) {
                event = WatchedFileEvent.MODIFIED;
                lastModified = modifiedTimeMilis;
            }
        }

        if (event != null) {
            fireEvent(watchedFile, event);
        }
    }

}
