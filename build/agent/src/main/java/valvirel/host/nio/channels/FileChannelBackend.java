/*
 * Adapts a host java.nio FileChannel for callers that pass their own buffer wrappers and frontend
 * channels, checking two sets of access flags before handing each call to the host channel. The
 * type field carries TYPE_R and TYPE_W, and a missing bit raises NonReadableChannelException or
 * NonWritableChannelException. The mode field is checked second, with bit MAP_READ_WRITE gating
 * reads and bit MAP_PRIVATE gating writes, and a missing bit raises an IOException reading "Bad
 * file descriptor". The host channel is opened from a FileDescriptor in the constructor or
 * installed through setHostChannel, and close() may delete the file and then runs a cleanup tied
 * to the container's lifecycle.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.Files;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.host.jvc.Container;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.MappedByteBufferBackend;

import sun.nio.ch.FileChannelImpl;
import sun.nio.ch.FileLockImpl;

@Inaccessible
public final class FileChannelBackend {
    /**
     * Bits of the type field, tested before any mode check: a read needs TYPE_R and a write needs
     * TYPE_W.
     */
    public static final int TYPE_R = 0x00000001;
    public static final int TYPE_W = 0x00000002;
    /**
     * Used as the rawMode values that fromRawMode turns into MapMode constants and, for the values
     * 1 and 2, as bit masks on the mode field, where bit 1 allows reading and bit 2 allows
     * writing.
     */
    public static final int MAP_READ_ONLY = 0;
    public static final int MAP_READ_WRITE =1;
    public static final int MAP_PRIVATE = 2;


    /**
     * Static helpers that reach members the host classes don't make public: each channel's
     * begin/end interruption hooks, the FileLockImpl constructor and the int descriptor held
     * inside a FileDescriptor.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor{
        private static void begin(FileChannel hostChannel){
            hostChannel.begin();
        }

        private static void end(FileChannel hostChannel, boolean completed) throws AsynchronousCloseException {
            hostChannel.end(completed);
        }
        private static FileLock newFileLockImpl(FileChannel hostChannel, long position, long size, boolean shared){
            return new FileLockImpl(hostChannel, position, size, shared);
        }

        private static int getFdValue(FileDescriptor fd){
            return fd.fd;
        }
    }
    /**
     * Null after the two-argument constructor until setHostChannel runs, and most methods
     * dereference it without a null check.
     */
    private FileChannel hostChannel;
    /**
     * Descriptor the channel was opened from: free() tests whether it is still valid and
     * getFdValue reads its raw int.
     */
    private FileDescriptor fd;
    private int mode;
    private int type;
    /**
     * Path handed to the host channel and, when deleteOnClose is set, the file that close()
     * removes.
     */
    private String hostPath;
    private boolean deleteOnClose;

    /**
     * Leaves the host channel unset, so setHostChannel must be called before any I/O, position,
     * lock or close call, or those calls throw NullPointerException.
     */
    public FileChannelBackend(int type, int mode) {
        this.hostChannel = null;
        this.type = type;
        this.mode = mode;
    }

    public FileChannelBackend(FileDescriptor fd, Object parent, int type, int mode, String hostPath, boolean deleteOnClose){
        this.fd = fd;
        this.type = type;
        this.mode = mode;
        this.hostPath = hostPath;
        this.deleteOnClose = deleteOnClose;
        // The mode word is decoded with the same masks the I/O methods test: bit MAP_READ_WRITE
        // for reading, bit MAP_PRIVATE for writing and bit 0x00010000 for append, so mode 3 opens
        // the channel both readable and writable without append.
        boolean readable = (mode & MAP_READ_WRITE) != 0;
        boolean writable = (mode & MAP_PRIVATE) != 0;
        boolean append = (mode & 0x00010000) != 0;
        // Only the Java 8 path forwards the append flag to FileChannelImpl.open; the Java 11 and
        // later path always passes false there.
        if(JREInfo.getHostInfo().isJava11Plus()){
            this.hostChannel = openChannelJava11(fd, hostPath, readable, writable, parent);
        }else{
            this.hostChannel = openChannelJava8(fd, hostPath, readable, writable, append, parent);
        }
    }

    private static FileChannel openChannelJava11(FileDescriptor fd, String hostPath, boolean readable, boolean writable, Object parent){
        return FileChannelImpl.open(fd, hostPath, readable, writable, false, parent);
    }
    private static FileChannel openChannelJava8(FileDescriptor fd, String hostPath, boolean readable, boolean writable, boolean append, Object parent){
        return FileChannelImpl.open(fd, hostPath, readable, writable, append, parent);
    }
    public void setHostChannel(FileChannel channel){
        this.hostChannel = channel;
    }
    /**
     * Unwraps the backend to its ByteBuffer and goes through the same flag checks as every other
     * read.
     */
    public int read(ByteBufferBackend backend) throws IOException {
        return read(backend.getByteBuffer());
    }

    /**
     * The type check runs first, so a channel without TYPE_R reports NonReadableChannelException
     * even when its mode bits also forbid reading.
     */
    private int read(ByteBuffer dst) throws IOException {
        if((type & TYPE_R) != 0){
            if((mode & MAP_READ_WRITE) != 0){
                return hostChannel.read(dst);
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else{
            throw new NonReadableChannelException();
        }
    }

    /**
     * Reads into bufs[offset] through bufs[offset+length-1] one buffer at a time through
     * read(ByteBuffer), which checks the flags again for each buffer. The array must be a
     * ByteBuffer[] at runtime or the cast throws ClassCastException.
     */
    public final long read(Object[] backends, int offset, int length) throws IOException {
        ByteBuffer[] bufs = (ByteBuffer[]) backends;
        if((type & TYPE_R) != 0){
            if((mode & MAP_READ_WRITE) != 0){
                long readAll = 0;
                int l = offset+length;
                ByteBuffer b;
                int remaining, read;
                for (int i = offset; i < l; i++) {
                    b = bufs[i];
                    remaining = b.remaining();
                    read = read(b);
                    // A short read ends the loop: with 8 bytes remaining in each of two buffers,
                    // reads of 8 then 3 return 11. A negative result is returned only while
                    // nothing has been read yet; after that it is not added and the loop moves on
                    // to the next buffer.
                    if (read >= 0) {
                        readAll += read;
                        if (read != remaining) {
                            return readAll;
                        }
                    } else if (readAll == 0) {
                        return read;
                    }
                }
                return readAll;

            }else{
                throw new IOException("Bad file descriptor");
            }
        }else{
            throw new NonReadableChannelException();
        }
    }

    public int write(ByteBufferBackend backend) throws IOException {
        return write(backend.getByteBuffer());
    }
    /**
     * Same two-step check as read(ByteBuffer): TYPE_W in type first, then the MAP_PRIVATE bit in
     * mode.
     */
    private int write(ByteBuffer src) throws IOException {
        if((type & TYPE_W) != 0){
            if((mode & MAP_PRIVATE) != 0){
                return hostChannel.write(src);
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else{
            throw new NonWritableChannelException();
        }
    }
    /**
     * Writes from bufs[offset] through bufs[offset+length-1], stopping after the first buffer the
     * host did not drain completely: with 5 bytes in each of two buffers, writes of 5 then 2
     * return 7.
     */
    public long write(Object[] backends, int offset, int length) throws IOException {
        ByteBuffer[] bufs = (ByteBuffer[]) backends;
        if((type & TYPE_W) != 0){
            if((mode & MAP_PRIVATE) != 0){
                int sentAll = 0, remaining, sent;
                int l = offset+length;
                ByteBuffer b;
                for (int i = offset; i < l; i++) {
                    b = bufs[i];
                    remaining = b.remaining();
                    sent = write(b);
                    sentAll += sent;
                    if(sent != remaining){
                        break;
                    }
                }
                return sentAll;
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else{
            throw new NonWritableChannelException();
        }
    }

    public final long position() throws IOException {
        return this.hostChannel.position();
    }
    public final void position(long newPosition) throws IOException {
        // When the bit the constructor reads as append is set, any position other than the current
        // size is ignored without error: with size 200, position(50) leaves the position unchanged
        // while position(200) is applied.
        if((mode & 0x00010000) != 0){
            if(newPosition != size()){
                return;
            }
        }
        this.hostChannel.position(newPosition);
    }

    public final long size() throws IOException {
        return this.hostChannel.size();
    }
    /**
     * Only TYPE_W is checked here, not the mode bits. If the old position lay past the new size
     * and the host has not already moved it, it is pulled back through position(long), so position
     * 100 followed by truncate(40) ends at position 40.
     */
    public final void truncate(long size) throws IOException {
        if((type & TYPE_W) != 0){
            long oldPosition = position();
            this.hostChannel.truncate(size);
            if (oldPosition > size && position() != size) {
                position(size);
            }
        }else{
            throw new NonWritableChannelException();
        }
    }
    public final void force(boolean metadata) throws IOException {
        this.hostChannel.force(metadata);
    }
    /**
     * Brackets a blocking host operation so the host's interruptible-channel handling covers it;
     * each begin should be paired with an end(completed), which can throw
     * AsynchronousCloseException if the channel was closed meanwhile.
     */
    public void begin(){
        PrivilegedAccessor.begin(this.hostChannel);
    }

    public void end(boolean completed) throws AsynchronousCloseException {
        PrivilegedAccessor.end(this.hostChannel, completed);
    }

    /**
     * Wraps the frontend in a WritableByteChannelBackend so the host channel can write into it;
     * only this channel's read flags are checked.
     */
    public final long transferTo(long position, long count, WritableByteChannelFrontend target) throws IOException {
        if((type & TYPE_R) != 0){
            if((mode & MAP_READ_WRITE) != 0){
                return hostChannel.transferTo(position, count, new WritableByteChannelBackend(target));
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else {
            throw new NonReadableChannelException();
        }
    }
    /**
     * Both ends are checked: this channel needs TYPE_R and the MAP_READ_WRITE mode bit, the target
     * needs TYPE_W and the MAP_PRIVATE mode bit. Type failures are reported before mode failures,
     * starting with this side.
     */
    public final long transferTo(long position, long count, FileChannelBackend targetBackend) throws IOException {
        if((type & TYPE_R) != 0){
            if((targetBackend.type & TYPE_W) != 0){
                if((mode & MAP_READ_WRITE) != 0 && (targetBackend.mode & MAP_PRIVATE) != 0){
                    return hostChannel.transferTo(position, count, targetBackend.hostChannel);
                }else{
                    throw new IOException("Bad file descriptor");
                }
            }else{
                throw new NonWritableChannelException();
            }
        }else{
            throw new NonReadableChannelException();
        }
    }
    /**
     * The frontend source is wrapped in a ReadableByteChannelBackend, whose read passes each host
     * buffer back to the frontend, and only this channel's write flags are checked.
     */
    public final long transferFrom(ReadableByteChannelFrontend src, long position, long count) throws IOException {
        if((type & TYPE_W) != 0){
            if((mode & MAP_PRIVATE) != 0){
                return hostChannel.transferFrom(new ReadableByteChannelBackend(src), position, count);
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else {
            throw new NonWritableChannelException();
        }
    }
    /**
     * Mirror of the file-to-file transferTo: this channel must be writable and the source
     * readable, with type bits checked before mode bits.
     */
    public final long transferFrom(FileChannelBackend sourceBackend, long position, long count) throws IOException {
        if((type & TYPE_W) != 0){
            if((sourceBackend.type & TYPE_R) != 0){
                if((mode & MAP_PRIVATE) != 0 && (sourceBackend.mode & MAP_READ_WRITE) != 0){
                    return hostChannel.transferFrom(sourceBackend.hostChannel, position, count);
                }else{
                    throw new IOException("Bad file descriptor");
                }
            }else{
                throw new NonReadableChannelException();
            }
        }else{
            throw new NonWritableChannelException();
        }
    }
    /**
     * Uses the host's positional read, so the channel's own position is left as it was; the write
     * below works the same way.
     */
    public final int read(ByteBufferBackend backend, long position) throws IOException {
        ByteBuffer dst = backend.getByteBuffer();
        if ((type & TYPE_R) != 0) {
            if ((mode & MAP_READ_WRITE) != 0) {
                return hostChannel.read(dst, position);
            } else {
                throw new IOException("Bad file descriptor");
            }
        } else {
            throw new NonReadableChannelException();
        }
    }
    public final int write(ByteBufferBackend backend, long position) throws IOException {
        ByteBuffer src = backend.getByteBuffer();
        if((type & TYPE_W) != 0){
            if((mode & MAP_PRIVATE) != 0 ){
                return hostChannel.write(src, position);
            }else{
                throw new IOException("Bad file descriptor");
            }
        }else {
            throw new NonWritableChannelException();
        }
    }

    /**
     * Turns rawMode into a MapMode, then checks the read flags for READ_ONLY and the write flags
     * for any other result, PRIVATE and a null from an unknown rawMode included, before mapping
     * through the host channel.
     */
    public MappedByteBufferBackend map(int rawMode, long position, long size) throws IOException {
        MapMode mapMode = fromRawMode(rawMode);
        if(mapMode == MapMode.READ_ONLY){
            if((type & TYPE_R) == 0){
                throw new NonReadableChannelException();
            }else if((mode & MAP_READ_WRITE) == 0){
                throw new IOException("Bad file descriptor");
            }
        }else{
            if((type & TYPE_W) == 0){
                throw new NonWritableChannelException();
            }else if((mode & MAP_PRIVATE) == 0){ //we opened for read only, but attempt to access read-write or private
                throw new IOException("Bad file descriptor");
            }
        }
        return new MappedByteBufferBackend(hostChannel.map(mapMode, position, size), null);
    }

    /**
     * Maps the raw values 0, 1 and 2 to READ_ONLY, READ_WRITE and PRIVATE; any other value is
     * reported through VMLog.__assert and gives null.
     */
    private static MapMode fromRawMode(int mapMode) {
        MapMode mode;
        switch (mapMode) {
            case MAP_READ_ONLY:
                mode = MapMode.READ_ONLY;
                break;
            case MAP_READ_WRITE:
                mode = MapMode.READ_WRITE;
                break;
            case MAP_PRIVATE:
                mode = MapMode.PRIVATE;
                break;
            default:
                VMLog.__assert(false, "shouldnt be here");
                mode = null;
                break;
        }
        return mode;
    }

    /**
     * Waits on the host lock call; a null result is passed back as null instead of being wrapped.
     */
    public FileLockBackend lock(Object handle, long position, long size, boolean shared) throws IOException {
        FileLock hostLock = this.hostChannel.lock(position, size, shared);
        if(hostLock == null){
            return null;
        }
        return new FileLockBackend(hostLock);
    }

    /**
     * Under the FileChannel contract the host tryLock returns null when another program holds an
     * overlapping lock, and that null is returned unchanged.
     */
    public FileLockBackend tryLock(Object handle, long position, long size, boolean shared) throws IOException {
        FileLock hostLock = this.hostChannel.tryLock(position, size, shared);
        if(hostLock == null){
            return null;
        }
        return new FileLockBackend(hostLock);
    }

    /**
     * The host channel is closed first, then the file at hostPath is deleted if deleteOnClose is
     * set, with a file that is already gone treated as no error; free() runs last.
     */
    public void close() throws IOException {
        this.hostChannel.close();
        if(deleteOnClose){
            File f = new File(hostPath);
            Files.deleteIfExists(f.toPath());
        }
        free();

    }
    /**
     * Acts only when no container exists or it is shutting down, and then closes the host channel
     * if the descriptor is still valid and the channel still open. Any Throwable is reported
     * through VMLog.__assert rather than passed up to close().
     */
    private void free(){
        try{
            Container container = Container.instance();
            if(container == null || container.shuttingDown()) {
                //without a running container, close the host channel here
                if(fd.valid() && this.hostChannel.isOpen()) {
                    this.hostChannel.close();
                }
            }
        }catch(Throwable t){
            VMLog.__assert(false, t);
        }
    }

    public boolean isOpen() {
        return this.hostChannel.isOpen();
    }

    public FileDescriptor getFd() {
        return fd;
    }

    /**
     * Reads the int stored inside fd, so fd must be set by the six-argument constructor or by
     * setFd first.
     */
    public int getFdValue(){
        return PrivilegedAccessor.getFdValue(this.fd);
    }

    public void setFd(FileDescriptor fd) {
        this.fd = fd;
    }
}
