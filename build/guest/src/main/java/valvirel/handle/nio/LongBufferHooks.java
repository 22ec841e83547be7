/*
 * Stands in for the guest java.nio.LongBuffer. Each static method is registered by its annotation
 * against one guest method descriptor and forwards the call to the LongBufferProxy that holds the
 * buffer's real state. The factory and view hooks (allocate, wrap, slice, duplicate,
 * asReadOnlyBuffer) get a new proxy and pass it to newLongBuffer, which creates the guest object
 * and links it to the proxy in both directions. The instance hooks receive the guest buffer as
 * their first argument and find its proxy through getProxy. Those that return a LongBuffer hand
 * back that same guest object, so chained calls keep acting on it.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class LongBufferHooks {

	/**
	 * Narrows whatever NioBufferHooks returns. The cast throws ClassCastException if the guest
	 * object is linked to a proxy of another buffer kind.
	 */
	public static LongBufferProxy getProxy(LongBuffer impl) {
		return (LongBufferProxy) NioBufferHooks.getProxy(impl);
	}

	/**
	 * Handle on the guest class java/nio/HeapLongBuffer. It is the only class newLongBuffer
	 * instantiates, so every guest buffer built here has that class even when its proxy is a
	 * DirectLongBufferProxy.
	 */
	private static final ObjectAccess<LongBuffer> HEAP_LONG_BUFFER =
		new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapLongBuffer");

	/**
	 * Allocates the guest instance and copies the proxy's address and capacity into it. It then
	 * points the instance's tag at the proxy and the proxy's guestBuffer back at the instance, so
	 * each side reaches the other. Every hook that creates a buffer ends here, so each such call
	 * yields a distinct guest object.
	 */
	static LongBuffer newLongBuffer(LongBufferProxy proxy) {
		LongBuffer guestInstance = HEAP_LONG_BUFFER.allocateInstance();
		BufferAccessor.setAddress(guestInstance, proxy.address);
		BufferAccessor.setCapacity(guestInstance, proxy.capacity);
		Tag tag = TagAccessor.getTag(guestInstance);
		tag.reference = proxy;
		proxy.guestBuffer = guestInstance;
		return guestInstance;
	}
	
	@MethodHookFor(method = "java/nio/LongBuffer.<clinit>()V")
	public static void clinit(Tag tag, Class<?> ignore) {
		// all clean
	}
	
	// public static LongBuffer allocate(int capacity)
	@InvokeHookFor(method="java/nio/LongBuffer.allocate(I)Ljava/nio/LongBuffer;")
	public static LongBuffer allocate(int capacity) {
		// A negative capacity is rejected inside LongBufferProxy.allocate before any guest object
		// exists.
		LongBufferProxy proxy = LongBufferProxy.allocate(capacity);
		return newLongBuffer(proxy);
	}
	
	// public static LongBuffer wrap(long[] data, int offset, int length)
	@InvokeHookFor(method="java/nio/LongBuffer.wrap([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer wrap(long[] data, int offset, int length) {
		// Range handling for offset and length belongs to LongBufferProxy.wrap and its backend,
		// not to this hook.
		LongBufferProxy proxy = LongBufferProxy.wrap(data, offset, length);
		return newLongBuffer(proxy);
	}
	
	// public static LongBuffer wrap(long[] data)
	@InvokeHookFor(method="java/nio/LongBuffer.wrap([J)Ljava/nio/LongBuffer;")
	public static LongBuffer wrap(long[] data) {
		LongBufferProxy proxy = LongBufferProxy.wrap(data);
		return newLongBuffer(proxy);
	}
	
	// public LongBuffer get(long[] data, int offset, int length)
	@InvokeHookFor(method="java/nio/LongBuffer.get([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer get(LongBuffer guestInstance, long[] data, int offset, int length) {
		// The backend copies the elements into data; this hook only resolves the proxy.
		getProxy(guestInstance).get(data, offset, length);
		return guestInstance;
	}

	// public LongBuffer get(long[] data)
	@InvokeHookFor(method="java/nio/LongBuffer.get([J)Ljava/nio/LongBuffer;")
	public static LongBuffer get(LongBuffer guestInstance, long[] data) {
		getProxy(guestInstance).get(data);
		return guestInstance;
	}
	
	// public LongBuffer put(LongBuffer that)
	@InvokeHookFor(method="java/nio/LongBuffer.put(Ljava/nio/LongBuffer;)Ljava/nio/LongBuffer;")
	public static LongBuffer put(LongBuffer guestInstance, LongBuffer that) {
		// Both buffers are resolved to proxies first. The copy then runs backend to backend inside
		// LongBufferProxy.put, so no element loop runs on the guest side.
		LongBufferProxy thisproxy = getProxy(guestInstance);
		LongBufferProxy thatproxy = getProxy(that);
		thisproxy.put(thatproxy);
		return guestInstance;
	}
	
	// public LongBuffer put(long[] data, int offset, int length)
	@InvokeHookFor(method="java/nio/LongBuffer.put([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer put(LongBuffer guestInstance, long[] data, int offset, int length) {
		getProxy(guestInstance).put(data, offset, length);
		return guestInstance;
	}

	// public final LongBuffer put(long[] data)
	@InvokeHookFor(method="java/nio/LongBuffer.put([J)Ljava/nio/LongBuffer;")
	public static LongBuffer put(LongBuffer guestInstance, long[] data) {
		getProxy(guestInstance).put(data);
		return guestInstance;
	}

	// public final long[] array()
	@InvokeHookFor(method="java/nio/LongBuffer.array()[J")
	public static long[] array(LongBuffer guestInstance) {
		return getProxy(guestInstance).array();
	}
	
	// public String toString()
	@InvokeHookFor(method="java/nio/LongBuffer.toString()Ljava/lang/String;")
	public static String toString(LongBuffer guestInstance) {
		return getProxy(guestInstance).toString();
	}
	
	// public int hashCode()
	@InvokeHookFor(method="java/nio/LongBuffer.hashCode()I")
	public static int hashCode(LongBuffer guestInstance) {
		return getProxy(guestInstance).hashCode();
	}
	
	// public boolean equals(Object ob)
	@InvokeHookFor(method="java/nio/LongBuffer.equals(Ljava/lang/Object;)Z")
	public static boolean equals(LongBuffer guestInstance, Object ob) {
		// Identity is checked first, so a buffer equals itself without consulting the proxy. A
		// null or non-LongBuffer ob fails the instanceof test and gives false. Otherwise the two
		// proxies' equals decides.
		if (ob == guestInstance) return true;
		if (ob instanceof LongBuffer) {
			return getProxy(guestInstance).equals(getProxy((LongBuffer) ob));
		}
		return false;
	}
	
	// public int compareTo(LongBuffer that)
	@InvokeHookFor(method="java/nio/LongBuffer.compareTo(Ljava/nio/LongBuffer;)I")
	public static int compareTo(LongBuffer guestInstance, LongBuffer that) {
		return getProxy(guestInstance).compareTo(getProxy(that));
	}

	// public int compareTo(Object that)
	@InvokeHookFor(method="java/nio/LongBuffer.compareTo(Ljava/lang/Object;)I", jre={JREInfo.ANY_4,JREInfo.ANY_5,JREInfo.ANY_6,JREInfo.ANY_7})
	public static int compareTo(LongBuffer guestInstance, Object object) {
		// This hook is registered only for the JRE families listed in jre. A null object throws
		// NullPointerException at getClass. Any other non-LongBuffer throws ClassCastException
		// naming both classes, e.g. a String gives "java.lang.String cannot be cast to
		// java.nio.LongBuffer".
		if (object instanceof LongBuffer) {
			return getProxy(guestInstance).compareTo(getProxy((LongBuffer)object));
		} else {
			String message = object.getClass().getName() + " cannot be cast to " + LongBuffer.class.getName();
			throw new ClassCastException(message);
		}
	}

	// public LongBuffer slice()
	@InvokeHookFor(method="java/nio/LongBuffer.slice()Ljava/nio/LongBuffer;")
	public static LongBuffer slice(LongBuffer guestInstance) {
		// Unlike the mutators, slice, duplicate and asReadOnlyBuffer return a new guest object
		// wrapping a new proxy, not guestInstance.
		LongBufferProxy proxy = getProxy(guestInstance).slice();
		return newLongBuffer(proxy);
	}
	
	// public LongBuffer duplicate()
	@InvokeHookFor(method="java/nio/LongBuffer.duplicate()Ljava/nio/LongBuffer;")
	public static LongBuffer duplicate(LongBuffer guestInstance) {
		LongBufferProxy proxy = getProxy(guestInstance).duplicate();
		return newLongBuffer(proxy);
	}

	// public LongBuffer asReadOnlyBuffer()
	@InvokeHookFor(method="java/nio/LongBuffer.asReadOnlyBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asReadOnlyBuffer(LongBuffer guestInstance) {
		LongBufferProxy proxy = getProxy(guestInstance).asReadOnlyBuffer(); 
		return newLongBuffer(proxy);
	}

	// public abstract long get()
	@InvokeHookFor(method="java/nio/LongBuffer.get()J")
	public static long get(LongBuffer guestInstance) {
		// The relative and absolute get and put overloads are abstract in LongBufferProxy, so a
		// concrete proxy subclass handles position and index checks.
		return getProxy(guestInstance).get();
	}

	// public abstract LongBuffer put(long l)
	@InvokeHookFor(method="java/nio/LongBuffer.put(J)Ljava/nio/LongBuffer;")
	public static LongBuffer put(LongBuffer guestInstance, long l) {
		getProxy(guestInstance).put(l);
		return guestInstance;
	}

	// public abstract long get(int index)
	@InvokeHookFor(method="java/nio/LongBuffer.get(I)J")
	public static long get(LongBuffer guestInstance, int index) {
		return getProxy(guestInstance).get(index);
	}

	// public abstract LongBuffer put(int index, long l)
	@InvokeHookFor(method="java/nio/LongBuffer.put(IJ)Ljava/nio/LongBuffer;")
	public static LongBuffer put(LongBuffer guestInstance, int index, long l) {
		getProxy(guestInstance).put(index, l);
		return guestInstance;
	}

	// public abstract LongBuffer compact()
	@InvokeHookFor(method="java/nio/LongBuffer.compact()Ljava/nio/LongBuffer;")
	public static LongBuffer compact(LongBuffer guestInstance) {
		// Compacting changes the proxy's state in place, so the same guest object is returned
		// rather than a new wrapper.
		getProxy(guestInstance).compact();
		return guestInstance;
	}

	// public abstract ByteOrder order()
	@InvokeHookFor(method="java/nio/LongBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(LongBuffer guestInstance) {
		// Byte order comes from the proxy, not from the guest fields that newLongBuffer sets.
		return getProxy(guestInstance).order();
	}

	// public final int capacity()
	@InvokeHookFor(method="java/nio/LongBuffer.capacity()I")
	public static int capacity(LongBuffer guestInstance) {
		return getProxy(guestInstance).capacity();
	}
	
	// public final int position()
	@InvokeHookFor(method="java/nio/LongBuffer.position()I")
	public static int position(LongBuffer guestInstance) {
		return getProxy(guestInstance).position();
	}

	// public final LongBuffer position(int newPosition)
	@InvokeHookFor(method="java/nio/LongBuffer.position(I)Ljava/nio/Buffer;")
	public static LongBuffer position(LongBuffer guestInstance, int pos) {
		// The descriptor returns Buffer, as the guest's Buffer-level methods do. Returning the
		// LongBuffer subtype satisfies it.
		getProxy(guestInstance).position(pos);
		return guestInstance;
	}
	
	// public final int limit()
	@InvokeHookFor(method="java/nio/LongBuffer.limit()I")
	public static int limit(LongBuffer guestInstance) {
		return getProxy(guestInstance).limit();
	}

	// public final LongBuffer limit(int newLimit)
	@InvokeHookFor(method="java/nio/LongBuffer.limit(I)Ljava/nio/Buffer;")
	public static LongBuffer limit(LongBuffer guestInstance, int val) {
		getProxy(guestInstance).limit(val);
		return guestInstance;
	}
	
	// public final LongBuffer mark()
	@InvokeHookFor(method="java/nio/LongBuffer.mark()Ljava/nio/Buffer;")
	public static LongBuffer mark(LongBuffer guestInstance) {
		getProxy(guestInstance).mark();
		return guestInstance;
	}

	// public final LongBuffer reset()
	@InvokeHookFor(method="java/nio/LongBuffer.reset()Ljava/nio/Buffer;")
	public static LongBuffer reset(LongBuffer guestInstance) {
		getProxy(guestInstance).reset();
		return guestInstance;
	}
	
	// public final LongBuffer clear()
	@InvokeHookFor(method="java/nio/LongBuffer.clear()Ljava/nio/Buffer;")
	public static LongBuffer clear(LongBuffer guestInstance) {
		getProxy(guestInstance).clear();
		return guestInstance;
	}

	// public final LongBuffer flip()
	@InvokeHookFor(method="java/nio/LongBuffer.flip()Ljava/nio/Buffer;")
	public static LongBuffer flip(LongBuffer guestInstance) {
		getProxy(guestInstance).flip();
		return guestInstance;
	}

	// public final LongBuffer rewind()
	@InvokeHookFor(method="java/nio/LongBuffer.rewind()Ljava/nio/Buffer;")
	public static LongBuffer rewind(LongBuffer guestInstance) {
		getProxy(guestInstance).rewind();
		return guestInstance;
	}

	// public final int remaining()
	@InvokeHookFor(method="java/nio/LongBuffer.remaining()I")
	public static int remaining(LongBuffer guestInstance) {
		return getProxy(guestInstance).remaining();
	}
	
	// public final boolean hasRemaining()
	@InvokeHookFor(method="java/nio/LongBuffer.hasRemaining()Z")
	public static boolean hasRemaining(LongBuffer guestInstance) {
		return getProxy(guestInstance).hasRemaining();
	}
	
	// public final boolean isReadOnly()
	@InvokeHookFor(method="java/nio/LongBuffer.isReadOnly()Z")
	public static boolean isReadOnly(LongBuffer guestInstance) {
		return getProxy(guestInstance).isReadOnly();
	}
	
	// public final boolean hasArray()
	@InvokeHookFor(method="java/nio/LongBuffer.hasArray()Z")
	public static boolean hasArray(LongBuffer guestInstance) {
		return getProxy(guestInstance).hasArray();
	}

	// public final Object array()
	@InvokeHookFor(method="java/nio/LongBuffer.array()Ljava/lang/Object;")
	public static Object arrayObject(LongBuffer guestInstance) {
		// Hooks the array() descriptor that returns Object. It yields the same long[] as array(),
		// only typed as Object.
		return getProxy(guestInstance).array();
	}

	// public final int arrayOffset()
	@InvokeHookFor(method="java/nio/LongBuffer.arrayOffset()I")
	public static int arrayOffset(LongBuffer guestInstance) {
		return getProxy(guestInstance).arrayOffset();
	}

	// public abstract boolean isDirect()
	@InvokeHookFor(method="java/nio/LongBuffer.isDirect()Z")
	public static boolean isDirect(LongBuffer guestInstance) {
		// Reports the proxy's kind, which allocate and wrap pick from the backend. It can be true
		// even though the guest object is always a HeapLongBuffer.
		return getProxy(guestInstance).isDirect();
	}

}
