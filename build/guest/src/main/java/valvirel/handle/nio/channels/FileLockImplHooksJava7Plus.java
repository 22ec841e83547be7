/*
 * Adds the same lock wiring for AsynchronousFileChannel. It builds a guest FileLockImpl over that
 * channel and stores the host FileLockBackend in its tag through the inherited setBackend, so the
 * parent's isValid and release hooks serve these locks too.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;

import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

import sun.nio.ch.FileLockImpl;

/**
 * extends {@link FileLockImplHooks} with locks for {@link AsynchronousFileChannel}
 */
@Inaccessible
@SuppressWarnings("unused")
public class FileLockImplHooksJava7Plus extends FileLockImplHooks {
    
    static FileLock tryLock(AsynchronousFileChannel channel,
            long position,
            long size,
            boolean shared,
            AsynchronousFileChannelBackend fileChannelBackend) throws IOException {
        // Unlike the FileChannel variant, the backend here is not passed the guest channel.
        FileLockBackend backend = fileChannelBackend.tryLock(position, size, shared);
        if (backend == null) {
            // A null backend means the lock was not acquired, so no guest lock is created.
            return null;
        }
        FileLock lock = PrivilegedAccessor.newFileLock(channel, position, size, shared);
        setBackend(lock, backend);
        return lock;
    }

    /**
     * Wraps a backend lock that has already been acquired, with no null check; the return type is
     * Object even though a FileLock is built.
     */
    static Object newFileLockImpl(
            AsynchronousFileChannel _this,
            long position,
            long size,
            boolean shared,
            FileLockBackend fileLockBackend) {
        FileLock lock = PrivilegedAccessor.newFileLock(_this, position, size, shared);
        setBackend(lock, fileLockBackend);
        return lock;
    }
    
    
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static FileLock newFileLock(AsynchronousFileChannel _this, long position, long size, boolean shared) {
            return new FileLockImpl(_this, position, size, shared);
        }
    }
}
