/*
 * Maps part of a file through the backend attached to its channel and wraps the result in a buffer
 * proxy whose bulk, comparison and mapping operations all forward to that backend, held in the
 * inherited __byte_backend. makeBuffer is the only entry point shown: it asks the channel's
 * backend for a mapping and picks the direct or heap-mapped subclass from the backend's isDirect
 * answer. Single-element access, views, slice, duplicate and compact stay abstract, so each
 * subclass decides how they reach the backend.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;

import valvirel.core.config.VMLog;
import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.host.nio.ByteBufferBackend;

import sun.nio.ch.FileChannelImpl;

/**
 * Proxy for a mapped byte buffer; bulk operations, comparison and the mapping-specific
 * operations are delegated to the attached {@link ByteBufferBackend}.
 */
@Inaccessible
public abstract class MappedByteBufferProxy extends ByteBufferProxy {

	MappedByteBufferProxy(ByteBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
		super(backend, dealloc);
	}

	/**
	 * The mode, position and size go unchanged to the attached backend's map call, so their range
	 * checks happen there; both proxies are built with a null deallocator.
	 */
	static MappedByteBufferProxy makeBuffer(FileChannelImpl file, int mode, long pos, long size) throws IOException {
		ByteBufferBackend backend = FileChannelHooks.getAttachedBackend(file).map(mode, pos, size);
		// The subclass follows the backend, so a direct mapping gets DirectByteBufferProxy and
		// anything else becomes a HeapMappedByteBufferProxy.
		if (backend.isDirect())
			return new DirectByteBufferProxy(backend, null, null);
		else
			return new HeapMappedByteBufferProxy(backend, null);
	}

	public final boolean isLoaded() {
		return __byte_backend.isLoaded();
	}

	/**
	 * Returns this after the backend call, so calls can be chained as on a real mapped buffer.
	 */
	public final MappedByteBufferProxy load() {
		__byte_backend.load();
		return this;
	}

	public final MappedByteBufferProxy force() {
		__byte_backend.force();
		return this;
	}

	public abstract ByteBufferProxy asReadOnlyBuffer();

	public ByteBufferProxy get(byte[] dst, int offset, int length) {
		__byte_backend.get(dst, offset, length);
		return this;
	}

	public ByteBufferProxy get(byte[] dst) {
		__byte_backend.get(dst);
		return this;
	}

	public abstract boolean isDirect();

	/**
	 * The copy runs backend to backend, so the source proxy must carry a backend; if it has none,
	 * the assertion reports it and InternalError is thrown instead of returning.
	 */
	public ByteBufferProxy put(ByteBufferProxy buf) {
		ByteBufferBackend backend = buf.__byte_backend;
		if (backend != null) {
			__byte_backend.put(backend);
			return this;
		} else
			VMLog.__assert(false, "shouldn't happen");
		throw new InternalError("Unexpected error");
	}

	public ByteBufferProxy put(byte[] src, int offset, int length) {
		__byte_backend.put(src, offset, length);
		return this;
	}

	@Override
	public String toString() {
		return __byte_backend.__toString();
	}

	@Override
	public int hashCode() {
		return __byte_backend.__hashCode();
	}

	@Override
	public boolean equals(Object ob) {
		// Identity short-circuits; any other ByteBufferProxy is compared through the two backends,
		// and objects of other types give false.
		if (ob == this)
			return true;
		if (ob instanceof ByteBufferProxy) {
			ByteBufferBackend backend = ((ByteBufferProxy)ob).__byte_backend;
			if (backend != null)
				return __byte_backend.__equals(backend);
			else
				VMLog.__assert(false, "should not happen");
		}
		return false;
	}

	public int compareTo(ByteBufferProxy otherBuffer) {
		ByteBufferBackend backend = otherBuffer.__byte_backend;
		// The backend's raw comparison value is passed through getCompareToResult before it is
		// returned.
		if (backend != null)
			return getCompareToResult(__byte_backend.compareTo(backend));
		else
			VMLog.__assert(false, "should not happen");
		throw new InternalError("Unexpected error");
	}

	@Override
	public int compareTo(Object obj) {
		// A non-proxy argument raises ClassCastException naming java.nio.ByteBuffer as the target
		// type; a null argument reaches obj.getClass() and throws NullPointerException instead.
		if (obj instanceof ByteBufferProxy)
			return compareTo((ByteBufferProxy)obj);
		else
			throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " + ByteBuffer.class.getName());
	}

	@Override public abstract ByteBufferProxy slice();
	@Override public abstract ByteBufferProxy duplicate();
	@Override public abstract byte get();
	@Override public abstract ByteBufferProxy put(byte b);
	@Override public abstract byte get(int index);
	@Override public abstract ByteBufferProxy put(int index, byte b);
	@Override public abstract ByteBufferProxy compact();
	@Override public abstract char getChar();
	@Override public abstract ByteBufferProxy putChar(char value);
	@Override public abstract char getChar(int index);
	@Override public abstract ByteBufferProxy putChar(int index, char value);
	@Override public abstract CharBufferProxy asCharBuffer();

	@Override public abstract short getShort();
	@Override public abstract ByteBufferProxy putShort(short value);
	@Override public abstract short getShort(int index);
	@Override public abstract ByteBufferProxy putShort(int index, short value);
	@Override public abstract ShortBufferProxy asShortBuffer();

	@Override public abstract int getInt();
	@Override public abstract ByteBufferProxy putInt(int value);
	@Override public abstract int getInt(int index);
	@Override public abstract ByteBufferProxy putInt(int index, int value);
	@Override public abstract IntBufferProxy asIntBuffer();

	@Override public abstract long getLong();
	@Override public abstract ByteBufferProxy putLong(long value);
	@Override public abstract long getLong(int index);
	@Override public abstract ByteBufferProxy putLong(int index, long value);
	@Override public abstract LongBufferProxy asLongBuffer();

	@Override public abstract float getFloat();
	@Override public abstract ByteBufferProxy putFloat(float value);
	@Override public abstract float getFloat(int index);
	@Override public abstract ByteBufferProxy putFloat(int index, float value);
	@Override public abstract FloatBufferProxy asFloatBuffer();

	@Override public abstract double getDouble();
	@Override public abstract ByteBufferProxy putDouble(double value);
	@Override public abstract double getDouble(int index);
	@Override public abstract ByteBufferProxy putDouble(int index, double value);
	@Override public abstract DoubleBufferProxy asDoubleBuffer();
}
