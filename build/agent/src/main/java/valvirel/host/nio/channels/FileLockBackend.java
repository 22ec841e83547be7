/*
 * Wraps a host FileLock and forwards validity checks and release to it, and carries an Object[] of
 * saved state given at construction and handed back unchanged by getSavedAsyncState; the
 * one-argument constructor leaves that state null.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.FileLock;

@Inaccessible
public final class FileLockBackend {

    private final FileLock hostLock;
    private final Object[] savedAsyncState;

    FileLockBackend(FileLock hostLock) {
        this(hostLock, null);
    }

    FileLockBackend(FileLock hostLock, Object[] savedAsyncState) {
        this.hostLock = hostLock;
        this.savedAsyncState = savedAsyncState;
    }

    public boolean isValid() {
        return this.hostLock.isValid();
    }

    public void release() throws IOException {
        this.hostLock.release();
    }

    public Object[] getSavedAsyncState() {
        return savedAsyncState;
    }
}
