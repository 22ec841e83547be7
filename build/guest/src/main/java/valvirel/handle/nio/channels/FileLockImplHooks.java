/*
 * Connects guest sun.nio.ch.FileLockImpl objects to host FileLockBackend locks. The lock helpers
 * first get a backend lock from the channel backend, then build a guest FileLockImpl and store the
 * backend in that lock's tag reference. The isValid and release hooks later read the backend back
 * from the tag and forward to it.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.nio.channels.FileChannelBackend;
import valvirel.host.nio.channels.FileLockBackend;

import sun.nio.ch.FileLockImpl;

/**
 * Instrumentation classes for sun.nio.ch.FileLockImpl
 */
@Inaccessible
public class FileLockImplHooks {
    
    private static FileLockBackend getBackend(final Tag tag) {
        // The cast assumes the tag reference was filled by setBackend.
        return (FileLockBackend) tag.reference;
    }
    
    protected static void setBackend(final FileLock lock, final FileLockBackend backend) {
        // It is protected so the Java 7 subclass can attach backends to the locks it creates.
        TagAccessor.getTag(lock).reference = backend;
    }
    
    /**
     * @return {@link FileLockBackend#isValid()} return bit
     */
    @MethodHookFor(
            override = false, 
            method   = "sun/nio/ch/FileLockImpl.isValid()Z")
    public static boolean isValid(final Tag tag, final FileLock impl) {
        return getBackend(tag).isValid();
    }
    
    
    @MethodHookFor(
            override = false, 
            method   = "sun/nio/ch/FileLockImpl.release()V")
    public static void release(final Tag tag, final FileLock impl) throws IOException {
        getBackend(tag).release();
    }
    
    static FileLock tryLock(FileChannel channel, long position, long size, boolean shared, FileChannelBackend fileChannelBackend) throws IOException {
        // The backend is asked first, so no guest lock object exists unless a backend lock was
        // obtained.
        FileLockBackend backend = fileChannelBackend.tryLock(channel, position, size, shared);
        if (backend == null) {
            // A null backend means the lock was not acquired, and that is returned to the caller
            // as a null lock.
            return null;
        }
        FileLock lock = PrivilegedAccessor.newFileLock(channel, position, size, shared);
        setBackend(lock, backend);
        return lock;
    }
    
    static FileLock lock(FileChannel _this, long position, long size, boolean shared,
            FileChannelBackend fileChannelBackend) throws IOException {
        // If the backend throws, no guest lock is built; otherwise its result is attached without
        // a null check.
        FileLockBackend backend = fileChannelBackend.lock(_this, position, size, shared);
        FileLock lock = PrivilegedAccessor.newFileLock(_this, position, size, shared);
        setBackend(lock, backend);
        return lock;
    }
    
    
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        
        private static FileLock newFileLock(FileChannel _this, long position, long size, boolean shared) {
            return new FileLockImpl(_this, position, size, shared);
        }
    }
}
