/*
 * Redirects guest calls on java.nio.ShortBuffer to a ShortBufferProxy that holds the buffer's real
 * state. Most hooks look up the guest buffer's proxy with getProxy and forward the call to it. The
 * hooks that create a buffer (allocate, wrap, slice, duplicate, asReadOnlyBuffer) get a new proxy
 * instead and pass it to newShortBuffer, which builds a guest object linked to that proxy. Hooks
 * that return a buffer discard the proxy's return value and return the guest object they received,
 * so chained guest calls keep working on the same guest instance.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class ShortBufferHooks
{
	/**
	 * Casts whatever NioBufferHooks.getProxy returns for impl; a buffer whose proxy is not a
	 * ShortBufferProxy fails here with ClassCastException.
	 */
	public static ShortBufferProxy getProxy(ShortBuffer impl)
	{
		return (ShortBufferProxy) NioBufferHooks.getProxy(impl);
	}

	// ========================================

	private static final ObjectAccess<ShortBuffer> HEAP_SHORT_BUFFER =
		new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapShortBuffer");

	/**
	 * Builds the guest-side object for a proxy. It takes an instance of java/nio/HeapShortBuffer
	 * from HEAP_SHORT_BUFFER, gives it the proxy's address and capacity, and ties it to the proxy
	 * in both directions. Every hook here that returns a new buffer goes through this method, so
	 * the guest object is a HeapShortBuffer even when the proxy is a DirectShortBufferProxy.
	 */
	static ShortBuffer newShortBuffer(ShortBufferProxy proxy)
	{
		ShortBuffer shortBuffer = null;

		shortBuffer = HEAP_SHORT_BUFFER.allocateInstance();

		// Only address and capacity are set on the guest object; the hooks below read position,
		// limit and the other state from the proxy.
		BufferAccessor.setAddress(shortBuffer, proxy.address);
		BufferAccessor.setCapacity(shortBuffer, proxy.capacity);

		// keep java proxy peer
		Tag tag     = TagAccessor.getTag(shortBuffer);
		// tag.reference records the proxy on the guest object's tag, and guestBuffer records the
		// guest object on the proxy.
		tag.reference = proxy;
		proxy.guestBuffer = shortBuffer;

		return shortBuffer;
	}

	// ========================================

	@MethodHookFor( method = "java/nio/ShortBuffer.<clinit>()V" )
	public static void clinit(Tag tag, Class<?> ignore) {}

	/**
	 * ShortBufferProxy.allocate rejects a negative capacity with IllegalArgumentException before
	 * any guest object is made.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.allocate(I)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer allocate(int capacity)
	{
		ShortBufferProxy proxy = ShortBufferProxy.allocate(capacity);
		return newShortBuffer(proxy);
	}

	/**
	 * This hook does no range checks of its own; offset and length go straight to
	 * ShortBufferProxy.wrap.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.wrap([SII)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer wrap(short[] array, int offset, int length)
	{
		ShortBufferProxy proxy = ShortBufferProxy.wrap(array, offset, length);
		return newShortBuffer(proxy);
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.wrap([S)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer wrap(short[] array)
	{
		ShortBufferProxy proxy = ShortBufferProxy.wrap(array);
		return newShortBuffer(proxy);
	}

	/**
	 * Relative bulk read into dst. The proxy's return value is dropped and impl is returned, so
	 * the caller keeps its guest reference.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.get([SII)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer get(ShortBuffer impl, short[] dst, int offset, int length)
	{
		getProxy(impl).get(dst, offset, length);
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.get([S)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer get(ShortBuffer impl, short[] dst)
	{
		getProxy(impl).get(dst);
		return impl;
	}

	/**
	 * src is resolved to its own proxy, and ShortBufferProxy.put then copies between the two
	 * backends.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.put(Ljava/nio/ShortBuffer;)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer put(ShortBuffer impl, ShortBuffer src)
	{
		getProxy(impl).put(getProxy(src));
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.put([SII)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer put(ShortBuffer impl, short[] src, int offset, int length)
	{
		getProxy(impl).put(src, offset, length);
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.put([S)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer put(ShortBuffer impl, short[] src)
	{
		getProxy(impl).put(src);
		return impl;
	}

	/**
	 * Returns whatever array the proxy reports; this hook makes no copy.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.array()[S" )
	public static short[] array(ShortBuffer impl)
	{
		return getProxy(impl).array();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.toString()Ljava/lang/String;" )
	public static String toString(ShortBuffer impl)
	{
		return getProxy(impl).toString();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.hashCode()I" )
	public static int hashCode(ShortBuffer impl)
	{
		return getProxy(impl).hashCode();
	}

	/**
	 * The identity check comes first, so a buffer equals itself without a proxy lookup. A null or
	 * non-ShortBuffer value fails instanceof and gives false.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.equals(Ljava/lang/Object;)Z" )
	public static boolean equals(ShortBuffer impl, Object other)
	{
		if (other == impl) return true;

		if (other instanceof ShortBuffer) {
			return getProxy(impl).equals(getProxy((ShortBuffer) other));
		}

		return false;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.compareTo(Ljava/nio/ShortBuffer;)I" )
	public static int compareTo(ShortBuffer impl, ShortBuffer other)
	{
		return getProxy(impl).compareTo(getProxy(other));
	}

	/**
	 * Registered only for the runtimes listed in jre. A non-ShortBuffer argument gets a
	 * ClassCastException whose message names both classes. A null argument fails instanceof and
	 * then throws NullPointerException at getClass.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.compareTo(Ljava/lang/Object;)I", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7} )
	public static int compareTo(ShortBuffer impl, Object other)
	{
		if (other instanceof ShortBuffer) {
			return getProxy(impl).compareTo(getProxy((ShortBuffer) other));
		}

		String message = other.getClass().getName() +
			" cannot be cast to " + ShortBuffer.class.getName();
		throw new ClassCastException(message);
	}

	/**
	 * slice, duplicate and asReadOnlyBuffer each produce a new proxy, so each needs a fresh guest
	 * object from newShortBuffer instead of returning impl.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.slice()Ljava/nio/ShortBuffer;" )
	public static ShortBuffer slice(ShortBuffer impl)
	{
		ShortBufferProxy proxy = getProxy(impl).slice();
		return newShortBuffer(proxy);
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.duplicate()Ljava/nio/ShortBuffer;" )
	public static ShortBuffer duplicate(ShortBuffer impl)
	{
		ShortBufferProxy proxy = getProxy(impl).duplicate();
		return newShortBuffer(proxy);
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.asReadOnlyBuffer()Ljava/nio/ShortBuffer;" )
	public static ShortBuffer asReadOnlyBuffer(ShortBuffer impl)
	{
		ShortBufferProxy proxy = getProxy(impl).asReadOnlyBuffer();
		return newShortBuffer(proxy);
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.get()S" )
	public static short get(ShortBuffer impl)
	{
		return getProxy(impl).get();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.put(S)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer put(ShortBuffer impl, short value)
	{
		getProxy(impl).put(value);
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.get(I)S" )
	public static short get(ShortBuffer impl, int index)
	{
		return getProxy(impl).get(index);
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.put(IS)Ljava/nio/ShortBuffer;" )
	public static ShortBuffer put(ShortBuffer impl, int index, short value)
	{
		getProxy(impl).put(index, value);
		return impl;
	}

	/**
	 * compact works in place on the proxy, so unlike slice it returns the existing guest object.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.compact()Ljava/nio/ShortBuffer;" )
	public static ShortBuffer compact(ShortBuffer impl)
	{
		getProxy(impl).compact();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.order()Ljava/nio/ByteOrder;" )
	public static ByteOrder order(ShortBuffer impl)
	{
		return getProxy(impl).order();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.capacity()I" )
	public static int capacity(ShortBuffer impl)
	{
		return getProxy(impl).capacity();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.position()I" )
	public static int position(ShortBuffer impl)
	{
		return getProxy(impl).position();
	}

	/**
	 * The descriptor's return type is Buffer; returning the ShortBuffer subtype still satisfies
	 * it.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.position(I)Ljava/nio/Buffer;" )
	public static ShortBuffer position(ShortBuffer impl, int pos)
	{
		getProxy(impl).position(pos);
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.limit()I" )
	public static int limit(ShortBuffer impl)
	{
		return getProxy(impl).limit();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.limit(I)Ljava/nio/Buffer;" )
	public static ShortBuffer limit(ShortBuffer impl, int val)
	{
		getProxy(impl).limit(val);
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.mark()Ljava/nio/Buffer;" )
	public static ShortBuffer mark(ShortBuffer impl)
	{
		getProxy(impl).mark();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.reset()Ljava/nio/Buffer;" )
	public static ShortBuffer reset(ShortBuffer impl)
	{
		getProxy(impl).reset();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.clear()Ljava/nio/Buffer;" )
	public static ShortBuffer clear(ShortBuffer impl)
	{
		getProxy(impl).clear();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.flip()Ljava/nio/Buffer;" )
	public static ShortBuffer flip(ShortBuffer impl)
	{
		getProxy(impl).flip();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.rewind()Ljava/nio/Buffer;" )
	public static ShortBuffer rewind(ShortBuffer impl)
	{
		getProxy(impl).rewind();
		return impl;
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.remaining()I" )
	public static int remaining(ShortBuffer impl)
	{
		return getProxy(impl).remaining();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.hasRemaining()Z" )
	public static boolean hasRemaining(ShortBuffer impl)
	{
		return getProxy(impl).hasRemaining();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.isReadOnly()Z" )
	public static boolean isReadOnly(ShortBuffer impl)
	{
		return getProxy(impl).isReadOnly();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.hasArray()Z" )
	public static boolean hasArray(ShortBuffer impl)
	{
		return getProxy(impl).hasArray();
	}

	/**
	 * Covers the array() descriptor that returns Object and yields the same short[] as
	 * array(ShortBuffer).
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.array()Ljava/lang/Object;" )
	public static Object arrayObject(ShortBuffer impl)
	{
		return getProxy(impl).array();
	}

	@InvokeHookFor( method = "java/nio/ShortBuffer.arrayOffset()I" )
	public static int arrayOffset(ShortBuffer impl)
	{
		return getProxy(impl).arrayOffset();
	}

	/**
	 * Reports the proxy's kind, which can be direct even though newShortBuffer always builds a
	 * HeapShortBuffer guest object.
	 */
	@InvokeHookFor( method = "java/nio/ShortBuffer.isDirect()Z" )
	public static boolean isDirect(ShortBuffer impl)
	{
		return getProxy(impl).isDirect();
	}
}
