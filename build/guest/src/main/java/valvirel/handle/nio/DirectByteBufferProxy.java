/*
 * Guest object for a direct ByteBuffer that records a host backend's native address and capacity,
 * keeps an attachment object, and owns the Cleaner tied to the buffer's lifetime. A proxy built
 * without a deallocator registers its own Cleaner on itself. One built with a deallocator gets the
 * shared, already-run no-op Cleaner.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.ByteBufferBackend;

import sun.misc.Cleaner;

/**
 * Proxy class proxying DirectByteBuffer implementation in guest.
 * 
 */
@Inaccessible
class DirectByteBufferProxy extends HeapMappedByteBufferProxy {
	/**
	 * Created lazily by getNopCleaner while holding the class lock, then shared by every proxy
	 * that was given a deallocator.
	 */
	private static Cleaner NOP_CLEANER;

	private final Object viewedBuffer;
	private final Cleaner cleaner;

	private static ByteBufferBackend makeBackend(long addr, int capacity) {
		ByteBufferBackend backend = __nio_backend.newDirectByteBuffer(addr, capacity);
		return backend;
	}
	
	/**
	 * Address and capacity are copied from the backend. When dealloc is null, this proxy makes its
	 * own Deallocator and a Cleaner for it; otherwise it takes the no-op Cleaner.
	 */
	DirectByteBufferProxy(ByteBufferBackend backend, Deallocator dealloc, Object attach) {
		super(backend, dealloc);
		viewedBuffer = getGuestAttachment(attach);
		this.address = backend.getNativeAddress();
		this.capacity = backend.capacity();
		if (dealloc == null) {
			this.__deallocator = new Deallocator(backend);
			cleaner = Cleaner.create(this, __deallocator);
		}
		else
			cleaner = getNopCleaner();
	}
	
	DirectByteBufferProxy(long addr, int capacity) {
		this(addr, capacity, null);
	}
	
	/**
	 * makeBackend runs as the super argument before the capacity check, so a negative capacity
	 * reaches newDirectByteBuffer before IllegalArgumentException is thrown.
	 */
	DirectByteBufferProxy(long addr, int capacity, Object hostObject) {
		super(makeBackend(addr, capacity), null);
		if (capacity >= 0) {
			this.capacity = capacity;
			this.address = addr;
			this.viewedBuffer = getGuestAttachment(hostObject);
			this.__deallocator = new Deallocator(this.__byte_backend);
			this.cleaner = Cleaner.create(this, __deallocator);
			VMLog.warn(LogCategory.DIRECT_BYTE_BUFFER_PROXY, "Creating a DirectByteBufferProxy in guest for addr=" + addr + ", and cap=" + capacity);
		} else
			throw new IllegalArgumentException();
	}
	
	/**
	 * Reads the address from attachedBackend, not from the address field; a null proxy or a null
	 * backend logs an error and returns 0.
	 */
	static long getGuestAddress(BufferProxy bufferProxy) {
		if (bufferProxy != null && bufferProxy.attachedBackend != null) {
			return bufferProxy.attachedBackend.getNativeAddress();
		} else {
			VMLog.error(LogCategory.DIRECT_BYTE_BUFFER_PROXY, "Returning a dummy '0' value for address() of java.nio.DirectByteBufferProxy");
			return 0;
		}
	}

	public long address() {
		return getGuestAddress(this);
	}

	public final Object viewedBuffer() {
		return viewedBuffer;
	}

	public final Cleaner cleaner() {
		return cleaner;
	}

	final static synchronized Cleaner getNopCleaner() {
		if (NOP_CLEANER == null) {
			Cleaner cleaner = Cleaner.create(new Object(), new Runnable() {
				
				@Override
			    public void run() {
			        if(NOP_CLEANER != null)
			            VMLog.warn(LogCategory.NIO_BUFFERS, "No-op cleaner invoked");
			    }
			});
			// Cleaning here, before the field is set, runs the thunk once while NOP_CLEANER is
			// still null, so no warning is logged; it also leaves this Cleaner already cleaned, so
			// later clean() calls on it do nothing.
			cleaner.clean();
			NOP_CLEANER = cleaner;
		}
		return NOP_CLEANER;
	}
	
	/**
	 * Runnable given to Cleaner.create; it runs once, when clean() is called or the owning proxy
	 * becomes phantom reachable, and it keeps a reference to the root backend.
	 */
	final static class Deallocator implements Runnable {
		private BufferBackend rootBuffer;
		private Object unsafeHandle;

		Deallocator(BufferBackend backend) {			
			rootBuffer = backend;
		}

		public void run() {
			// Does not release the backing memory.
		}
	}
}
