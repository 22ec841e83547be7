/*
 * Presents a guest-side FileChannel whose work is all done by an attached host FileChannelBackend.
 * Each public operation first checks an int state and rejects the call if the proxy is invalid or
 * closed. Otherwise it converts the guest arguments to host form and forwards them to the backend:
 * byte buffers become their byte backends, buffer arrays become host arrays, and peer channels
 * become their backends or wrapper frontends. The guest FileChannelImpl given at construction is
 * what fluent methods return and what the map and lock helpers receive. Closing moves the state to
 * CLOSED and drops the backend, so every later operation fails with ClosedChannelException.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import valvirel.core.config.VMLog;
import valvirel.handle.nio.BufferHooks;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.handle.nio.MappedByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;

/**
 * Proxy over a host {@link FileChannelBackend} instance.
 */
@Inaccessible
public final class FileChannelImplProxy extends FileChannel {
        
    private final FileDescriptor fd;
    
    /**
     * INVALID_STATE is 0, the default value of an int field, so a proxy built with a null backend
     * is left INVALID and every operation then fails before it can touch the null backend.
     */
    private static final int INVALID_STATE = 0;
    private static final int CLOSED_STATE  = 1;
    private static final int OPEN_STATE    = 2;
    
    /**
     * The attached host {@link FileChannelBackend}
     */
    private FileChannelBackend attachedBackend;
    
    private int state;
    
    /**
     * The guest channel this proxy stands behind; position(long) and truncate return it rather
     * than this proxy, and map and the lock helpers are given it as the owning channel.
     */
    private FileChannelImpl channel;
    
    @SuppressWarnings("unused")
    public FileChannelImplProxy(
            final FileChannelImpl channel,
            final FileChannelBackend backend, 
            final FileDescriptor fileDescriptor) {
        this.channel = channel;
        attachedBackend = backend;
        // The initial state mirrors the backend's open flag at construction time; later changes to
        // the backend's own open flag are not tracked here.
        if (backend != null) {
            this.state = backend.isOpen() ? OPEN_STATE : CLOSED_STATE;
        }
        fd = fileDescriptor;
    }
    
