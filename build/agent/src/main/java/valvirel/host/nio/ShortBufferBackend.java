/*
 * Forwards each operation to the host ShortBuffer it holds and adds no checks of its own, so
 * index, underflow, overflow and read-only errors are the java.nio ones. Each call resolves the
 * buffer through getShortBuffer, so a cleared field is caught in one place, and derived views
 * carry this wrapper as their parent.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@Inaccessible
public final class ShortBufferBackend extends BufferBackend {
    /**
     * Same reference as the buffer handed to the superclass; getShortBuffer routes to freedError
     * when it is null.
     */
    ShortBuffer shortBuffer;
    ShortBufferBackend(ShortBuffer buf, BufferBackend parentBuffer) {
        super(buf, parentBuffer);
        this.shortBuffer = buf;
    }
    /**
     * Returns null only when freedError returns instead of throwing.
     */
    public final ShortBuffer getShortBuffer() {
        ShortBuffer r = shortBuffer;
        if (r != null)
            return r;
        freedError();
        return null;
    }
    public final void get(short[] dst, int offset, int length) {
        getShortBuffer().get(dst, offset, length);
        return;
    }
    public final void get(short[] dst) {
        getShortBuffer().get(dst);
        return;
    }
    /**
     * Copies the source's remaining shorts and advances both positions; passing this wrapper
     * itself throws IllegalArgumentException, per ShortBuffer.put.
     */
    public final void put(ShortBufferBackend backend) {
        getShortBuffer().put(backend.getShortBuffer());
        return;
    }
    public final void put(short[] src, int offset, int length) {
        getShortBuffer().put(src, offset, length);
        return;
    }
    public final void put(short[] src) {
        getShortBuffer().put(src);
        return;
    }
    public final short[] array() {
        return getShortBuffer().array();
    }
    /**
     * The view shares storage; e.g. a 6-short buffer at position 4 slices to a 2-short view.
     */
    public final ShortBufferBackend slice() {
        return new ShortBufferBackend(getShortBuffer().slice(), this);
    }
    public final ShortBufferBackend duplicate() {
        return new ShortBufferBackend(getShortBuffer().duplicate(), this);
    }
    public final ShortBufferBackend asReadOnlyBuffer() {
        return new ShortBufferBackend(getShortBuffer().asReadOnlyBuffer(), this);
    }
    public final short get() {
        return getShortBuffer().get();
    }
    public final void put(short b) {
        getShortBuffer().put(b); return;
    }
    public final short get(int index) {
        return getShortBuffer().get(index);
    }
    public final void put(int index, short b) {
        getShortBuffer().put(index, b); return;
    }
    public final void compact() {
        getShortBuffer().compact(); return;
    }
    /**
     * True for little-endian; for a wrapped array this is the native order, per ShortBuffer.wrap.
     */
    public final boolean order() {
        ByteOrder bo = getShortBuffer().order();
        return (bo == ByteOrder.LITTLE_ENDIAN ? true : false);
    }
    public final int compareTo(ShortBufferBackend arg0) {
        return getShortBuffer().compareTo(arg0.getShortBuffer());
    }
}
