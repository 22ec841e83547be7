/*
 * Holds the long-specific state of a guest LongBuffer on top of BufferProxy. It keeps a
 * LongBufferBackend and delegates bulk copies, array access, equality, hashing and ordering to it.
 * The static factories wrap a long array in a backend and choose DirectLongBufferProxy or
 * HeapLongBufferProxy from the backend's isDirect answer. The abstract members are left to those
 * subclasses.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.core.config.VMLog;
import valvirel.host.nio.LongBufferBackend;

@Inaccessible
public abstract class LongBufferProxy extends BufferProxy {

	/**
	 * The same backend object that is handed to the BufferProxy constructor, held with the
	 * LongBufferBackend type for the long operations below.
	 */
	LongBufferBackend __long_backend;

	LongBufferProxy(LongBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
		super(backend, dealloc);
		__long_backend = backend;
	}

	public static LongBufferProxy allocate(int capacity) {
		// A negative capacity throws IllegalArgumentException before any array is made; zero is
		// allowed and gives an empty array.
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		long[] data = new long[capacity];
		LongBufferBackend backend = __nio_backend.wrap_long(data);
		// The factories pass null for the deallocator, and in the direct case also null for the
		// extra argument.
		if (backend.isDirect()) {
			return new DirectLongBufferProxy(backend, null, null);
		} else {
			return new HeapLongBufferProxy(backend, null);
		}
	}
	
	public static LongBufferProxy wrap(long[] data, int offset, int length) {
		LongBufferBackend backend = __nio_backend.wrap_long(data, offset, length);
		if (backend.isDirect()) {
			return new DirectLongBufferProxy(backend, null, null);
		}
		return new HeapLongBufferProxy(backend, null);	}
	
	public static LongBufferProxy wrap(long[] data) {
		LongBufferBackend backend = __nio_backend.wrap_long(data);
		if (backend.isDirect()) {
			return new DirectLongBufferProxy(backend, null, null);
		}
		return new HeapLongBufferProxy(backend, null);	}

	public LongBufferProxy get(long[] dst, int offset, int length) {
		__long_backend.get(dst, offset, length);
		return this;
	}

	public LongBufferProxy get(long[] dst) {
		__long_backend.get(dst);
		return this;
	}

	public LongBufferProxy put(LongBufferProxy that) {
		LongBufferBackend backend = that.__long_backend;
		// A proxy without a backend is treated as impossible: the assertion is logged and
		// InternalError is thrown rather than copying nothing.
		if (backend != null) {
			__long_backend.put(backend);
			return this;
		} else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}
	
	public LongBufferProxy put(long[] data, int offset, int length) {
		__long_backend.put(data, offset, length);
		return this;
	}

	public final LongBufferProxy put(long[] data) {
		__long_backend.put(data);
		return this;
	}
	
	@Override
	public final boolean hasArray() {
		return __long_backend.hasArray();
	}

	@Override
	public final long[] array() {
		return __long_backend.array();
	}

	@Override
	public final int arrayOffset() {
		return __long_backend.arrayOffset();
	}
	
	@Override
	public String toString() {
		return __long_backend.__toString();
	}

	@Override
	public int hashCode() {
		return __long_backend.__hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof LongBufferProxy) {
			LongBufferProxy that = (LongBufferProxy) o;
			LongBufferBackend backend = that.__long_backend;
			// Here the impossible case only asserts and then falls through to return false.
			if (backend != null) {
				return __long_backend.__equals(backend);
			} else {
				VMLog.__assert(false, "should not happen");
			}
		}
		return false;
	}

	public int compareTo(LongBufferProxy that) {
		LongBufferBackend backend = that.__long_backend;
		if (backend != null) {
			return getCompareToResult(__long_backend.compareTo(backend));
		} else {
			VMLog.__assert(false, "should not happen");
			throw new InternalError("Unexpected error");
		}
	}

	@Override
	public int compareTo(Object object) {
		// A null object throws NullPointerException at getClass. A non-proxy throws
		// ClassCastException that names LongBuffer, the guest-facing type, rather than this class.
		if (object instanceof LongBufferProxy) {
			return compareTo((LongBufferProxy) object);
		} else {
			String message = object.getClass().getName() + " cannot be cast to " + LongBuffer.class.getName();
			throw new ClassCastException(message);
		}
	}

	public abstract LongBufferProxy slice();

	public abstract LongBufferProxy duplicate();

	public abstract LongBufferProxy asReadOnlyBuffer();

	public abstract long get();

	public abstract LongBufferProxy put(long l);

	public abstract long get(int i);

	public abstract LongBufferProxy put(int i, long l);

	public abstract LongBufferProxy compact();

	@Override
	public abstract boolean isDirect();

	public abstract ByteOrder order();

}
