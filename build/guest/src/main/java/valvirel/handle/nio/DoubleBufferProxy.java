/*
 * Holds the host-side state behind a guest double buffer, in the form of a DoubleBufferBackend
 * that carries out the real work. The static factories obtain a backend from __nio_backend and
 * choose DirectDoubleBufferProxy or HeapDoubleBufferProxy according to backend.isDirect(). Bulk
 * get and put, array access, toString, hashCode, equals and compareTo are forwarded to that
 * backend. Single-element access, view creation, compact, isDirect and order are left to
 * subclasses.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.core.config.VMLog;
import valvirel.host.nio.DoubleBufferBackend;

@Inaccessible
public abstract class DoubleBufferProxy extends BufferProxy
{
    /**
     * The backend typed for double operations. Every forwarding method below reads it, and a null
     * value in another proxy is treated as an internal error.
     */
    DoubleBufferBackend __double_backend;

    DoubleBufferProxy(DoubleBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
        super(backend, dealloc); 
        // The same backend object given to super is stored again here with its double-specific
        // type.
        this.__double_backend = backend;
    }
    
    public static DoubleBufferProxy allocate(int cap)
    {
        // A capacity of 0 creates an empty array and a valid zero-length buffer. A negative
        // capacity throws IllegalArgumentException with no message.
        if (cap >= 0) {
            final double array[] = new double[cap];
            final DoubleBufferBackend backend = __nio_backend.wrap_double(array);
            // Direct versus heap is decided by the backend rather than by the caller, and both
            // branches pass no deallocator. The same choice repeats in both wrap factories.
            if (backend.isDirect()) {
                return new DirectDoubleBufferProxy(backend, null, null);
            } else {
                return new HeapDoubleBufferProxy(backend, null);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public static DoubleBufferProxy wrap(double array[], int offset, int length)
    {
        final DoubleBufferBackend backend = __nio_backend.wrap_double(array, offset, length);
        if (backend.isDirect()) {
            return new DirectDoubleBufferProxy(backend, null, null);
        } else {
            return new HeapDoubleBufferProxy(backend, null);
        }
    }

    public static DoubleBufferProxy wrap(double array[])
    {
        final DoubleBufferBackend backend = __nio_backend.wrap_double(array);
        if (backend.isDirect()) {
            return new DirectDoubleBufferProxy(backend, null, null);
        } else {
            return new HeapDoubleBufferProxy(backend, null);
        }
    }
    
    public DoubleBufferProxy get(double[] dst, int offset, int length)
    {
        __double_backend.get(dst, offset, length);
        return this;
    }

    public DoubleBufferProxy get(double[] dst)
    {
        __double_backend.get(dst);
        return this;
    }

    public DoubleBufferProxy put(DoubleBufferProxy src)
    {
        final DoubleBufferBackend b = src.__double_backend;
        // A source without a backend logs a failed assertion and then throws InternalError, so the
        // copy never proceeds silently.
        if (b != null) {
            __double_backend.put(b);
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
        return this;
    }

    public DoubleBufferProxy put(double[] src, int offset, int length)
    {
        __double_backend.put(src, offset, length);
        return this;
    }

    public final DoubleBufferProxy put(double[] src)
    {
        __double_backend.put(src);
        return this;
    }

    final public boolean hasArray() {
        return __double_backend.hasArray();
    }

    final public double[] array() {
        return __double_backend.array();
    }

    final public int arrayOffset() {
        return __double_backend.arrayOffset();
    }

    public String toString() {
        return __double_backend.__toString();
    }

    public int hashCode() {
        return __double_backend.__hashCode();
    }

    public boolean equals(Object target) {
        if (target == this) {
            return true;
        }
        if (target instanceof DoubleBufferProxy) {
            final DoubleBufferBackend b = ((DoubleBufferProxy)target).__double_backend;
            // A non-proxy or null target returns false. A proxy with a null backend logs a failed
            // assertion and also falls through to false.
            if (b != null) {
                return __double_backend.__equals(b);
            } else {
                VMLog.__assert(false, "should not happen");
            }
        }
        return false;
    }

    public int compareTo(DoubleBufferProxy target) {
        final DoubleBufferBackend b = target.__double_backend;
        if (b != null) {
            // The backend's raw comparison passes through getCompareToResult before it is
            // returned. A null target throws NullPointerException when its field is read.
            return getCompareToResult(__double_backend.compareTo(b));
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    public int compareTo(Object target) {
        if (target instanceof DoubleBufferProxy) {
            return compareTo((DoubleBufferProxy)target);
        } else {
            // Same message format as the guest-side compareTo hook, so both layers report a bad
            // type identically.
            final String msg = target.getClass().getName() + " cannot be cast to " + DoubleBuffer.class.getName();
            throw new ClassCastException(msg);
        }
    }

    /**
     * Position-based and view operations depend on whether the buffer is direct or heap, so each
     * subclass supplies its own version.
     */
    public abstract DoubleBufferProxy slice();
    public abstract DoubleBufferProxy duplicate();
    public abstract DoubleBufferProxy asReadOnlyBuffer();
    public abstract double get();
    public abstract DoubleBufferProxy put(double value);
    public abstract double get(int index);
    public abstract DoubleBufferProxy put(int index, double value);
    public abstract DoubleBufferProxy compact();
    abstract public boolean isDirect();
    abstract public ByteOrder order();
}
