/*
 * Guest-side base for buffer proxies: position, limit, mark and capacity calls forward to the
 * attached host BufferBackend, while array, read-only and direct queries are left to subclasses.
 * The constructor receives the backend and an optional deallocator. The address and capacity
 * fields mirror the guest Buffer and are refreshed by resetDirectFields, which also pushes them,
 * along with limit and position, into the backend.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.handle.privileged.BufferAccessor;
import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.NioBackend;

/**
 * @see Buffer
 */
@Inaccessible
public abstract class BufferProxy {

	/**
	 * A single backend instance, fetched when this class initializes and shared by every proxy.
	 */
	public static NioBackend __nio_backend = NioBackend.getInstance();
	
	@SuppressWarnings("unused")
	BufferBackend attachedBackend;
	
	@SuppressWarnings("unused")
	DirectByteBufferProxy.Deallocator __deallocator;
	
	/**
	 * Address stays 0 and capacity -1 until the constructor or resetDirectFields assigns them.
	 */
	long address = 0;

	@SuppressWarnings("unused")
	int capacity = -1;
	
	
	/**
	 * Reads address, capacity, limit and position from the guest buffer and hands all four to the
	 * backend, so the backend follows changes made to the guest Buffer's fields.
	 */
	void resetDirectFields(Buffer buffer) {
		address = BufferAccessor.getAddress(buffer);
		capacity = BufferAccessor.getCapacity(buffer);		
		attachedBackend.resetDirectFields(address, capacity, BufferAccessor.getLimit(buffer), BufferAccessor.getPosition(buffer));
	}

	protected static Object getGuestAttachment(Object attachment) {
		// A proxy attachment is replaced by the guest Buffer it stands for; any other object, or
		// null, passes through unchanged.
		if (attachment instanceof BufferProxy) {
			return ((BufferProxy)attachment).guestBuffer;
		}
		return attachment;
	}

	protected Buffer guestBuffer;
	
	BufferProxy(BufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
		if (backend == null) BuiltInSelfTest.IO.failIfEnabled("should not happen");
		this.attachedBackend = backend;
		this.__deallocator = dealloc;
		// The cached capacity is seeded from the backend at construction.
		this.capacity = backend.capacity();
	}
	
	int getCompareToResult(int result) {
		// Reduces any int to -1, 0 or 1: result >> 31 is -1 for negatives and -result >>> 31 is 1
		// for positives, so 5 gives 1, -5 gives -1 and 0 gives 0; Integer.MIN_VALUE negates to
		// itself and still gives -1.
		return (result >> 31) | (-result >>> 31);
	}
	
	/**
	 * @see Buffer#capacity() 
	 */
	public final int capacity() {
		// Read from the backend each time rather than from the cached capacity field.
		return attachedBackend.capacity();
	}
	
	/**
	 * @see Buffer#position() 
	 */
	public final int position() {
		return attachedBackend.position();
	}
	
	/**
	 * @see Buffer#position(int)
	 */
	public final void position(int pos) {
		attachedBackend.position(pos);
	}
	
	/**
	 * @see Buffer#limit()
	 */
	public final int limit() {
		return attachedBackend.limit();
	}
	
	/**
	 * @see Buffer#limit(int)
	 */
	public final void limit(int val) {
		attachedBackend.limit(val);
	}
	
	/**
	 * @see Buffer#mark()
	 */
	public final void mark() {
		attachedBackend.mark();
	}
	
	/**
	 * @see Buffer#reset()
	 */
	public final void reset() {
		attachedBackend.reset();
	}
	
	/**
	 * @see Buffer#clear()
	 */
	public final void clear() {
		attachedBackend.clear();
	}
	
	/**
	 * @see Buffer#flip()
	 */
	public final void flip() {
		attachedBackend.flip();
	}
	
	/**
	 * @see Buffer#rewind()
	 */
	public final void rewind() {
		attachedBackend.rewind();
	}
	
	/**
	 * @see Buffer#remaining()
	 */
	public final int remaining() {
		return attachedBackend.remaining();
	}
	
	/**
	 * @see Buffer#hasRemaining()
	 */
	public final boolean hasRemaining() {
		return attachedBackend.hasRemaining();
	}
	
	/**
	 * @see Buffer#isReadOnly()
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * @see Buffer#hasArray()
	 */
	public abstract boolean hasArray();
	
	/**
	 * @see Buffer#array()
	 */
	public abstract Object array();
	
	/**
	 * @see Buffer#arrayOffset()
	 */
	public abstract int arrayOffset();

	/**
	 * @see Buffer#isDirect()
	 */
	public abstract boolean isDirect();
	
	public abstract int compareTo(Object other);

}
