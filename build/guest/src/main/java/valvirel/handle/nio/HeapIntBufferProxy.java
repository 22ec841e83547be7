/*
 * Forwards each heap int buffer operation to the host IntBufferBackend held by the base class, and
 * returns itself from mutators so callers can chain. The view methods wrap a derived backend in a
 * new proxy that shares this proxy's deallocator. They choose the direct or heap proxy type from
 * what the new backend reports.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.handle.privileged.ByteOrderAccessor;
import valvirel.host.nio.IntBufferBackend;

@Inaccessible
class HeapIntBufferProxy extends IntBufferProxy {
	HeapIntBufferProxy(IntBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator) {
		super(backend, deallocator);
	}

	@Override
	public final boolean isReadOnly() {
		return __int_backend.isReadOnly();
	}

	@Override
	public final IntBufferProxy slice() {
		// A derived backend that reports isDirect gets a DirectIntBufferProxy, which also receives
		// this proxy. Otherwise another heap proxy is built around it.
		IntBufferBackend backend = __int_backend.slice();
		if(backend.isDirect()){
			return new DirectIntBufferProxy(backend,__deallocator,this);
		}
		return new HeapIntBufferProxy(backend, __deallocator);
	}

	@Override
	public final IntBufferProxy duplicate() {
		IntBufferBackend backend = __int_backend.duplicate();
		if(backend.isDirect()){
			return new DirectIntBufferProxy(backend,__deallocator,this);
		}
		return new HeapIntBufferProxy(backend, __deallocator);
	}

	@Override
	public final IntBufferProxy asReadOnlyBuffer() {
		IntBufferBackend backend = __int_backend.asReadOnlyBuffer();
		if(backend.isDirect()){
			return new DirectIntBufferProxy(backend,__deallocator,this);
		}
		return new HeapIntBufferProxy(backend, __deallocator);
	}

	@Override
	public final int get() {
		return __int_backend.get();
	}

	@Override
	public final IntBufferProxy put(int value) {
		__int_backend.put(value);
		return this;
	}

	@Override
	public final int get(int index) {
		return __int_backend.get(index);
	}

	@Override
	public final IntBufferProxy put(int index, int value) {
		__int_backend.put(index,value);
		return this;
	}

	@Override
	public final IntBufferProxy compact() {
		__int_backend.compact();
		return this;
	}

	@Override
	public final boolean isDirect() {
		return __int_backend.isDirect();
	}

	@Override
	public ByteOrder order() {
		// The backend reports a host ByteOrder, and ByteOrderAccessor converts it to the guest's
		// ByteOrder value before it is returned.
		return ByteOrderAccessor.convertToGuest(__int_backend.order());
	}
}
