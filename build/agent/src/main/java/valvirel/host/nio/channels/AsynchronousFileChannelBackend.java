/*
 * Wraps a host AsynchronousFileChannel for the guest, forwarding each call and adapting what it
 * returns. Futures become HostFuture objects and guest completion accessors become
 * GuestCompletionHandler instances, so results pass through getTypeForGuest. Only the two lock
 * variants carry a saved state array, which ends up in the resulting FileLockBackend, while
 * tryLock wraps its lock directly.
 */
package valvirel.host.nio.channels;

import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Future;

import valvirel.host.nio.ByteBufferBackend;

@sylara.unsafe.Inaccessible
public final class AsynchronousFileChannelBackend {

    /**
     * The field is package-private, so code in this package can read the host channel directly.
     */
    AsynchronousFileChannel hostChannel;

    public AsynchronousFileChannelBackend(AsynchronousFileChannel channel) {
        this.hostChannel = channel;
    }

    public boolean isOpen() {
        return hostChannel.isOpen();
    }

    /**
     * When the guest calls get, the future's FileLock result is converted into a FileLockBackend
     * that receives savedAsyncState.
     */
    public AsynchronousChannelUtils.HostFuture lock(long position, long size, boolean shared, Object[] savedAsyncState) {
        Future future = hostChannel.lock(position, size, shared);
        return AsynchronousChannelUtils.getHostFuture(future, savedAsyncState);
    }

    public void lock(long position, long size, boolean shared, Object attachment,
                     CompletionHandlerGuestAccessor guestAccessor, Object[] savedAsyncState) {
        // On completion, the handler turns the FileLock into a FileLockBackend with the same saved
        // state before the guest accessor sees it.
        hostChannel.lock(position, size, shared, attachment,
                AsynchronousChannelUtils.getGuestCompletionHandler(guestAccessor, savedAsyncState));
    }

    public AsynchronousChannelUtils.HostFuture read(ByteBufferBackend dst, long position) {
        // The result is an Integer byte count, which getTypeForGuest passes through unchanged, so
        // no saved state is needed.
        Future future = hostChannel.read(dst.getByteBuffer(), position);
        return AsynchronousChannelUtils.getHostFuture(future);
    }

    public void read(ByteBufferBackend dst, long position, Object attachment,
                     CompletionHandlerGuestAccessor guestAccessor) {
        hostChannel.read(dst.getByteBuffer(), position, attachment,
                AsynchronousChannelUtils.getGuestCompletionHandler(guestAccessor));
    }

    public AsynchronousChannelUtils.HostFuture write(ByteBufferBackend src, long position) {
        Future future = hostChannel.write(src.getByteBuffer(), position);
        return AsynchronousChannelUtils.getHostFuture(future);
    }

    public void write(ByteBufferBackend src, long position, Object attachment,
                      CompletionHandlerGuestAccessor guestAccessor) {
        hostChannel.write(src.getByteBuffer(), position, attachment,
                AsynchronousChannelUtils.getGuestCompletionHandler(guestAccessor));
    }

    /**
     * Anything thrown that is not an IOException is rethrown wrapped in one, as in the other close
     * methods.
     */
    public void close() throws IOException{
        try {
            hostChannel.close();
        } catch (Throwable t) {
            if (!(t instanceof IOException)) {
                t = new IOException(t);
            }
            throw (IOException) t;
        }
    }

    public long size() throws IOException{
        return hostChannel.size();
    }


    public void truncate(long size) throws IOException {
        hostChannel.truncate(size);
    }

    public void force(boolean metaData) throws IOException{
        hostChannel.force(metaData);
    }

    public FileLockBackend tryLock(long position, long size, boolean shared) throws IOException {
        // tryLock returns null when another program holds an overlapping lock, and that null is
        // passed into FileLockBackend as is.
        FileLock hostLock = hostChannel.tryLock(position,size,shared);
        return new FileLockBackend(hostLock);
    }
}
