/*
 * Serves heap long buffers by delegating each call to the host LongBufferBackend in the base
 * class. slice, duplicate and asReadOnlyBuffer derive a new backend and wrap it in a proxy that
 * shares this proxy's deallocator. The proxy type is chosen by whether the new backend is direct.
 * Mutators return this proxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.LongBufferBackend;

@Inaccessible
class HeapLongBufferProxy extends LongBufferProxy {
	HeapLongBufferProxy(LongBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
	}

	@Override
	public final boolean isReadOnly() {
		return __long_backend.isReadOnly();
	}

	@Override
	public LongBufferProxy slice() {
		// A direct derived backend gets a DirectLongBufferProxy, which is also passed this proxy.
		// A heap backend gets a plain HeapLongBufferProxy.
		LongBufferBackend backend = __long_backend.slice();
		if(backend.isDirect()){
			return new DirectLongBufferProxy(backend,__deallocator,this);
		}
		return new HeapLongBufferProxy(backend,__deallocator);
	}

	@Override
	public LongBufferProxy duplicate() {
		LongBufferBackend backend = __long_backend.duplicate();
		if(backend.isDirect()){
			return new DirectLongBufferProxy(backend,__deallocator,this);
		}
		return new HeapLongBufferProxy(backend,__deallocator);
	}

	@Override
	public LongBufferProxy asReadOnlyBuffer() {
		LongBufferBackend backend = __long_backend.asReadOnlyBuffer();
		if(backend.isDirect()){
			return new DirectLongBufferProxy(backend,__deallocator,this);
		}
		return new HeapLongBufferProxy(backend,__deallocator);
	}

	@Override
	public long get() {
		return __long_backend.get();
	}

	@Override
	public LongBufferProxy put(long value) {
		__long_backend.put(value);
		return this;
	}

	@Override
	public long get(int index) {
		return __long_backend.get(index);
	}

	@Override
	public LongBufferProxy put(int index, long value) {
		__long_backend.put(index, value);
		return this;
	}

	@Override
	public LongBufferProxy compact() {
		__long_backend.compact();
		return this;
	}

	@Override
	public boolean isDirect() {
		return __long_backend.isDirect();
	}

	@Override
	public ByteOrder order() {
		// Converts the backend's host ByteOrder into the guest's ByteOrder value.
		return ByteOrderAccessor.convertToGuest(__long_backend.order());
	}
}
