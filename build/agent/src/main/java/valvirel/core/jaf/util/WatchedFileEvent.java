package valvirel.core.jaf.util;

/**
 * Kinds of change a {@link Watcher} reports for a watched file.
 */
public enum WatchedFileEvent {
    CREATED,
    MODIFIED,
    DELETED
}
