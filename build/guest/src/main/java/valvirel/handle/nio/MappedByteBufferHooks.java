/*
 * Routes guest calls on java.nio.MappedByteBuffer to a MappedByteBufferProxy that holds the
 * buffer's working state, so the guest object mostly serves as a handle. newMappedByteBuffer
 * builds that handle: it allocates a DirectByteBuffer instance through ObjectAccess, copies the
 * proxy's address and capacity into it, and links buffer and proxy in both directions through the
 * buffer's Tag and the proxy's guestBuffer field. Each invoke hook fetches the proxy with getProxy
 * and forwards the call, and hooks for chaining methods hand back the same guest object they
 * received. Hooks that derive a new buffer, such as slice, duplicate and the typed views, wrap the
 * derived proxy in a fresh guest object through the hooks class for that buffer type.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

import sun.nio.ch.FileChannelImpl;

/**
 * Every invoke hook here is static and takes the guest buffer as its first argument in place of
 * the receiver, followed by the arguments named in the hooked method's descriptor.
 */
@Inaccessible
public class MappedByteBufferHooks {

    /**
     * Looks the proxy up through NioBufferHooks and narrows it; if the stored proxy is not a
     * MappedByteBufferProxy, the cast throws ClassCastException, so every hook below relies on the
     * buffer having been created by newMappedByteBuffer or an equivalent path.
     */
    public static MappedByteBufferProxy getProxy(MappedByteBuffer impl) {
        return (MappedByteBufferProxy) NioBufferHooks.getProxy(impl);
    }


    /**
     * Gives access to the DirectByteBuffer class so guest mapped buffers can be created as
     * instances of it; typing it as MappedByteBuffer works because DirectByteBuffer is a subclass
     * of MappedByteBuffer in the JDK.
     */
    private final static ObjectAccess<MappedByteBuffer> DIRECT_BYTE_BUFFER =
            new ObjectAccess<MappedByteBuffer>(BuiltInSelfTest.IO, "java/nio/DirectByteBuffer");


