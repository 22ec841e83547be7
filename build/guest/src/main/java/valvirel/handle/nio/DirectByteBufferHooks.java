/*
 * Static hooks that replace java.nio.DirectByteBuffer methods, each bound by @MethodHookFor to a
 * JVM method descriptor; for example, getLong(I)J takes an int index and returns a long. Each hook
 * finds the buffer's DirectByteBufferProxy through a Tag and forwards the call, so all state lives
 * in the proxy and the hooks keep none. Setters and compact return the original guest instance so
 * chained calls stay on the same object. Methods that produce a new buffer wrap the resulting
 * proxy in a guest buffer through the matching hooks class. Two hooks are limited to certain JRE
 * families through the jre attribute.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

import sun.misc.Cleaner;

@Inaccessible
public class DirectByteBufferHooks { 
	

	/**
	 * Reads the proxy straight from the tag's reference; a reference of another type throws
	 * ClassCastException, and a null tag throws NullPointerException.
	 */
	private static DirectByteBufferProxy getProxy(Tag tag) {
		return (DirectByteBufferProxy) tag.reference;
	}
	
	/**
	 * Looks the tag up from the instance through TagAccessor. The four MappedByteBuffer-typed
	 * hooks below use this form and ignore their tag argument.
	 */
	private static DirectByteBufferProxy getProxy(MappedByteBuffer instance) {
		Tag tag = TagAccessor.getTag(instance);
		return getProxy(tag);
	}

	/**
	 * Descriptor ()J returns the native address as a long; if the proxy has no attached backend,
	 * getGuestAddress logs an error and this returns 0.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.address()J")
	public static long address(Tag tag, MappedByteBuffer instance) {
		return getProxy(instance).address();
	}

	/**
	 * Registered only for JRE families 4 through 7, while attachment covers 7 and 8. Both return
	 * the same viewedBuffer value, so on a 7 runtime either name yields the same object.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.viewedBuffer()Ljava/lang/Object;",
			jre={JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
	public static Object viewedBuffer(Tag tag, MappedByteBuffer instance) {
		return getProxy(instance).viewedBuffer();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.attachment()Ljava/lang/Object;",
			jre={JREInfo.ANY_7, JREInfo.ANY_8})
	public static Object attachment(Tag tag, MappedByteBuffer instance) {
		return getProxy(instance).viewedBuffer();
	}

	/**
	 * Returns the Cleaner the proxy chose at construction: its own Cleaner that runs a
	 * Deallocator, or the shared no-op Cleaner when a deallocator was supplied.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.cleaner()Lsun/misc/Cleaner;")
	public static Cleaner cleaner(Tag tag, MappedByteBuffer instance) {
		return getProxy(instance).cleaner();
	}

	/**
	 * From here on, the hooks take a ByteBuffer and resolve the proxy from the passed tag rather
	 * than from the instance.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.isReadOnly()Z")
	public static boolean isReadOnly(Tag tag, ByteBuffer instance) {
		return getProxy(tag).isReadOnly();
	}

	/**
	 * The view proxy becomes a guest ByteBuffer through HeapByteBufferHooks.newHeapByteBuffer, the
	 * same factory that duplicate and asReadOnlyBuffer use, so each call returns a new guest
	 * object.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.slice()Ljava/nio/ByteBuffer;")
	public static ByteBuffer slice(Tag tag, ByteBuffer instance) {
		ByteBufferProxy buffer = getProxy(tag).slice();
		return HeapByteBufferHooks.newHeapByteBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
	public static ByteBuffer duplicate(Tag tag, ByteBuffer instance) {
		ByteBufferProxy buffer = getProxy(tag).duplicate();
		return HeapByteBufferHooks.newHeapByteBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
	public static ByteBuffer asReadOnlyBuffer(Tag tag, ByteBuffer instance) {
		ByteBufferProxy buffer = getProxy(tag).asReadOnlyBuffer();
		return HeapByteBufferHooks.newHeapByteBuffer(buffer);
	}
	
	/**
	 * Relative and absolute single-byte access; any position bookkeeping is left to the proxy.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.get()B")
	public static byte get(Tag tag, ByteBuffer instance) {
		return getProxy(tag).get();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.put(B)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer instance, byte b) {
		// The proxy's return value is dropped and the guest instance is returned, so
		// buf.put(a).put(b) calls this hook twice on the same guest object.
		getProxy(tag).put(b);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.get(I)B")
	public static byte get(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).get(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer instance, int index, byte b) {
		getProxy(tag).put(index, b);
		return instance;
	}

	/**
	 * The offset and length reach the proxy without being checked here.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
	public static ByteBuffer put(Tag tag, ByteBuffer instance, byte[] src, int srcOffset, int length) {
		getProxy(tag).put(src, srcOffset, length);
		return instance;
	}

	/**
	 * compact changes the proxy in place and returns the same guest instance, unlike slice and
	 * duplicate, which create new guest buffers.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.compact()Ljava/nio/ByteBuffer;")
	public static ByteBuffer compact(Tag tag, ByteBuffer instance) {
		getProxy(tag).compact();
		return instance;
	}

	/**
	 * The answer comes from the proxy rather than being fixed to true.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.isDirect()Z")
	public static boolean isDirect(Tag tag, ByteBuffer instance) {
		return getProxy(tag).isDirect();
	}

	/**
	 * The typed accessors from here on follow one pattern for char, short, int, long, float and
	 * double. Relative forms take no index, absolute forms take an index, and the proxy decides
	 * the byte layout of the value.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.getChar()C")
	public static char getChar(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getChar();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer instance, char value) {
		getProxy(tag).putChar(value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getChar(I)C")
	public static char getChar(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getChar(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putChar(Tag tag, ByteBuffer instance, int index, char value) {
		getProxy(tag).putChar(index, value);
		return instance;
	}

	/**
	 * Each typed view proxy is turned into a guest buffer by its own element type's hooks class.
	 * The char view goes through CharBufferHooks.newHeapCharBuffer, and the others use
	 * newShortBuffer, newIntBuffer, newLongBuffer, newFloatBuffer and newDoubleBuffer.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
	public static CharBuffer asCharBuffer(Tag tag, ByteBuffer instance) {
		CharBufferProxy buffer = getProxy(tag).asCharBuffer();
		return CharBufferHooks.newHeapCharBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getShort()S")
	public static short getShort(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getShort();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer instance, short value) {
		getProxy(tag).putShort(value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getShort(I)S")
	public static short getShort(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getShort(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putShort(Tag tag, ByteBuffer instance, int index, short value) {
		getProxy(tag).putShort(index, value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
	public static ShortBuffer asShortBuffer(Tag tag, ByteBuffer instance) {
		ShortBufferProxy buffer = getProxy(tag).asShortBuffer();
		return ShortBufferHooks.newShortBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getInt()I")
	public static int getInt(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getInt();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer instance, int value) {
		getProxy(tag).putInt(value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getInt(I)I")
	public static int getInt(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getInt(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putInt(Tag tag, ByteBuffer instance, int index, int value) {
		getProxy(tag).putInt(index, value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
	public static IntBuffer asIntBuffer(Tag tag, ByteBuffer instance) {
		IntBufferProxy buffer = getProxy(tag).asIntBuffer();
		return IntBufferHooks.newIntBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getLong()J")
	public static long getLong(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getLong();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer instance, long value) {
		getProxy(tag).putLong(value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getLong(I)J")
	public static long getLong(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getLong(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putLong(Tag tag, ByteBuffer instance, int index, long value) {
		getProxy(tag).putLong(index, value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
	public static LongBuffer asLongBuffer(Tag tag, ByteBuffer instance) {
		LongBufferProxy buffer = getProxy(tag).asLongBuffer();
		return LongBufferHooks.newLongBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getFloat()F")
	public static float getFloat(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getFloat();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer instance, float value) {		
		getProxy(tag).putFloat(value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getFloat(I)F")
	public static float getFloat(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getFloat(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putFloat(Tag tag, ByteBuffer instance, int index, float value) {
		getProxy(tag).putFloat(index, value);
		return instance;		
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
	public static FloatBuffer asFloatBuffer(Tag tag, ByteBuffer instance) {
		FloatBufferProxy buffer = getProxy(tag).asFloatBuffer();
		return FloatBufferHooks.newFloatBuffer(buffer);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.getDouble()D")
	public static double getDouble(Tag tag, ByteBuffer instance) {
		return getProxy(tag).getDouble();
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer instance, double value) {
		getProxy(tag).putDouble(value);
		return instance;
	}

	/**
	 * Getters pass the element value straight back from the proxy, while the matching setters
	 * discard what the proxy returns.
	 */
	@MethodHookFor(method = "java/nio/DirectByteBuffer.getDouble(I)D")
	public static double getDouble(Tag tag, ByteBuffer instance, int index) {
		return getProxy(tag).getDouble(index);
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
	public static ByteBuffer putDouble(Tag tag, ByteBuffer instance, int index, double value) {
		getProxy(tag).putDouble(index, value);
		return instance;
	}

	@MethodHookFor(method = "java/nio/DirectByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
	public static DoubleBuffer asDoubleBuffer(Tag tag, ByteBuffer instance) {
		DoubleBufferProxy buffer = getProxy(tag).asDoubleBuffer();
		return DoubleBufferHooks.newDoubleBuffer(buffer);
	}
}
