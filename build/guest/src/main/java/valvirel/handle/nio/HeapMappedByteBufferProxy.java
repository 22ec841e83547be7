/*
 * Host-side proxy behind a guest HeapMappedByteBuffer that forwards every operation to the
 * inherited __byte_backend and keeps the inherited __deallocator for the buffers it creates.
 * Mutators return this proxy so calls can be chained. slice, duplicate, asReadOnlyBuffer and the
 * six asXBuffer views each build a new proxy around the backend's result. For each new view,
 * backend.isDirect() picks the proxy class: a direct backend yields a Direct proxy given the
 * deallocator and this proxy, and any other backend yields a Heap proxy given only the
 * deallocator.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.CharBufferBackend;
import valvirel.host.nio.DoubleBufferBackend;
import valvirel.host.nio.FloatBufferBackend;
import valvirel.host.nio.IntBufferBackend;
import valvirel.host.nio.LongBufferBackend;
import valvirel.host.nio.ShortBufferBackend;

/**
 * All overrides are final, so a subclass cannot change how calls reach the backend.
 */
@Inaccessible
class HeapMappedByteBufferProxy extends MappedByteBufferProxy {
    /**
     * Both arguments go to MappedByteBufferProxy, which supplies __byte_backend and __deallocator;
     * this class adds no fields of its own.
     */
    HeapMappedByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
        super(backend, deallocator);
    }

    /**
     * Read-only state comes from the backend, so a proxy built by asReadOnlyBuffer reports true
     * only if that backend does.
     */
    @Override
    public final boolean isReadOnly() {
        return __byte_backend.isReadOnly();
    }

    /**
     * The backend decides whether the slice is direct; a direct result becomes a
     * DirectByteBufferProxy that gets this proxy as its third argument, while a heap result
     * becomes another HeapMappedByteBufferProxy sharing the same deallocator.
     */
    @Override
    public final ByteBufferProxy slice() {
        final ByteBufferBackend backend = __byte_backend.slice();
        if (backend.isDirect()) return new DirectByteBufferProxy(backend, __deallocator, this);
        return new HeapMappedByteBufferProxy(backend, __deallocator);
    }

    @Override
    public final ByteBufferProxy duplicate() {
        final ByteBufferBackend backend = __byte_backend.duplicate();
        if (backend.isDirect()) return new DirectByteBufferProxy(backend, __deallocator, this);
        return new HeapMappedByteBufferProxy(backend, __deallocator);
    }

    /**
     * Same branch as slice and duplicate, applied to the backend's read-only buffer.
     */
    @Override
    public final ByteBufferProxy asReadOnlyBuffer() {
        final ByteBufferBackend backend = __byte_backend.asReadOnlyBuffer();
        if (backend.isDirect()) return new DirectByteBufferProxy(backend, __deallocator, this);
        return new HeapMappedByteBufferProxy(backend, __deallocator);
    }

    @Override
    public final byte get() {
        return __byte_backend.get();
    }

    /**
     * Returns this rather than a new proxy; the guest hook in turn returns its own receiver, so
     * neither layer creates an object on a write.
     */
    @Override
    public final ByteBufferProxy put(byte value) {
        __byte_backend.put(value);
        return this;
    }

    @Override
    public final byte get(int index) {
        return __byte_backend.get(index);
    }

    @Override
    public final ByteBufferProxy put(int index, byte value) {
        __byte_backend.put(index, value);
        return this;
    }

    /**
     * Delegates entirely to the backend and returns this; any change to position or limit happens
     * in the backend, since this class holds no such state.
     */
    @Override
    public final ByteBufferProxy compact() {
        __byte_backend.compact();
        return this;
    }

    /**
     * Asks the backend rather than returning a fixed value, so a heap-mapped proxy can still
     * report true if its backend is direct.
     */
    @Override
    public final boolean isDirect() {
        return __byte_backend.isDirect();
    }

    @Override
    public final char getChar() {
        return __byte_backend.getChar();
    }

    @Override
    public final ByteBufferProxy putChar(char value) {
        __byte_backend.putChar(value);
        return this;
    }

    @Override
    public final char getChar(int index) {
        return __byte_backend.getChar(index);
    }

    @Override
    public final ByteBufferProxy putChar(int index, char value) {
        __byte_backend.putChar(index, value);
        return this;
    }

    /**
     * Same direct-or-heap choice as slice, made on the char view's backend; for example, a direct
     * char backend yields DirectCharBufferProxy(backend, __deallocator, this).
     */
    @Override
    public final CharBufferProxy asCharBuffer() {
        final CharBufferBackend backend = __byte_backend.asCharBuffer();
        if (backend.isDirect()) return new DirectCharBufferProxy(backend, __deallocator, this);
        return new HeapCharBufferProxy(backend, __deallocator);
    }

    @Override
    public final short getShort() {
        return __byte_backend.getShort();
    }

    @Override
    public final ByteBufferProxy putShort(short value) {
        __byte_backend.putShort(value);
        return this;
    }

    @Override
    public final short getShort(int index) {
        return __byte_backend.getShort(index);
    }

    @Override
    public final ByteBufferProxy putShort(int index, short value) {
        __byte_backend.putShort(index, value);
        return this;
    }

    /**
     * The short, int, long, float and double views below repeat this branch with their matching
     * Direct and Heap proxy classes.
     */
    @Override
    public final ShortBufferProxy asShortBuffer() {
        final ShortBufferBackend backend = __byte_backend.asShortBuffer();
        if (backend.isDirect()) return new DirectShortBufferProxy(backend, __deallocator, this);
        return new HeapShortBufferProxy(backend, __deallocator);
    }

    @Override
    public final int getInt() {
        return __byte_backend.getInt();
    }

    @Override
    public final ByteBufferProxy putInt(int value) {
        __byte_backend.putInt(value);
        return this;
    }

    @Override
    public final int getInt(int index) {
        return __byte_backend.getInt(index);
    }

    @Override
    public final ByteBufferProxy putInt(int index, int value) {
        __byte_backend.putInt(index, value);
        return this;
    }

    @Override
    public final IntBufferProxy asIntBuffer() {
        final IntBufferBackend backend = __byte_backend.asIntBuffer();
        if (backend.isDirect()) return new DirectIntBufferProxy(backend, __deallocator, this);
        return new HeapIntBufferProxy(backend, __deallocator);
    }

    @Override
    public final long getLong() {
        return __byte_backend.getLong();
    }

    @Override
    public final ByteBufferProxy putLong(long value) {
        __byte_backend.putLong(value);
        return this;
    }

    @Override
    public final long getLong(int index) {
        return __byte_backend.getLong(index);
    }

    @Override
    public final ByteBufferProxy putLong(int index, long value) {
        __byte_backend.putLong(index, value);
        return this;
    }

    @Override
    public final LongBufferProxy asLongBuffer() {
        final LongBufferBackend backend = __byte_backend.asLongBuffer();
        if (backend.isDirect()) return new DirectLongBufferProxy(backend, __deallocator, this);
        return new HeapLongBufferProxy(backend, __deallocator);
    }

    @Override
    public final float getFloat() {
        return __byte_backend.getFloat();
    }

    @Override
    public final ByteBufferProxy putFloat(float value) {
        __byte_backend.putFloat(value);
        return this;
    }

    @Override
    public final float getFloat(int index) {
        return __byte_backend.getFloat(index);
    }

    @Override
    public final ByteBufferProxy putFloat(int index, float value) {
        __byte_backend.putFloat(index, value);
        return this;
    }

    @Override
    public final FloatBufferProxy asFloatBuffer() {
        final FloatBufferBackend backend = __byte_backend.asFloatBuffer();
        if (backend.isDirect()) return new DirectFloatBufferProxy(backend, __deallocator, this);
        return new HeapFloatBufferProxy(backend, __deallocator);
    }

    @Override
    public final double getDouble() {
        return __byte_backend.getDouble();
    }

    @Override
    public final ByteBufferProxy putDouble(double value) {
        __byte_backend.putDouble(value);
        return this;
    }

    @Override
    public final double getDouble(int index) {
        return __byte_backend.getDouble(index);
    }

    @Override
    public final ByteBufferProxy putDouble(int index, double value) {
        __byte_backend.putDouble(index, value);
        return this;
    }

    /**
     * Last view builder; like the others it never returns this, always a newly constructed proxy.
     */
    @Override
    public final DoubleBufferProxy asDoubleBuffer() {
        final DoubleBufferBackend backend = __byte_backend.asDoubleBuffer();
        if (backend.isDirect()) return new DirectDoubleBufferProxy(backend, __deallocator, this);
        return new HeapDoubleBufferProxy(backend, __deallocator);
    }
}
