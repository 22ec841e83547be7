/*
 * Holds the state behind a guest ShortBuffer and forwards nearly every operation to a
 * ShortBufferBackend. The static factories get a backend from the shared nio backend and ask it
 * isDirect() to choose between DirectShortBufferProxy and HeapShortBufferProxy. Subclasses supply
 * the position-based reads and writes, the views and the byte order. Operations that take another
 * proxy use that proxy's __short_backend and treat a null one as an internal error.
 */
package valvirel.handle.nio;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.core.config.VMLog;
import valvirel.host.nio.ShortBufferBackend;

public abstract class ShortBufferProxy
	extends BufferProxy
{
	/**
	 * The same backend passed to the superclass, kept with its short-specific type so bulk and
	 * array calls need no cast.
	 */
	ShortBufferBackend __short_backend;

	ShortBufferProxy(ShortBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc)
	{
		super(backend, dealloc);

		__short_backend = backend;
	}

	// ========== ALLOCATION

	public static ShortBufferProxy allocate(int capacity)
	{
		// A negative capacity is rejected before any array is made; zero yields an empty backing
		// array.
		if (capacity < 0) throw new IllegalArgumentException();

		short[] backingArray = new short[capacity];

		// check direct or not
		ShortBufferBackend backend = __nio_backend.wrap_short(backingArray);
		// The backend, not the caller, decides whether the result is direct. A direct proxy gets
		// null for both extra constructor arguments, and a heap proxy gets null for its
		// deallocator.
		if (backend.isDirect())
			return new DirectShortBufferProxy(backend, null, null);
		else
			return new HeapShortBufferProxy(backend, null);
	}

	public static ShortBufferProxy wrap(short[] array, int offset, int length)
	{
		// check direct or not
		ShortBufferBackend backend = __nio_backend.wrap_short(array, offset, length);
		if (backend.isDirect())
			return new DirectShortBufferProxy(backend, null, null);
		else
			return new HeapShortBufferProxy(backend, null);
	}

	public static ShortBufferProxy wrap(short[] array)
	{
		// check direct or not
		ShortBufferBackend backend = __nio_backend.wrap_short(array);
		if (backend.isDirect())
			return new DirectShortBufferProxy(backend, null, null);
		else
			return new HeapShortBufferProxy(backend, null);
	}

	// ========== BULK GETS

	public ShortBufferProxy get(short[] dst, int offset, int length)
	{
		__short_backend.get(dst, offset, length);
		return this;
	}

	public ShortBufferProxy get(short[] dst)
	{
		__short_backend.get(dst);
		return this;
	}

	// ========== BULK PUTS

	public ShortBufferProxy put(ShortBufferProxy src)
	{
		// A source with no backend is treated as impossible: the assertion is logged and
		// InternalError is thrown, so nothing is copied.
		ShortBufferBackend backend = src.__short_backend;
		if (backend != null) {
			__short_backend.put(backend);
		} else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}

		return this;
	}

	public ShortBufferProxy put(short[] src, int offset, int length)
	{
		__short_backend.put(src, offset, length);
		return this;
	}

	public final ShortBufferProxy put(short[] src)
	{
		__short_backend.put(src);
		return this;
	}

	// ========== HASARRAY, ARRAY, ARRAYOFFSET

	@Override
	public final boolean hasArray()
	{
		return __short_backend.hasArray();
	}

	@Override
	public final short[] array()
	{
		return __short_backend.array();
	}

	@Override
	public final int arrayOffset()
	{
		return __short_backend.arrayOffset();
	}

	// ========== OBJECT

	@Override
	public String toString()
	{
		return __short_backend.__toString();
	}

	@Override
	public int hashCode()
	{
		return __short_backend.__hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this) return true;

		// Only another ShortBufferProxy can be equal. A proxy with a null backend logs the
		// assertion and then falls through to false instead of throwing.
		if (other instanceof ShortBufferProxy) {
			ShortBufferBackend backend = ((ShortBufferProxy) other).__short_backend;
			if (backend != null)
				return __short_backend.__equals(backend);
			else
				VMLog.__assert(false, "should not happen");
		}

		return false;
	}

	public int compareTo(ShortBufferProxy other)
	{
		ShortBufferBackend o = other.__short_backend;
		if (o != null) {
			// The backend's raw comparison passes through getCompareToResult before it is
			// returned.
			return getCompareToResult(__short_backend.compareTo(o));
		} else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	@Override
	public int compareTo(Object other)
	{
		if (other instanceof ShortBufferProxy) {
			return compareTo((ShortBufferProxy) other);
		}

		// Same message shape as the hook in ShortBufferHooks; a null other throws
		// NullPointerException at getClass instead.
		String message = other.getClass().getName() +
			" cannot be cast to " + ShortBuffer.class.getName();
		throw new ClassCastException(message);
	}

	// ============================== ABSTRACTION

	public abstract ShortBufferProxy slice();
	public abstract ShortBufferProxy duplicate();
	public abstract ShortBufferProxy asReadOnlyBuffer();

	public abstract short get();
	public abstract ShortBufferProxy put(short s);
	public abstract short get(int i);
	public abstract ShortBufferProxy put(int i, short s);
	public abstract ShortBufferProxy compact();

	@Override
	public abstract boolean isDirect();
	public abstract ByteOrder order();
}
