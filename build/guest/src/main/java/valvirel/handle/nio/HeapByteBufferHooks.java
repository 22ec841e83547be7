/*
 * Redirects the guest's java/nio/HeapByteBuffer methods to a host-side ByteBufferProxy. Each guest
 * buffer object carries a Tag whose reference field holds its proxy. Every hook fetches that Tag
 * from the receiver, casts the reference and forwards the call. Reads return the proxy's value,
 * and writes return the receiver itself so guest call chains keep working. Methods that create a
 * new buffer get a new proxy from the current one and wrap it in a freshly allocated guest object
 * through newHeapByteBuffer, which sets up the two-way link all the other hooks depend on.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

/**
 * Holds only static members; each public method is tied by its MethodHookFor descriptor to one
 * HeapByteBuffer method and takes a Tag and the receiver ahead of that method's own parameters.
 */
@Inaccessible
public class HeapByteBufferHooks
{
	/**
	 * The cast is unchecked: a null reference yields null, and the caller's next call then throws
	 * NullPointerException; a reference of another type throws ClassCastException.
	 */
	private static ByteBufferProxy getProxy(Tag tag)
	{
		return (ByteBufferProxy) tag.reference;
	}

	/**
	 * Resolves a guest buffer to its proxy through the Tag that TagAccessor keeps for that object,
	 * so the buffer must already hold a ByteBufferProxy reference, as set by newHeapByteBuffer.
	 */
	private static ByteBufferProxy getProxy(ByteBuffer impl)
	{
		Tag tag = TagAccessor.getTag(impl);
		return getProxy(tag);
	}

	/**
	 * Accessor for the guest HeapByteBuffer class, built with the IO self-test group and the
	 * internal class name; used here only to allocate guest instances.
	 */
	private static final ObjectAccess<ByteBuffer> HEAP_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapByteBuffer");

