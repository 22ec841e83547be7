/*
 * Routes guest calls on java/nio/HeapLongBuffer... no, see below.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapIntBufferHooks {
	/**
	 * Casts the tag's reference, so a tag holding any other proxy type throws ClassCastException
	 * here.
	 */
	private static HeapIntBufferProxy getProxy(Tag tag){
		return (HeapIntBufferProxy) tag.reference;
	}
	/**
	 * Looks the tag up from the buffer object itself, for buffers whose tag is not passed in, such
	 * as the source buffer of a bulk put.
	 */
	private static HeapIntBufferProxy getProxy(IntBuffer impl){
		Tag tag = TagAccessor.getTag(impl);
		return getProxy(tag);
	}
	/**
	 * Accessor for the guest class java/nio/HeapIntBuffer, from which newHeapIntBuffer obtains new
	 * instances.
	 */
	private static final ObjectAccess<IntBuffer> HEAP_INT_BUFFER = new ObjectAccess(BuiltInSelfTest.IO,"java/nio/HeapIntBuffer");
	/**
	 * Links both ways: the tag points to the proxy so hooks can find it, and the proxy's
	 * guestBuffer points back to the guest object. Both links are set before the buffer is
	 * returned, so the first hook call on it already finds its proxy.
	 */
	static IntBuffer newHeapIntBuffer(IntBufferProxy proxy){
		IntBuffer intBuffer = HEAP_INT_BUFFER.allocateInstance();
		Tag tag = TagAccessor.getTag(intBuffer);
		tag.reference = proxy;
		proxy.guestBuffer = intBuffer;
		return intBuffer;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.isReadOnly()Z")
	public static boolean isReadOnly(Tag tag, IntBuffer impl){
		return getProxy(tag).isReadOnly();
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.slice()Ljava/nio/IntBuffer;")
	public static IntBuffer slice(Tag tag, IntBuffer impl){
		// The proxy picks a direct or heap proxy from the derived backend, and the result is
		// wrapped in a new guest HeapIntBuffer either way.
		IntBufferProxy proxy = getProxy(tag).slice();
		return newHeapIntBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.duplicate()Ljava/nio/IntBuffer;")
	public static IntBuffer duplicate(Tag tag, IntBuffer impl){
		IntBufferProxy proxy = getProxy(tag).duplicate();
		return newHeapIntBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.asReadOnlyBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asReadOnlyBuffer(Tag tag, IntBuffer impl){
		IntBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
		return newHeapIntBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.get()I")
	public static int get(Tag tag, IntBuffer impl){
		return getProxy(tag).get();
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.put(I)Ljava/nio/IntBuffer;")
	public static IntBuffer put(Tag tag, IntBuffer impl, int value){
		// Returns impl rather than the proxy's result, so the guest gets its own buffer back;
		// buf.put(1).put(2) writes both values through one proxy.
		getProxy(tag).put(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.get(I)I")
	public static int get(Tag tag, IntBuffer impl, int index){
		return getProxy(tag).get(index);
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.put(II)Ljava/nio/IntBuffer;")
	public static IntBuffer put(Tag tag, IntBuffer impl, int index, int value){
		getProxy(tag).put(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.put([III)Ljava/nio/IntBuffer;")
	public static IntBuffer put(Tag tag, IntBuffer impl, int[] array, int offset, int length){
		getProxy(tag).put(array, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.put(Ljava/nio/IntBuffer;)Ljava/nio/IntBuffer;")
	public static IntBuffer put(Tag tag, IntBuffer impl, IntBuffer buf){
		// Both buffers must carry a HeapIntBufferProxy in their tags, since the lookup casts. The
		// source is resolved through its own tag, not the receiver's.
		getProxy(impl).put(getProxy(buf));
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.get([III)Ljava/nio/IntBuffer;")
	public static IntBuffer get(Tag tag, IntBuffer impl, int[] array, int offset, int length){
		// The bulk read goes to the proxy's inherited method, since HeapIntBufferProxy does not
		// declare one.
		getProxy(impl).get(array, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.compact()Ljava/nio/IntBuffer;")
	public static IntBuffer compact(Tag tag, IntBuffer impl){
		getProxy(tag).compact();
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.isDirect()Z")
	public static boolean isDirect(Tag tag, IntBuffer impl){
		return getProxy(tag).isDirect();
	}

	@MethodHookFor(method = "java/nio/HeapIntBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(Tag tag, IntBuffer impl){
		return getProxy(tag).order();
	}

}
