package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import valvirel.core.config.VMLog;
import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.ByteBufferBackend;

/**
 * 
 * Guest/Host proxy for ByteBuffer.
 * 
 */
@Inaccessible
public abstract class ByteBufferProxy extends BufferProxy  {
    /**
     * Host backend that this class forwards to; the constructor also passes the same object to the
     * superclass, so both views share one backend.
     */
    public ByteBufferBackend __byte_backend;
    
    /**
     * Every factory in this class passes null for dealloc.
     */
    ByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
        super(backend, dealloc);
        __byte_backend = backend;
    }

    /*
     * ByteBuffer
     */

    public static ByteBufferProxy allocateDirect(int capacity) {
        // Zero capacity is accepted, while a negative one fails here with a message-less
        // IllegalArgumentException before the backend is asked for storage.
        if (capacity >= 0) {
            ByteBufferBackend ibuf = __nio_backend.allocateDirect_byte(capacity);
            // The subclass depends on what the backend reports, so a direct request can still
            // produce a HeapByteBufferProxy when the backend returns non-direct storage.
            if (ibuf.isDirect()) {
                // even through it's technically not acurate in the case of host storage, it
                // shouldn't be a problem
                return new DirectByteBufferProxy(ibuf, null, null);
            } else {
                return new HeapByteBufferProxy(ibuf, null);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public static ByteBufferProxy allocate(int capacity) {
        if (capacity >= 0) {
            // Builds a zero-filled guest array of the requested size and sends it through the same
            // wrap_byte route that wrap(byte[]) uses.
            byte[] backing_array = new byte[capacity];
            ByteBufferBackend ibuf = __nio_backend.wrap_byte(backing_array);
            if (ibuf.isDirect()) {
                return new DirectByteBufferProxy(ibuf, null, null);
            } else {
                return new HeapByteBufferProxy(ibuf, null);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static ByteBufferProxy wrap(byte[] array, int offset, int length) {
        // There is no range check on offset and length here; any validation is left to the
        // backend.
        ByteBufferBackend ibuf = __nio_backend.wrap_byte(array, offset, length);
        if (ibuf.isDirect()) {
            return new DirectByteBufferProxy(ibuf, null, null);
        } else {
            return new HeapByteBufferProxy(ibuf, null);
        }
    }

    public static ByteBufferProxy wrap(byte[] array) {
        ByteBufferBackend ibuf = __nio_backend.wrap_byte(array);
        if (ibuf.isDirect()) {
            return new DirectByteBufferProxy(ibuf, null, null);
        } else {
            return new HeapByteBufferProxy(ibuf, null);
        }
    }

    public abstract ByteBufferProxy slice();

    public abstract ByteBufferProxy duplicate();

    public abstract ByteBufferProxy asReadOnlyBuffer();

    public abstract byte get();

    public abstract ByteBufferProxy put(byte b);

    public abstract byte get(int index);

    public abstract ByteBufferProxy put(int index, byte b);

    public ByteBufferProxy get(byte[] dst, int offset, int length) {
        __byte_backend.get(dst, offset, length);
        return this;
    }

    public ByteBufferProxy get(byte[] dst) {
        __byte_backend.get(dst);
        return this;
    }

    public ByteBufferProxy put(ByteBufferProxy src) {
        // A source proxy whose backend is null is treated as an internal inconsistency: the
        // assertion is logged, then InternalError is thrown instead of copying anything.
        ByteBufferBackend sb = src.__byte_backend;
        if (sb != null) {
            this.__byte_backend.put(sb);
            return this;
        } else {
            VMLog.__assert(false, "shouldn't happen");
            throw new InternalError("Unexpected error");
        }
    }

    public ByteBufferProxy put(byte[] src, int offset, int length) {
        this.__byte_backend.put(src, offset, length);
        return this;
    }

    /**
     * Unlike the other put overloads, this one is final, so subclasses cannot change how it
     * forwards to the backend.
     */
    public final ByteBufferProxy put(byte[] src) {
        this.__byte_backend.put(src);
        return this;
    }

    public abstract ByteBufferProxy compact();

    @Override
    public abstract boolean isDirect();

    @Override
    public final boolean hasArray() {
        // This and the two array accessors below are final and answer only from the backend.
        return __byte_backend.hasArray();
    }

    @Override
    public final byte[] array() {
        return __byte_backend.array();
    }

    @Override
    public final int arrayOffset() {
        return __byte_backend.arrayOffset();
    }

    public abstract char getChar();

    public abstract ByteBufferProxy putChar(char value);

    public abstract char getChar(int index);

    public abstract ByteBufferProxy putChar(int index, char value);

    public abstract CharBufferProxy asCharBuffer();

    public abstract short getShort();

    public abstract ByteBufferProxy putShort(short value);

    public abstract short getShort(int index);

    public abstract ByteBufferProxy putShort(int index, short value);

    public abstract ShortBufferProxy asShortBuffer();

    public abstract int getInt();

    public abstract ByteBufferProxy putInt(int value);

    public abstract int getInt(int index);

    public abstract ByteBufferProxy putInt(int index, int value);

    public abstract IntBufferProxy asIntBuffer();

    public abstract long getLong();

    public abstract ByteBufferProxy putLong(long value);

    public abstract long getLong(int index);

    public abstract ByteBufferProxy putLong(int index, long value);

    public abstract LongBufferProxy asLongBuffer();

    public abstract float getFloat();

    public abstract ByteBufferProxy putFloat(float value);

    public abstract float getFloat(int index);

    public abstract ByteBufferProxy putFloat(int index, float value);

    public abstract FloatBufferProxy asFloatBuffer();

    public abstract double getDouble();

    public abstract ByteBufferProxy putDouble(double value);

    public abstract double getDouble(int index);

    public abstract ByteBufferProxy putDouble(int index, double value);

    public abstract DoubleBufferProxy asDoubleBuffer();

    @Override
    public String toString() {
        return __byte_backend.__toString();
    }
    
    @Override
    public int hashCode() {
        return __byte_backend.__hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // A non-ByteBufferProxy argument, including null, yields false. A proxy with a null
        // backend is logged and then also falls through to false, whereas compareTo throws in that
        // case.
        if (other instanceof ByteBufferProxy) {
            ByteBufferBackend ob = ((ByteBufferProxy) other).__byte_backend;
            if (ob != null) {
                return __byte_backend.__equals(ob);
            } else {
                VMLog.__assert(false, "should not happen");
            }
        }

        return false;
    }

    public int compareTo(ByteBufferProxy that) {
        ByteBufferBackend tb = that.__byte_backend;
        if (tb != null) {
            // The backend's raw comparison result passes through the inherited getCompareToResult
            // before it is returned.
            return getCompareToResult(__byte_backend.compareTo(tb));
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    public final ByteOrder order() {
        // The backend reports a host ByteOrder, which must be converted so the guest receives its
        // own ByteOrder instance.
        return ByteOrderAccessor.convertToGuest(__byte_backend.order());
    }
    
    public final ByteBufferProxy order(ByteOrder bo) {
        __byte_backend.order(ByteOrderAccessor.convertToHost(bo));
        return this;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a ByteBufferProxy gets a ClassCastException whose message names
        // ByteBuffer as the target type. A null argument fails earlier, at getClass, with a
        // NullPointerException.
        if (o instanceof ByteBufferProxy) {
            return compareTo((ByteBufferProxy) o);
        } else {
            throw new ClassCastException(o.getClass().getName() + " cannot be cast to " + ByteBuffer.class.getName());
        }
    }
    
    static final ByteBufferProxy newHandle(ByteBufferBackend buffer) {
        // Package-level wrapper for a backend that already exists, using the same direct/heap
        // choice as the public factories.
        if (buffer.isDirect()) {
            return new DirectByteBufferProxy(buffer, null, null);
        } else {
            return new HeapByteBufferProxy(buffer, null);
        }
        
    }
}