    static MappedByteBuffer newMappedByteBuffer(MappedByteBufferProxy proxy) {
        // The new instance gets its fields only from the setters below, not from any
        // DirectByteBuffer constructor called here.
        MappedByteBuffer mappedByteBuffer = DIRECT_BYTE_BUFFER.allocateInstance();
        // The guest buffer shares the proxy's native memory.
        BufferAccessor.setAddress(mappedByteBuffer, proxy.address);
        // Only address and capacity are written to the guest object; position, limit and mark are
        // read and changed through the proxy by the hooks in this class.
        BufferAccessor.setCapacity(mappedByteBuffer, proxy.capacity);
        // Storing the proxy in the buffer's Tag and the buffer in proxy.guestBuffer links the pair
        // both ways; both links are set before the buffer is returned, so callers never receive a
        // buffer that is missing its proxy.
        Tag tag = TagAccessor.getTag(mappedByteBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = mappedByteBuffer;
        return mappedByteBuffer;
    }


    /**
     * The proxy performs the mapping from the channel, mode, position and size; an IOException it
     * throws propagates before any guest buffer is allocated, so a failed mapping leaves nothing
     * half-built.
     */
    public static MappedByteBuffer makeBuffer(FileChannelImpl file, final int mode, long position, long size) throws IOException {
        MappedByteBufferProxy proxy = MappedByteBufferProxy.makeBuffer(file, mode, position, size);
        return newMappedByteBuffer(proxy);
    }


    /* Implementation of the MappedByteBuffer methods. */


    @MethodHookFor(method = "java/nio/MappedByteBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> ignore) {
    }


    /**
     * Answers from the proxy, so the result reflects the proxy's view of the mapping rather than
     * any field of the guest object.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.isLoaded()Z")
    public static boolean isLoaded(MappedByteBuffer impl) {
        return getProxy(impl).isLoaded();
    }

    /**
     * Returns the same guest object so chained calls keep operating on this buffer and its proxy.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.load()Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer load(MappedByteBuffer impl) {
        getProxy(impl).load();
        return impl;
    }

    /**
     * Forwards to the proxy's force, then returns the receiver for chaining.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.force()Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer force(MappedByteBuffer impl) {
        getProxy(impl).force();
        return impl;
    }

    /**
     * Copies bytes into array starting at offset for length bytes through the proxy; the array,
     * offset and length are passed on unchanged.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.get([BII)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer get(MappedByteBuffer impl, byte[] array, int offset, int length) {
        getProxy(impl).get(array, offset, length);
        return impl;
    }

    /**
     * Whole-array form of the bulk read; the proxy decides how many bytes the array length
     * requires.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.get([B)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer get(MappedByteBuffer impl, byte[] array) {
        getProxy(impl).get(array);
        return impl;
    }

    /**
     * The source buffer is resolved to its own proxy, so both arguments must be buffers that carry
     * a MappedByteBufferProxy, otherwise getProxy throws ClassCastException.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.put(Ljava/nio/MappedByteBuffer;)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer put(MappedByteBuffer impl, MappedByteBuffer buf) {
        getProxy(impl).put(getProxy(buf));
        return impl;
    }

    /**
     * Bulk write from a slice of the array; the arguments reach the proxy unchanged and the
     * receiver is returned.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.put([BII)Ljava/nio/MappedByteBuffer;")
    public static MappedByteBuffer put(MappedByteBuffer impl, byte[] array, int offset, int length) {
        getProxy(impl).put(array, offset, length);
        return impl;
    }


    /**
     * The text comes from the proxy, so it describes the proxy's position, limit and capacity, not
     * the guest object's fields.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.toString()Ljava/lang/String;")
    public static String toString(MappedByteBuffer impl) {
        return getProxy(impl).toString();
    }


    /**
     * Hash comes from the proxy, which keeps it consistent with equals below, since equality is
     * also decided by the proxies.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.hashCode()I")
    public static int hashCode(MappedByteBuffer impl) {
        return getProxy(impl).hashCode();
    }


    @InvokeHookFor(method = "java/nio/MappedByteBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(MappedByteBuffer impl, Object other) {
        // Identity check first skips two proxy lookups when a buffer is compared with itself.
        if (other == impl) {
            return true;
        }
        // A null argument fails instanceof and falls through to false, as does any object that is
        // not a MappedByteBuffer; only two mapped buffers reach the proxy comparison.
        if (other instanceof MappedByteBuffer) {
            return getProxy(impl).equals(getProxy((MappedByteBuffer) other));
        }
        return false;
    }

    /**
     * Both buffers are resolved to proxies and compared there; a null other reaches getProxy as
     * null.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.compareTo(Ljava/nio/MappedByteBuffer;)I")
    public static int compareTo(MappedByteBuffer impl, MappedByteBuffer other) {
        return getProxy(impl).compareTo(getProxy(other));
    }

    /**
     * Bridge form for the JRE versions listed in the annotation, taking Object as the generic
     * Comparable signature does.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.compareTo(Ljava/lang/Object;)I",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static int compareTo(MappedByteBuffer impl, Object other) {
        // Mapped buffers are compared through their proxies exactly as in the typed overload
        // above.
        if (other instanceof MappedByteBuffer) {
            return getProxy(impl).compareTo(getProxy((MappedByteBuffer) other));
        } else {
            // Builds a cast-failure message; for a String argument it reads "java.lang.String
            // cannot be cast to java.nio.MappedByteBuffer". A null other fails instanceof and then
            // throws NullPointerException at getClass instead.
            String message = other.getClass().getName() + " cannot be cast to " + MappedByteBuffer.class.getName();
            throw new ClassCastException(message);
        }
    }

    /**
     * The slice proxy is wrapped by ByteBufferHooks as a new direct ByteBuffer, so the caller gets
     * a distinct guest object from impl.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static ByteBuffer slice(MappedByteBuffer impl) {
        ByteBufferProxy proxy = getProxy(impl).slice();
        return ByteBufferHooks.newDirectByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static ByteBuffer duplicate(MappedByteBuffer impl) {
        // The cast requires the proxy's duplicate to return a MappedByteBufferProxy; any other
        // proxy type throws ClassCastException here.
        MappedByteBufferProxy proxy = (MappedByteBufferProxy) getProxy(impl).duplicate();
        return ByteBufferHooks.newDirectByteBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static ByteBuffer asReadOnlyBuffer(MappedByteBuffer impl) {
        // Same cast requirement as duplicate; the read-only proxy is wrapped as a new direct
        // ByteBuffer guest object.
        MappedByteBufferProxy proxy = (MappedByteBufferProxy) getProxy(impl).asReadOnlyBuffer();
        return ByteBufferHooks.newDirectByteBuffer(proxy);
    }

    /**
     * Relative read, so the descriptor has no index; the position handling belongs to the proxy.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.get()B")
    public static byte get(MappedByteBuffer impl) {
        return getProxy(impl).get();
    }

    /**
     * The descriptor returns ByteBuffer, and impl qualifies since MappedByteBuffer extends
     * ByteBuffer.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(MappedByteBuffer impl, byte value) {
        getProxy(impl).put(value);
        return impl;
    }

    /**
     * Indexed read; the index is passed through unchanged and the proxy handles it.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.get(I)B")
    public static byte get(MappedByteBuffer impl, int index) {
        return getProxy(impl).get(index);
    }

    /**
     * Indexed write returning the receiver, matching the chained ByteBuffer result in the
     * descriptor.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(MappedByteBuffer impl, int index, byte value) {
        getProxy(impl).put(index, value);
        return impl;
    }

    /**
     * Compaction changes the proxy's state in place, so returning impl still gives the caller the
     * buffer that was compacted.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static ByteBuffer compact(MappedByteBuffer impl) {
        getProxy(impl).compact();
        return impl;
    }

    /**
     * The multi-byte getters and putters below all follow one pattern: relative forms pass only
     * the value, indexed forms add the index, and byte order and width handling are left to the
     * proxy.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getChar()C")
    public static char getChar(MappedByteBuffer impl) {
        return getProxy(impl).getChar();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(MappedByteBuffer impl, char value) {
        getProxy(impl).putChar(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getChar(I)C")
    public static char getChar(MappedByteBuffer impl, int index) {
        return getProxy(impl).getChar(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(MappedByteBuffer impl, int index, char value) {
        getProxy(impl).putChar(index, value);
        return impl;
    }

    /**
     * The char view proxy is wrapped by CharBufferHooks.newHeapCharBuffer, so the class of the
     * guest view is chosen there rather than here.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(MappedByteBuffer impl) {
        CharBufferProxy proxy = getProxy(impl).asCharBuffer();
        return CharBufferHooks.newHeapCharBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getShort()S")
    public static short getShort(MappedByteBuffer impl) {
        return getProxy(impl).getShort();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(MappedByteBuffer impl, short value) {
        getProxy(impl).putShort(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getShort(I)S")
    public static short getShort(MappedByteBuffer impl, int index) {
        return getProxy(impl).getShort(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(MappedByteBuffer impl, int index, short value) {
        getProxy(impl).putShort(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(MappedByteBuffer impl) {
        // The short view shares nothing with impl at this level; the link to the source bytes
        // exists only through the proxy that asShortBuffer returns.
        ShortBufferProxy proxy = getProxy(impl).asShortBuffer();
        return ShortBufferHooks.newShortBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getInt()I")
    public static int getInt(MappedByteBuffer impl) {
        return getProxy(impl).getInt();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(MappedByteBuffer impl, int value) {
        getProxy(impl).putInt(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getInt(I)I")
    public static int getInt(MappedByteBuffer impl, int index) {
        return getProxy(impl).getInt(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(MappedByteBuffer impl, int index, int value) {
        getProxy(impl).putInt(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(MappedByteBuffer impl) {
        // The int view proxy becomes a new guest IntBuffer through IntBufferHooks.
        IntBufferProxy proxy = getProxy(impl).asIntBuffer();
        return IntBufferHooks.newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getLong()J")
    public static long getLong(MappedByteBuffer impl) {
        return getProxy(impl).getLong();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(MappedByteBuffer impl, long value) {
        getProxy(impl).putLong(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getLong(I)J")
    public static long getLong(MappedByteBuffer impl, int index) {
        return getProxy(impl).getLong(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(MappedByteBuffer impl, int index, long value) {
        getProxy(impl).putLong(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(MappedByteBuffer impl) {
        // The long view proxy becomes a new guest LongBuffer through LongBufferHooks.
        LongBufferProxy proxy = getProxy(impl).asLongBuffer();
        return LongBufferHooks.newLongBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getFloat()F")
    public static float getFloat(MappedByteBuffer impl) {
        return getProxy(impl).getFloat();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(MappedByteBuffer impl, float value) {
        getProxy(impl).putFloat(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getFloat(I)F")
    public static float getFloat(MappedByteBuffer impl, int index) {
        return getProxy(impl).getFloat(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(MappedByteBuffer impl, int index, float value) {
        getProxy(impl).putFloat(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(MappedByteBuffer impl) {
        // The float view proxy becomes a new guest FloatBuffer through FloatBufferHooks.
        FloatBufferProxy proxy = getProxy(impl).asFloatBuffer();
        return FloatBufferHooks.newFloatBuffer(proxy);
    }


    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getDouble()D")
    public static double getDouble(MappedByteBuffer impl) {
        return getProxy(impl).getDouble();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(MappedByteBuffer impl, double value) {
        getProxy(impl).putDouble(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.getDouble(I)D")
    public static double getDouble(MappedByteBuffer impl, int index) {
        return getProxy(impl).getDouble(index);
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(MappedByteBuffer impl, int index, double value) {
        getProxy(impl).putDouble(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(MappedByteBuffer impl) {
        // The double view proxy becomes a new guest DoubleBuffer through DoubleBufferHooks.
        DoubleBufferProxy proxy = getProxy(impl).asDoubleBuffer();
        return DoubleBufferHooks.newDoubleBuffer(proxy);
    }


    /**
     * Read from the proxy rather than the capacity field written in newMappedByteBuffer, so the
     * proxy is the source of truth.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.capacity()I")
    public static int capacity(MappedByteBuffer impl) {
        return getProxy(impl).capacity();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.position()I")
    public static int position(MappedByteBuffer impl) {
        return getProxy(impl).position();
    }

    /**
     * The descriptor returns Buffer; returning MappedByteBuffer satisfies it because
     * MappedByteBuffer is a Buffer subtype.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.position(I)Ljava/nio/Buffer;")
    public static MappedByteBuffer position(MappedByteBuffer impl, int pos) {
        getProxy(impl).position(pos);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.limit()I")
    public static int limit(MappedByteBuffer impl) {
        return getProxy(impl).limit();
    }

    /**
     * The new limit goes to the proxy unchanged, and the receiver is returned for chaining.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.limit(I)Ljava/nio/Buffer;")
    public static MappedByteBuffer limit(MappedByteBuffer impl, int val) {
        getProxy(impl).limit(val);
        return impl;
    }

    /**
     * Mark and reset operate on the proxy's state, so a mark set through this hook is only visible
     * to reset through the same proxy.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.mark()Ljava/nio/Buffer;")
    public static MappedByteBuffer mark(MappedByteBuffer impl) {
        getProxy(impl).mark();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.reset()Ljava/nio/Buffer;")
    public static MappedByteBuffer reset(MappedByteBuffer impl) {
        getProxy(impl).reset();
        return impl;
    }

    /**
     * clear, flip and rewind all change proxy state and return the unchanged guest object.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.clear()Ljava/nio/Buffer;")
    public static MappedByteBuffer clear(MappedByteBuffer impl) {
        getProxy(impl).clear();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.flip()Ljava/nio/Buffer;")
    public static MappedByteBuffer flip(MappedByteBuffer impl) {
        getProxy(impl).flip();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.rewind()Ljava/nio/Buffer;")
    public static MappedByteBuffer rewind(MappedByteBuffer impl) {
        getProxy(impl).rewind();
        return impl;
    }

    /**
     * Computed by the proxy from its own position and limit, not from fields of the guest object.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.remaining()I")
    public static int remaining(MappedByteBuffer impl) {
        return getProxy(impl).remaining();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.hasRemaining()Z")
    public static boolean hasRemaining(MappedByteBuffer impl) {
        return getProxy(impl).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(MappedByteBuffer impl) {
        return getProxy(impl).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.hasArray()Z")
    public static boolean hasArray(MappedByteBuffer impl) {
        return getProxy(impl).hasArray();
    }

    /**
     * The descriptor returns Object, so the proxy's array result is passed back as Object.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(MappedByteBuffer impl) {
        return getProxy(impl).array();
    }

    @InvokeHookFor(method = "java/nio/MappedByteBuffer.arrayOffset()I")
    public static int arrayOffset(MappedByteBuffer impl) {
        return getProxy(impl).arrayOffset();
    }

    /**
     * Answered by the proxy, even though the guest object is always allocated as a
     * DirectByteBuffer.
     */
    @InvokeHookFor(method = "java/nio/MappedByteBuffer.isDirect()Z")
    public static boolean isDirect(MappedByteBuffer impl) {
        return getProxy(impl).isDirect();
    }

}
