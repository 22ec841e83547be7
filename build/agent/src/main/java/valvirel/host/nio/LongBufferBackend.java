/*
 * Wraps a host LongBuffer and forwards each read, write, view and comparison to it, so bounds,
 * read-only and overflow exceptions come straight from java.nio. Each method fetches the buffer
 * through getLongBuffer, the single place where a cleared field is caught, and views are new
 * wrappers whose parent is this one.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

@Inaccessible
public final class LongBufferBackend extends BufferBackend {
    LongBuffer longBuffer;
    LongBufferBackend(LongBuffer buf, BufferBackend parentBuffer) {
        super(buf, parentBuffer);
        this.longBuffer = buf;
    }
    /**
     * A null field sends control to freedError; null is returned only if that call returns
     * normally.
     */
    public final LongBuffer getLongBuffer() {
        LongBuffer r = longBuffer;
        if (r != null)
            return r;
        freedError();
        return null;
    }
    public final void get(long[] dst, int offset, int length) {
        getLongBuffer().get(dst, offset, length);
        return;
    }
    public final void get(long[] dst) {
        getLongBuffer().get(dst);
        return;
    }
    public final void put(LongBufferBackend backend) {
        getLongBuffer().put(backend.getLongBuffer());
        return;
    }
    public final void put(long[] src, int offset, int length) {
        getLongBuffer().put(src, offset, length);
        return;
    }
    public final void put(long[] src) {
        getLongBuffer().put(src);
        return;
    }
    public final long[] array() {
        return getLongBuffer().array();
    }
    /**
     * The view shares content with this buffer; e.g. slicing a 10-long buffer at position 2 gives
     * an 8-long view whose index 0 is this buffer's index 2.
     */
    public final LongBufferBackend slice() {
        return new LongBufferBackend(getLongBuffer().slice(), this);
    }
    public final LongBufferBackend duplicate() {
        return new LongBufferBackend(getLongBuffer().duplicate(), this);
    }
    public final LongBufferBackend asReadOnlyBuffer() {
        return new LongBufferBackend(getLongBuffer().asReadOnlyBuffer(), this);
    }
    public final long get() {
        return getLongBuffer().get();
    }
    public final void put(long b) {
        getLongBuffer().put(b); return;
    }
    public final long get(int index) {
        return getLongBuffer().get(index);
    }
    public final void put(int index, long b) {
        getLongBuffer().put(index, b); return;
    }
    public final void compact() {
        getLongBuffer().compact(); return;
    }
    /**
     * Reports byte order as a flag: true for little-endian, false for big-endian.
     */
    public final boolean order() {
        ByteOrder bo = getLongBuffer().order();
        return (bo == ByteOrder.LITTLE_ENDIAN ? true : false);
    }
    /**
     * Compares the remaining elements of both buffers lexicographically, as LongBuffer.compareTo
     * does.
     */
    public final int compareTo(LongBufferBackend arg0) {
        return getLongBuffer().compareTo(arg0.getLongBuffer());
    }
}
