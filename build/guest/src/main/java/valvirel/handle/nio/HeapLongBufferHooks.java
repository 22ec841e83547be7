/*
 * Intercepts guest calls on java/nio/HeapLongBuffer and hands them to the HeapLongBufferProxy kept
 * in each buffer's Tag. Single-value hooks use the Tag passed in, while the bulk array hooks and
 * the buffer-to-buffer put look the tag up from the object. View operations build a new proxy and
 * wrap it in a freshly allocated guest buffer via newHeapLongBuffer. Mutating hooks hand back the
 * receiver, not the proxy.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.LongBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapLongBufferHooks {
	/**
	 * The cast throws ClassCastException if the tag's reference is not a HeapLongBufferProxy.
	 */
	private static HeapLongBufferProxy getProxy(Tag tag){
		return (HeapLongBufferProxy) tag.reference;
	}
	/**
	 * Resolves the proxy from a buffer object through TagAccessor, used when no Tag argument
	 * refers to that buffer.
	 */
	private static HeapLongBufferProxy getProxy(LongBuffer impl){
		Tag tag = TagAccessor.getTag(impl);
		return getProxy(tag);
	}
	/**
	 * Accessor for the guest class java/nio/HeapLongBuffer, used only to allocate guest instances
	 * for new views.
	 */
	private static final ObjectAccess<LongBuffer> HEAP_LONG_BUFFER = new ObjectAccess(BuiltInSelfTest.IO,"java/nio/HeapLongBuffer");
	/**
	 * Sets the tag's reference and the proxy's guestBuffer before returning, so hooks on the new
	 * buffer can reach the proxy and the proxy can reach its guest object.
	 */
	static LongBuffer newHeapLongBuffer(LongBufferProxy proxy){
		LongBuffer longBuffer = HEAP_LONG_BUFFER.allocateInstance();
		Tag tag = TagAccessor.getTag(longBuffer);
		tag.reference = proxy;
		proxy.guestBuffer = longBuffer;
		return longBuffer;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.isReadOnly()Z")
	public static boolean isReadOnly(Tag tag, LongBuffer impl){
		return getProxy(tag).isReadOnly();
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.slice()Ljava/nio/LongBuffer;")
	public static LongBuffer slice(Tag tag, LongBuffer impl){
		// Whatever proxy type the view returns, direct or heap, it is wrapped in a guest
		// HeapLongBuffer.
		LongBufferProxy proxy = getProxy(tag).slice();
		return newHeapLongBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.duplicate()Ljava/nio/LongBuffer;")
	public static LongBuffer duplicate(Tag tag, LongBuffer impl){
		LongBufferProxy proxy = getProxy(tag).duplicate();
		return newHeapLongBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.asReadOnlyBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asReadOnlyBuffer(Tag tag, LongBuffer impl){
		LongBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
		return newHeapLongBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.get()J")
	public static long get(Tag tag, LongBuffer impl){
		return getProxy(tag).get();
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.put(J)Ljava/nio/LongBuffer;")
	public static LongBuffer put(Tag tag, LongBuffer impl, long value){
		// The guest gets impl back, so chained calls such as put(7L).put(8L) keep writing through
		// this one proxy.
		getProxy(tag).put(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.put([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer put(Tag tag, LongBuffer impl, long[] array, int offset, int length){
		// Looks the proxy up from impl instead of using tag, and relies on the proxy's inherited
		// array handling.
		getProxy(impl).put(array, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.put(Ljava/nio/LongBuffer;)Ljava/nio/LongBuffer;")
	public static LongBuffer put(Tag tag, LongBuffer impl, LongBuffer buf){
		// The source buffer's tag must also hold a HeapLongBufferProxy, or the cast in getProxy
		// fails before any element is copied.
		getProxy(impl).put(getProxy(buf));
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.get([JII)Ljava/nio/LongBuffer;")
	public static LongBuffer get(Tag tag, LongBuffer impl, long[] array, int offset, int length){
		getProxy(impl).get(array, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.get(I)J")
	public static long get(Tag tag, LongBuffer impl, int index){
		return getProxy(tag).get(index);
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.put(IJ)Ljava/nio/LongBuffer;")
	public static LongBuffer put(Tag tag, LongBuffer impl, int index, long value){
		getProxy(tag).put(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.compact()Ljava/nio/LongBuffer;")
	public static LongBuffer compact(Tag tag, LongBuffer impl){
		// Compaction happens in the backend, and impl is returned so the guest keeps its
		// reference.
		getProxy(tag).compact();
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.isDirect()Z")
	public static boolean isDirect(Tag tag, LongBuffer impl){
		return getProxy(tag).isDirect();
	}

	@MethodHookFor(method = "java/nio/HeapLongBuffer.order()Ljava/nio/ByteOrder;")
	public static ByteOrder order(Tag tag, LongBuffer impl){
		return getProxy(tag).order();
	}

}