    @Override
    public final int read(final ByteBuffer dst) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // The guest buffer is swapped for its host byte backend, so the backend reads straight
        // into the storage that backs dst.
        return attachedBackend.read(PrivilegedAccessor.getByteBackend(dst));
    }
    
    @Override
    public final long read(final ByteBuffer[] dsts, final int offset, final int len) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // Comparing offset against length minus len avoids the int overflow that offset plus len
        // could cause; with 4 buffers, offset 3 and len 2 fails because 3 > 4 - 2.
        if ((offset < 0) || (len < 0) || (offset > dsts.length - len)) {
            throw new IndexOutOfBoundsException();
        }
        Object[] hostBuf = BufferHooks.makeHostBuffer(dsts, offset, len);
        // The backend is given index 0 and len, not offset, so it indexes the host array from that
        // array's own start.
        return attachedBackend.read(hostBuf, 0, len);
    }
    
    @Override
    public final int write(final ByteBuffer src) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // Like read, the guest buffer is replaced by its host byte backend before it reaches the
        // backend.
        return attachedBackend.write(PrivilegedAccessor.getByteBackend(src));
    }
    
    @Override
    public final long write(final ByteBuffer [] srcs, final int offset, final int len) throws IOException{
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        if ((offset < 0) || (len < 0) || (offset > srcs.length - len)) {
            throw new IndexOutOfBoundsException();
        }
        Object[] hostBuf = BufferHooks.makeHostBuffer(srcs, offset, len);
        // As with the gathering read, the backend indexes the host array from 0 for len entries.
        return attachedBackend.write(hostBuf, 0, len);
    }
    
    @Override
    public final long position() throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        return attachedBackend.position();
    }
    
    @Override
    public final FileChannel position(final long newPosition) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        attachedBackend.position(newPosition);
        // Returns the guest channel, not this proxy, so chained calls go back through the guest
        // FileChannelImpl.
        return channel;
    }
    
    @Override
    public final long size() throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        return attachedBackend.size();
    }
    
    @Override
    public final FileChannel truncate(final long size) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        attachedBackend.truncate(size);
        return channel;
    }
    
    @Override
    public final void force(final boolean metadata) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        attachedBackend.force(metadata);
    }
    
    @Override
    public final long transferTo(
            final long position, 
            final long count, 
            final WritableByteChannel target) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // When the target is another guest file channel, its proxy's backend is handed over
        // directly, so the transfer runs between two host backends.
        if (target instanceof FileChannelImpl) {
            return attachedBackend.transferTo(
                    position, 
                    count, 
                    FileChannelHooks.getProxy((FileChannelImpl) target).attachedBackend);
        } else {
            // Any other target is wrapped in a frontend that the host backend can write into.
            return attachedBackend.transferTo(position, count, WritableByteChannelFrontendImpl.wrap(target));
        }
    }
    
    @Override
    public final long transferFrom(
            final ReadableByteChannel src, 
            final long position,
            final long count) throws IOException{
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // Mirrors transferTo: a guest file channel source is swapped for its proxy's host backend.
        if (src instanceof FileChannelImpl) {
            return attachedBackend.transferFrom(
                    FileChannelHooks.getProxy((FileChannelImpl)src).attachedBackend,
                                                position,
                                                count);
        } else {
            // Any other source is wrapped in a frontend that the host backend can read from.
            return attachedBackend.transferFrom(ReadableByteChannelFrontendImpl.wrap(src), position, count);
        }
    }
    
    @Override
    public final int read(final ByteBuffer dst, final long position) throws IOException{
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        return attachedBackend.read(PrivilegedAccessor.getByteBackend(dst), position);
    }
    
    @Override
    public final int write(final ByteBuffer src, final long position) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        return attachedBackend.write(PrivilegedAccessor.getByteBackend(src), position);
    }
    
    @Override
    public MappedByteBuffer map(final MapMode mode, final long position, final long size) throws IOException {
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // Mapping is built from the guest channel and an int mode code rather than going through
        // the backend here.
        return MappedByteBufferHooks.makeBuffer(channel, toRawMode(mode), position, size);
    }
    
    /**
     * Maps the three standard modes to the codes 0, 1 and 2 for READ_ONLY, READ_WRITE and PRIVATE.
     */
    private static int toRawMode(final MapMode mapMode) {
        if (mapMode == MapMode.READ_ONLY) {
            return 0;
        } else if (mapMode == MapMode.READ_WRITE) {
            return 1;
        } else if (mapMode == MapMode.PRIVATE) {
            return 2;
        } else {
            // Any other mode trips the VM assertion and, if execution continues, falls back to
            // code 0.
            VMLog.__assert(false, "shouldn't be here");
            /*
             * this should not be reached
             */
            return 0;
        }
    }
    
    @Override
    public FileLock lock(final long position, final long size, final boolean shared) throws IOException {
        if (state == INVALID_STATE) {
            // Unlike the other operations, an invalid proxy here throws an Error that wraps the
            // IOException.
            throw new Error(new IOException("Bad file descriptor"));
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // The guest channel and the backend both go to the lock helper, which asks the backend for
        // the lock and ties the result to a new guest FileLock.
        return FileLockImplHooks.lock(channel, position, size, shared, attachedBackend);
    }
    
    @Override
    public FileLock tryLock(final long position, final long size, final boolean shared) throws IOException {
        if (state == INVALID_STATE) {
            throw new Error(new IOException("Bad file descriptor"));
        } else if (state == CLOSED_STATE) {
            throw new ClosedChannelException();
        }
        // May return null when the backend reports that the lock could not be acquired.
        return FileLockImplHooks.tryLock(channel, position, size, shared, attachedBackend);
    }
    
    /**
     * closes and detaches the attached backend
     */
    @Override
    public void implCloseChannel() throws IOException {
        // An invalid proxy cannot be closed, and a second close is a no-op, so closing is
        // idempotent once the proxy is open.
        if (state == INVALID_STATE) {
            throw new IOException("Bad file descriptor");
        } else if (state == CLOSED_STATE) {
            return;
        } else {
            // State changes before the backend is closed, so even if close throws, later calls are
            // rejected as closed without ever reaching the backend.
            state = CLOSED_STATE;
            attachedBackend.close();
            attachedBackend = null;
        }
    }
    
    public FileChannelBackend getAttachedBackend() {
        // Returns null once the channel has been closed.
        return attachedBackend;
    }
    
    @SuppressWarnings("unused")
    public void setAttachedBackend(final FileChannelBackend attachedBackend) {
        // Only the backend is replaced; state is left as it is, so a proxy that starts out INVALID
        // stays INVALID after this call.
        this.attachedBackend = attachedBackend;
    }
    
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        
        private static ByteBufferBackend getByteBackend(final ByteBuffer dst) {
            // Looks up the guest buffer's proxy and reads its host byte backend field directly.
            return ByteBufferHooks.getProxy(dst).__byte_backend;
        }
    }
}