	/**
	 * Allocates the guest object, stores the proxy in its Tag and points proxy.guestBuffer back at
	 * it. Both links are set before the buffer is returned, because every hook finds the proxy
	 * only through the Tag. The guest class is HeapByteBuffer whatever kind of proxy is passed, so
	 * isDirect below asks the proxy, not the class.
	 */
	static ByteBuffer newHeapByteBuffer(ByteBufferProxy proxy)
	{
		ByteBuffer byteBuffer = HEAP_BYTE_BUFFER.allocateInstance();
		Tag tag = TagAccessor.getTag(byteBuffer);
		tag.reference = proxy;
		proxy.guestBuffer = byteBuffer;
		return byteBuffer;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.isReadOnly()Z")
	public static boolean isReadOnly(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).isReadOnly();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.slice()Ljava/nio/ByteBuffer;")
	public static ByteBuffer slice(Tag tag, ByteBuffer impl)
	{
		// Returns a new guest object rather than impl: the proxy's slice yields a separate proxy,
		// and newHeapByteBuffer links it to a fresh HeapByteBuffer.
		ByteBufferProxy proxy = getProxy(impl).slice();
		return newHeapByteBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
	public static ByteBuffer duplicate(Tag tag, ByteBuffer impl)
	{
		ByteBufferProxy proxy = getProxy(impl).duplicate();
		return newHeapByteBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
	public static ByteBuffer asReadOnlyBuffer(Tag tag, ByteBuffer impl)
	{
		// The returned guest object answers isReadOnly from this new proxy, not from the proxy
		// behind impl.
		ByteBufferProxy proxy = getProxy(impl).asReadOnlyBuffer();
		return newHeapByteBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer impl, ByteBuffer buf){
		// Both arguments must be proxy-backed guest buffers; buf is resolved through its own Tag,
		// so the transfer runs entirely between the two proxies. Returns impl, the destination,
		// for chaining.
		getProxy(impl).put(getProxy(buf));
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.get()B")
	public static byte get(Tag tag, ByteBuffer impl)
	{
		// Position handling for relative access happens in the proxy; no field of the guest object
		// is read here.
		return getProxy(impl).get();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.get([BII)Ljava/nio/ByteBuffer;")
	public static ByteBuffer get(Tag tag, ByteBuffer impl, byte[] dst, int offset, int length)
	{
		// The proxy fills dst directly; offset and length are passed through without checks in
		// this hook.
		getProxy(impl).get(dst, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.put(B)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer impl, byte value)
	{
		getProxy(impl).put(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.get(I)B")
	public static byte get(Tag tag, ByteBuffer impl, int index)
	{
		// The index is forwarded as given; bounds are left to the proxy.
		return getProxy(impl).get(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer impl, int index, byte value)
	{
		getProxy(impl).put(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer impl, byte[] src, int offset, int length)
	{
		getProxy(impl).put(src, offset, length);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.compact()Ljava/nio/ByteBuffer;")
	public static ByteBuffer compact(Tag tag, ByteBuffer impl)
	{
		// compact changes the proxy in place, so the same guest object is returned, as the
		// standard API does.
		getProxy(impl).compact();
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.isDirect()Z")
	public static boolean isDirect(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).isDirect();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getChar()C")
	public static char getChar(Tag tag, ByteBuffer impl)
	{
		// No byte order is taken from the guest object; the proxy decides how multi-byte values
		// are assembled.
		return getProxy(impl).getChar();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer impl, char value)
	{
		getProxy(impl).putChar(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getChar(I)C")
	public static char getChar(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getChar(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer impl, int index, char value)
	{
		getProxy(impl).putChar(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
	public static CharBuffer asCharBuffer(Tag tag, ByteBuffer impl)
	{
		CharBufferProxy proxy = getProxy(impl).asCharBuffer();
		// Typed views go to the factory of the hooks class for that element type, so the result is
		// a CharBuffer guest object and not a ByteBuffer.
		return CharBufferHooks.newHeapCharBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getShort()S")
	public static short getShort(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).getShort();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer impl, short value)
	{
		getProxy(impl).putShort(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getShort(I)S")
	public static short getShort(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getShort(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer impl, int index, short value)
	{
		getProxy(impl).putShort(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
	public static ShortBuffer asShortBuffer(Tag tag, ByteBuffer impl)
	{
		ShortBufferProxy proxy = getProxy(impl).asShortBuffer();
		return ShortBufferHooks.newShortBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getInt()I")
	public static int getInt(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).getInt();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer impl, int value)
	{
		getProxy(impl).putInt(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getInt(I)I")
	public static int getInt(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getInt(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer impl, int index, int value)
	{
		getProxy(impl).putInt(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asIntBuffer(Tag tag, ByteBuffer impl)
	{
		IntBufferProxy proxy = getProxy(impl).asIntBuffer();
		return IntBufferHooks.newIntBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getLong()J")
	public static long getLong(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).getLong();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer impl, long value)
	{
		getProxy(impl).putLong(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getLong(I)J")
	public static long getLong(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getLong(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer impl, int index, long value)
	{
		getProxy(impl).putLong(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asLongBuffer(Tag tag, ByteBuffer impl)
	{
		LongBufferProxy proxy = getProxy(impl).asLongBuffer();
		return LongBufferHooks.newLongBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getFloat()F")
	public static float getFloat(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).getFloat();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer impl, float value)
	{
		getProxy(impl).putFloat(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getFloat(I)F")
	public static float getFloat(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getFloat(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer impl, int index, float value)
	{
		getProxy(impl).putFloat(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
	public static FloatBuffer asFloatBuffer(Tag tag, ByteBuffer impl)
	{
		FloatBufferProxy proxy = getProxy(impl).asFloatBuffer();
		return FloatBufferHooks.newFloatBuffer(proxy);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getDouble()D")
	public static double getDouble(Tag tag, ByteBuffer impl)
	{
		return getProxy(impl).getDouble();
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer impl, double value)
	{
		getProxy(impl).putDouble(value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.getDouble(I)D")
	public static double getDouble(Tag tag, ByteBuffer impl, int index)
	{
		return getProxy(impl).getDouble(index);
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer impl, int index, double value)
	{
		getProxy(impl).putDouble(index, value);
		return impl;
	}

	@MethodHookFor(method = "java/nio/HeapByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer asDoubleBuffer(Tag tag, ByteBuffer impl)
	{
		DoubleBufferProxy proxy = getProxy(impl).asDoubleBuffer();
		// The last typed view follows the same pattern: the proxy builds the double view and
		// DoubleBufferHooks supplies its guest object.
		return DoubleBufferHooks.newDoubleBuffer(proxy);
	}
}
