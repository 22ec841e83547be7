package valvirel.core.jaf.util;

import java.io.File;

/**
 * Receives the changes that a {@link Watcher} sees on the files it watches.
 */
public interface FileEventListener {

    void fileChanged(File file, WatchedFileEvent event);
}
