/*
 * Holds the int-typed part of the buffer proxy. Static factories build a backend through
 * __nio_backend and pick DirectIntBufferProxy or HeapIntBufferProxy from that backend's isDirect
 * answer. Instance methods forward bulk transfers, array access, toString, hashCode, equals and
 * compareTo to __int_backend. Single-element access, views, compact, isDirect and order are left
 * abstract for the subclasses. Operations that take another proxy use that proxy's backend, and a
 * null backend there is reported through VMLog.__assert.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.core.config.VMLog;
import valvirel.host.nio.IntBufferBackend;

@Inaccessible
public abstract class IntBufferProxy extends BufferProxy
{
    /**
     * Same object as the backend passed to the superclass, kept under its int type so the methods
     * here can call int operations without casting.
     */
    IntBufferBackend __int_backend;

    IntBufferProxy(IntBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc)
    {
        super(backend, dealloc);
        this.__int_backend = backend;
    }

    public static IntBufferProxy allocate(int capacity)
    {
        // A capacity of 0 is allowed and gives an empty backing array; a negative capacity throws
        // IllegalArgumentException with no message.
        if (capacity >= 0)
        {
            int[] backingArray = new int[capacity];
            IntBufferBackend backend = __nio_backend.wrap_int(backingArray);
            if (backend.isDirect())
            {
                // Proxies made by these factories get a null deallocator and, in the direct case,
                // a null third argument as well.
                return new DirectIntBufferProxy(backend, null, null);
            }
            else
            {
                return new HeapIntBufferProxy(backend, null);
            }
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public static IntBufferProxy wrap(int[] array, int offset, int length)
    {
        IntBufferBackend backend = __nio_backend.wrap_int(array, offset, length);
        if (backend.isDirect())
        {
            return new DirectIntBufferProxy(backend, null, null);
        }
        else
        {
            return new HeapIntBufferProxy(backend, null);
        }
    }

    public static IntBufferProxy wrap(int[] array)
    {
        IntBufferBackend backend = __nio_backend.wrap_int(array);
        if (backend.isDirect())
        {
            return new DirectIntBufferProxy(backend, null, null);
        }
        else
        {
            return new HeapIntBufferProxy(backend, null);
        }
    }

    public IntBufferProxy get(int[] dst, int offset, int length)
    {
        __int_backend.get(dst, offset, length);
        return this;
    }

    public IntBufferProxy get(int[] dst)
    {
        __int_backend.get(dst);
        return this;
    }

    public IntBufferProxy put(IntBufferProxy src)
    {
        // The copy reads the source's backend; a source without one is treated as impossible and
        // ends in InternalError after the assert.
        IntBufferBackend backend = src.__int_backend;
        if (backend != null)
        {
            __int_backend.put(backend);
            return this;
        }
        else
        {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    public IntBufferProxy put(int[] src, int offset, int length)
    {
        __int_backend.put(src, offset, length);
        return this;
    }

    public final IntBufferProxy put(int[] src)
    {
        __int_backend.put(src);
        return this;
    }

    @Override
    public final boolean hasArray()
    {
        return __int_backend.hasArray();
    }

    @Override
    public final int[] array()
    {
        return __int_backend.array();
    }

    @Override
    public final int arrayOffset()
    {
        return __int_backend.arrayOffset();
    }

    @Override
    public String toString()
    {
        return __int_backend.__toString();
    }

    @Override
    public int hashCode()
    {
        return __int_backend.__hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (other instanceof IntBufferProxy)
        {
            IntBufferProxy rhsProxy = (IntBufferProxy) other;
            // A null backend on the other proxy is reported through the assert and, if that call
            // returns, the method falls through to false.
            IntBufferBackend backend = rhsProxy.__int_backend;
            if (backend != null)
            {
                return __int_backend.__equals(backend);
            }
            else
            {
                VMLog.__assert(false, "should not happen");
            }
        }

        return false;
    }

    public int compareTo(IntBufferProxy other)
    {
        IntBufferBackend backend = other.__int_backend;
        if (backend != null)
        {
            // The backend's raw comparison is passed through getCompareToResult before it is
            // returned.
            return getCompareToResult(__int_backend.compareTo(backend));
        }
        else
        {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("Unexpected error");
        }
    }

    @Override
    public int compareTo(Object other)
    {
        if (other instanceof IntBufferProxy)
        {
            return compareTo((IntBufferProxy) other);
        }

        // The message names IntBuffer as the target type, matching
        // IntBufferHooks.compareTo(IntBuffer, Object); a null other throws NullPointerException at
        // getClass.
        String message =
            other.getClass().getName() + " cannot be cast to " + IntBuffer.class.getName();
        throw new ClassCastException(message);
    }

    /**
     * Subclasses decide whether views are heap or direct and how single elements are read and
     * written.
     */
    public abstract IntBufferProxy slice();

    public abstract IntBufferProxy duplicate();

    public abstract IntBufferProxy asReadOnlyBuffer();

    public abstract int get();

    public abstract IntBufferProxy put(int value);

    public abstract int get(int index);

    public abstract IntBufferProxy put(int index, int value);

    public abstract IntBufferProxy compact();

    @Override
    public abstract boolean isDirect();

    public abstract ByteOrder order();
}
