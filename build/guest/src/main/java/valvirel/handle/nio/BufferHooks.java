/*
 * Routes guest calls on NIO buffer internals and sun.misc.Cleaner to host-side buffer backends. A
 * single instance is created by __init_class and registers itself with JNIBufferHooks, and the
 * buffer hooks reach backends through that instance, so they depend on class initialization having
 * run. Each guest Buffer is linked to its backend through a proxy reached by the nested
 * PrivilegedAccessor. Hooks read native address and capacity from that backend, and truncate
 * copies the new values back into the guest Buffer. Cleaners are created without a constructor,
 * and their tag holds the host cleaner that clean() later runs.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.nio.BufferBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.JNIBufferGuestAccessor;
import valvirel.host.nio.JNIBufferHooks;
import valvirel.host.nio.NioBackend;

import sun.misc.Cleaner;

@Inaccessible
public final class BufferHooks extends JNIBufferGuestAccessor {

	/**
	 * Set once by __init_class; the static hooks that call into it rely on that having happened.
	 */
	private static BufferHooks guestAccessor;
	/**
	 * Created on the first getName call and reused for every later one.
	 */
	private static MethodAccess bufferPoolGetName;
	
	private BufferHooks() {
		JNIBufferHooks.registerJNIBufferAccessor(this);
	}
	
	@KeepClassMember
	private static void __init_class() {
		// The guard keeps a repeated init call from registering a second accessor.
		if (guestAccessor == null) {
			guestAccessor = new BufferHooks();
		}
	}
	
	@InvokeHookFor (method = "sun/misc/JavaNioAccess.newDirectByteBuffer(JILjava/lang/Object;)Ljava/nio/ByteBuffer;")
	public static ByteBuffer JavaNioAccess_newDirectByteBuffer(Object thisRef, long addr, int cap, Object ob) {
		return (ByteBuffer) guestAccessor.JNI_NewDirectByteBuffer(addr, cap, ob);
	}
	
	@InvokeHookFor (method = "sun/misc/JavaNioAccess.truncate(Ljava/nio/Buffer;)V")
	public static void JavaNioAccess_truncate(Object thisRef, Buffer buf)  {
		if (buf == null) {
			throw new NullPointerException();
		}
		BufferBackend backend = guestAccessor.getBufferBackendOrNull(buf);
		// After the backend truncates, the guest Buffer's address and capacity fields are
		// overwritten with the backend's values so both views agree.
		NioBackend.JavaNioAccess_truncate(backend);
		PrivilegedAccessor.setAddressAndCapacity(buf, backend.getNativeAddress(), backend.capacity());
	}
	
	@InvokeHookFor (method = "sun/misc/JavaNioAccess$BufferPool.getName()Ljava/lang/String;")
	public static String BufferPool_getName(Object thisRef) {
		if (bufferPoolGetName == null) {
			bufferPoolGetName = new MethodAccess(BuiltInSelfTest.IO, "sun/misc/JavaNioAccess$BufferPool.getName()Ljava/lang/String;");
		}
		return (String)bufferPoolGetName.invoke(thisRef);
	}
	
	/**
	 * These pool statistics ignore the receiver and report the host backend's direct-buffer totals
	 * instead.
	 */
	@InvokeHookFor (method = "sun/misc/JavaNioAccess$BufferPool.getCount()J")
	public static long BufferPool_getCount(Object thisRef) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getCount();
	}
	
	@InvokeHookFor (method = "sun/misc/JavaNioAccess$BufferPool.getTotalCapacity()J")
	public static long BufferPool_getTotalCapacity(Object thisRef) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getTotalCapacity();
	}
	
	@InvokeHookFor (method = "sun/misc/JavaNioAccess$BufferPool.getMemoryUsed()J")
	public static long BufferPool_getMemoryUsed(Object thisRef) {
		return NioBackend.JavaNioAccess_DirectBufferPool_getMemoryUsed();
	}
	
	@KeepClassMember
	private static void __post_init_class() {
		ObjectAccess oa = new ObjectAccess(BuiltInSelfTest.IO, "java/nio/Bits");
		// java.nio.Bits is initialized only when this access reports itself supported; otherwise
		// nothing happens.
		if (oa.isSupported()) oa.ensureClassInitialized();
	}
	
	@Override
	public Object JNI_NewDirectByteBuffer(long address, int capacity, Object attached) {
		return PrivilegedAccessor.newDirectByteBuffer(address, capacity, attached);
	}

	@Override
	public long JNI_GetDirectBufferAddress(Object buffer) {
		BufferBackend backend = getBufferBackendOrNull(buffer);
		if (backend != null) {
			return backend.getNativeAddress();
		}
		// Non-buffers and buffers without a backend give 0, following JNI GetDirectBufferAddress,
		// which returns NULL for such objects.
		return 0;
	}

	@Override
	public long JNI_GetDirectBufferCapacity(Object buffer) {
		BufferBackend backend = getBufferBackendOrNull(buffer);
		if (backend != null) {
			return backend.capacity();
		}
		// -1 follows JNI GetDirectBufferCapacity's result for objects that are not direct buffers.
		return -1;
	}

	@Override
	public BufferBackend getBufferBackendOrNull(Object guestBuffer) {
		// A null argument fails the instanceof test, so it yields null like any non-Buffer.
		if (guestBuffer instanceof Buffer) {
			return PrivilegedAccessor.getAttachedBackend((Buffer)guestBuffer);
		}
		return null;
	}
	
	public static BufferBackend getBufferBackend(Object guestBuffer) {
		return guestAccessor.getBufferBackendOrNull(guestBuffer);
	}
	
	@MethodHookFor (override = false, method = "sun/misc/Cleaner.create(Ljava/lang/Object;Ljava/lang/Runnable;)Lsun/misc/Cleaner;")
	public static Cleaner createCleaner(Tag tag, Class ignore, Object ref, Runnable run) {
		Object hostCleaner = null;
		// A Buffer whose cleanup action is a java.nio class reuses the host cleaner its backend
		// already owns; any other object and action pair gets a new host cleaner wrapping run.
		if (run != null && ref instanceof Buffer && run.getClass().getName().startsWith("java.nio.")) {
			BufferBackend backend = PrivilegedAccessor.getAttachedBackend((Buffer)ref);
			hostCleaner = backend.getHostCleaner();
		} else {
			hostCleaner = BufferBackend.createHostCleaner(ref, run);
		}
		// The Cleaner is allocated without running a constructor, and its tag's reference carries
		// the host cleaner that cleanCleaner later reads.
		Cleaner newCleaner = (Cleaner)UnsafeUtils.allocateInstance(Cleaner.class);
		Tag newTag =	TagAccessor.getTag(newCleaner);
		newTag.reference = hostCleaner;
		return newCleaner;
	}
	
	@MethodHookFor (override = false, method = "sun/misc/Cleaner.clean()V")
	public static void cleanCleaner(Tag tag, Cleaner cleaner) {
		// A cleaner whose tag holds no host cleaner does nothing when cleaned.
		Object hostCleaner = tag.reference;
		if (hostCleaner != null) {
			BufferBackend.cleanHostCleaner(hostCleaner);
		}
	}
	
	/**
	 * Copies the byte backends of bufs[offset] through bufs[offset+len-1] into host slots 0 to
	 * len-1; for example, offset 2 and len 3 place bufs[2], bufs[3] and bufs[4] into slots 0, 1
	 * and 2.
	 */
	@Inaccessible
	public static Object[] makeHostBuffer(ByteBuffer[] bufs, int offset, int len) {
		Object[] array = ByteBufferBackend.makeByteBuffer(len);
		for (int i=offset, j=0; i<offset+len; i++, j++) {
			ByteBufferBackend.putByteBuffer(array, j, PrivilegedAccessor.getByteBackend(bufs[i]));
		}
		return array;
	}
	
	/**
	 * Helpers that read and write non-public fields of guest buffers and their proxies.
	 */
	@Inaccessible 
	final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		
		static ByteBufferBackend getByteBackend(ByteBuffer buf) {
			return ByteBufferHooks.getProxy(buf).__byte_backend;
		}
		
		static void setAddressAndCapacity(Buffer buf, long address, int capacity) {
			buf.address = address;
			buf.capacity = capacity;
		}
		
		static BufferBackend getAttachedBackend(Buffer buf) {
			return NioBufferHooks.getProxy(buf).attachedBackend;
		}
		
		static ByteBuffer newDirectByteBuffer(long addr, int cap, Object ob) {
			// Direct buffers are built through the heap-buffer path around a DirectByteBufferProxy
			// that carries the address, capacity and attachment.
			return ByteBufferHooks.newHeapByteBuffer(new DirectByteBufferProxy(addr, cap, ob));
		}
	}
}
