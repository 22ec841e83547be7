/*
 * Gives the guest class java/nio/HeapMappedByteBuffer its behaviour by sending each hooked method
 * to a host-side proxy. The guest object's own fields are not used. Every hook receives a Tag
 * together with the guest receiver, takes the proxy from tag.reference and forwards the call.
 * Plain reads return the proxy's result directly. Mutating calls return the guest receiver itself,
 * so chained calls continue on the same guest object. Calls that create a new buffer view get a
 * new proxy and wrap it in a freshly allocated guest object, which is why newHeapMappedByteBuffer
 * must link tag and proxy before any hook runs on that object.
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

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

/**
 * Each hook takes the Tag and the guest receiver first, then the arguments named in its descriptor
 * in the same order; for example put(IB) becomes put(Tag, ByteBuffer, int, byte).
 */
@Inaccessible
public class HeapMappedByteBufferHooks {
    /**
     * The cast expects the tag's reference to have been set to a HeapMappedByteBufferProxy; any
     * other reference type makes it throw ClassCastException before the forwarded call is reached.
     */
    private static HeapMappedByteBufferProxy getProxy(Tag tag) {
        return (HeapMappedByteBufferProxy) tag.reference;
    }

    /**
     * Handle on the guest class, named by its internal name and registered under
     * BuiltInSelfTest.IO; this class uses it only to allocate instances in
     * newHeapMappedByteBuffer.
     */
    private final static ObjectAccess<MappedByteBuffer> HEAP_MAPPED_BYTE_BUFFER =
            new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapMappedByteBuffer");

    /**
     * Builds the guest-side wrapper for a proxy and links the two in both directions: the new
     * object's tag points at the proxy, which is what getProxy reads, and the proxy's guestBuffer
     * points back at the object. The slice, duplicate and asReadOnlyBuffer hooks all return
     * objects made here.
     */
    static ByteBuffer newHeapMappedByteBuffer(final ByteBufferProxy proxy) {
        // The instance comes from allocateInstance, and its state lives in the proxy; the hooks in
        // this class never read the instance's own fields.
        final ByteBuffer byteBuffer = (ByteBuffer) HEAP_MAPPED_BYTE_BUFFER.allocateInstance();
        final Tag tag = TagAccessor.getTag(byteBuffer);
        // This link must exist before the object is handed out, because every hook on it starts
        // with getProxy(tag); without it the forwarded call would fail.
        tag.reference = proxy;
        proxy.guestBuffer = byteBuffer;
        return byteBuffer;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag tag, ByteBuffer impl) {
        return getProxy(tag).isReadOnly();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static ByteBuffer slice(Tag tag, ByteBuffer impl) {
        // The proxy chooses the type of the new proxy, and whichever ByteBufferProxy it returns is
        // wrapped as a new HeapMappedByteBuffer guest object, so the result is always a new guest
        // object and never impl.
        final ByteBufferProxy proxy = getProxy(tag).slice();
        return newHeapMappedByteBuffer(proxy);
    }

    /**
     * Same wrapping as slice, with the proxy's duplicate supplying the new proxy.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static ByteBuffer duplicate(Tag tag, ByteBuffer impl) {
        final ByteBufferProxy proxy = getProxy(tag).duplicate();
        return newHeapMappedByteBuffer(proxy);
    }

    /**
     * The read-only state is carried by the returned proxy, so isReadOnly on the new guest object
     * asks that proxy, not this one.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static ByteBuffer asReadOnlyBuffer(Tag tag, ByteBuffer impl) {
        final ByteBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
        return newHeapMappedByteBuffer(proxy);
    }

    /**
     * The source may be any tagged byte buffer, heap, direct or mapped, since every byte buffer
     * proxy is a ByteBufferProxy.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag tag, ByteBuffer impl, ByteBuffer buf) {
        getProxy(tag).put(ByteBufferHooks.getProxy(buf));
        return impl;
    }

    /**
     * The descriptor's return type is MappedByteBuffer, so this overload takes and returns the
     * receiver typed as MappedByteBuffer while the other hooks use ByteBuffer; the proxy fills dst
     * starting at offset.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.get([BII)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer get(Tag tag, MappedByteBuffer impl,
            byte[] dst, int offset, int length) {
        getProxy(tag).get(dst, offset, length);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.get()B")
    public static byte get(Tag tag, ByteBuffer impl) {
        return getProxy(tag).get();
    }

    /**
     * Returning impl rather than the proxy keeps chained calls such as put(a).put(b) on the guest
     * object; every mutating hook below follows the same rule.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag tag, ByteBuffer impl, byte value) {
        getProxy(tag).put(value);
        return impl;
    }

    /**
     * Absolute access: index is passed through unchanged, and the hook does no bounds checking of
     * its own.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.get(I)B")
    public static byte get(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).get(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag tag, ByteBuffer impl, int index, byte value) {
        getProxy(tag).put(index, value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(Tag tag, ByteBuffer impl, byte[] src, int offset, int length) {
        getProxy(tag).put(src, offset, length);
        return impl;
    }

    /**
     * Compacts in place through the proxy and returns the same receiver, so no new guest object is
     * created.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static ByteBuffer compact(Tag tag, ByteBuffer impl) {
        getProxy(tag).compact();
        return impl;
    }

    /**
     * Reports the proxy's answer rather than a constant, so the result follows whatever the proxy
     * says.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.isDirect()Z")
    public static boolean isDirect(Tag tag, ByteBuffer impl) {
        return getProxy(tag).isDirect();
    }

    /**
     * The typed accessors from here to the end of the class follow one pattern per type: relative
     * get, relative put, absolute get, absolute put, then an asXBuffer view.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getChar()C")
    public static char getChar(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getChar();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(Tag tag, ByteBuffer impl, char value) {
        getProxy(tag).putChar(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getChar(I)C")
    public static char getChar(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getChar(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(Tag tag, ByteBuffer impl, int index, char value) {
        getProxy(tag).putChar(index, value);
        return impl;
    }

    /**
     * The proxy's asCharBuffer may return either a heap or a direct char proxy, and in both cases
     * the result is wrapped through CharBufferHooks.newHeapCharBuffer.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(Tag tag, ByteBuffer impl) {
        final CharBufferProxy proxy = getProxy(tag).asCharBuffer();
        return CharBufferHooks.newHeapCharBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getShort()S")
    public static short getShort(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getShort();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(Tag tag, ByteBuffer impl, short value) {
        getProxy(tag).putShort(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getShort(I)S")
    public static short getShort(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getShort(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(Tag tag, ByteBuffer impl, int index, short value) {
        getProxy(tag).putShort(index, value);
        return impl;
    }

    /**
     * Unlike the char view, the short view is wrapped by ShortBufferHooks.newShortBuffer; the int,
     * long, float and double views below each use their own newXBuffer factory in the same way.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(Tag tag, ByteBuffer impl) {
        final ShortBufferProxy proxy = getProxy(tag).asShortBuffer();
        return ShortBufferHooks.newShortBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getInt()I")
    public static int getInt(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getInt();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(Tag tag, ByteBuffer impl, int value) {
        getProxy(tag).putInt(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getInt(I)I")
    public static int getInt(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getInt(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(Tag tag, ByteBuffer impl, int index, int value) {
        getProxy(tag).putInt(index, value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(Tag tag, ByteBuffer impl) {
        final IntBufferProxy proxy = getProxy(tag).asIntBuffer();
        return IntBufferHooks.newIntBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getLong()J")
    public static long getLong(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getLong();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(Tag tag, ByteBuffer impl, long value) {
        getProxy(tag).putLong(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getLong(I)J")
    public static long getLong(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getLong(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(Tag tag, ByteBuffer impl, int index, long value) {
        getProxy(tag).putLong(index, value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(Tag tag, ByteBuffer impl) {
        final LongBufferProxy proxy = getProxy(tag).asLongBuffer();
        return LongBufferHooks.newLongBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getFloat()F")
    public static float getFloat(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getFloat();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(Tag tag, ByteBuffer impl, float value) {
        getProxy(tag).putFloat(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getFloat(I)F")
    public static float getFloat(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getFloat(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(Tag tag, ByteBuffer impl, int index, float value) {
        getProxy(tag).putFloat(index, value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(Tag tag, ByteBuffer impl) {
        final FloatBufferProxy proxy = getProxy(tag).asFloatBuffer();
        return FloatBufferHooks.newFloatBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getDouble()D")
    public static double getDouble(Tag tag, ByteBuffer impl) {
        return getProxy(tag).getDouble();
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(Tag tag, ByteBuffer impl, double value) {
        getProxy(tag).putDouble(value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.getDouble(I)D")
        public static double getDouble(Tag tag, ByteBuffer impl, int index) {
        return getProxy(tag).getDouble(index);
    }

    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(Tag tag, ByteBuffer impl, int index, double value) {
        getProxy(tag).putDouble(index, value);
        return impl;
    }

    /**
     * Last view hook; as with the others, the returned guest buffer is a new object built around
     * the new proxy, not impl.
     */
    @MethodHookFor(method = "java/nio/HeapMappedByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(Tag tag, ByteBuffer impl) {
        final DoubleBufferProxy proxy = getProxy(tag).asDoubleBuffer();
        return DoubleBufferHooks.newDoubleBuffer(proxy);
    }
}
