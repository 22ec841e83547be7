/*
 * Routes calls on guest java.nio.ByteBuffer objects to static hooks here, and each hook looks up
 * the ByteBufferProxy linked to the buffer and lets that proxy do the work. Guest buffers are made
 * from the JDK's HeapByteBuffer or DirectByteBuffer classes through ObjectAccess.allocateInstance,
 * given the proxy's address and capacity, and linked both ways: the instance's Tag.reference
 * points to the proxy, and the proxy's guestBuffer points back to the instance. The allocate,
 * wrap, slice, duplicate and asReadOnlyBuffer hooks choose the concrete class from
 * proxy.isDirect(). Hooks for methods that return a buffer return the same impl so chained calls
 * keep acting on one object. Views of other element types are built by the matching hooks class.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
@SuppressWarnings("unusable-by-js")
public class ByteBufferHooks
{
    /**
     * Tests the runtime class with isAssignableFrom, so it is true for DirectByteBuffer and any
     * subclass of it, and false for HeapByteBuffer instances. A null impl throws
     * NullPointerException at getClass().
     */
    public static boolean isDirectByteBufferType(Buffer impl)
    {
        return DIRECT_BYTE_BUFFER.getType().isAssignableFrom(impl.getClass());
    }

    /**
     * Narrows the proxy that NioBufferHooks finds for the buffer. If that lookup yields a proxy of
     * some other element type, the cast throws ClassCastException. Every hook below depends on
     * this lookup.
     */
    public static ByteBufferProxy getProxy(ByteBuffer impl)
    {
        return (ByteBufferProxy) NioBufferHooks.getProxy(impl);
    }


    /**
     * Handles on JDK classes named by their internal slash-separated names. BuiltInSelfTest.IO is
     * passed to ObjectAccess as given. Both fields are set once in the static block below, before
     * any factory method can use them.
     */
    private static final ObjectAccess<ByteBuffer> HEAP_BYTE_BUFFER;
    private static final ObjectAccess<ByteBuffer> DIRECT_BYTE_BUFFER;

    static
    {
        HEAP_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapByteBuffer");
        DIRECT_BYTE_BUFFER = new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/DirectByteBuffer");
    }

    /**
     * Builds a guest HeapByteBuffer for an existing proxy. Only the address and capacity are
     * copied onto the instance. The position, limit and other state are never stored here, because
     * the Buffer hooks further down read them from the proxy.
     */
    static ByteBuffer newHeapByteBuffer(ByteBufferProxy proxy)
    {
        final ByteBuffer impl = HEAP_BYTE_BUFFER.allocateInstance();

        BufferAccessor.setAddress(impl, proxy.address);
        BufferAccessor.setCapacity(impl, proxy.capacity);

        // The link must go both ways: the tag's reference lets the buffer reach its proxy, and
        // guestBuffer lets the proxy reach this instance. Leaving out either assignment leaves
        // that side unable to find the other.
        final Tag tag = TagAccessor.getTag(impl);
        tag.reference = proxy;
        proxy.guestBuffer = impl;

        return impl;
    }

    /**
     * Does the same steps as newHeapByteBuffer but on the DirectByteBuffer class, so
     * isDirectByteBufferType reports true for the result.
     */
    static ByteBuffer newDirectByteBuffer(ByteBufferProxy proxy)
    {
        final ByteBuffer impl = DIRECT_BYTE_BUFFER.allocateInstance();

        BufferAccessor.setAddress(impl, proxy.address);
        BufferAccessor.setCapacity(impl, proxy.capacity);

        final Tag tag = TagAccessor.getTag(impl);
        tag.reference = proxy;
        proxy.guestBuffer = impl;

        return impl;
    }

    /**
     * Wraps a host backend through ByteBufferProxy.newHandle and always makes a HeapByteBuffer,
     * whatever the proxy's isDirect() says.
     */
    public static ByteBuffer newHandle(ByteBufferBackend backend)
    {
        return newHeapByteBuffer(ByteBufferProxy.newHandle(backend));
    }


    // java.nio.ByteBuffer

    @MethodHookFor(method = "java/nio/ByteBuffer.<clinit>()V")
    @SuppressWarnings("unused")
    public static void clinit(Tag tag, Class<?> ignore)
    {
        // intentionally empty: replaces ByteBuffer's static initializer
    }

    /**
     * The guest class comes from proxy.isDirect(), not from which factory was called. If the proxy
     * returned here reports false, the caller gets a HeapByteBuffer even though it asked for
     * allocateDirect.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.allocateDirect(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer allocateDirect(int capacity)
    {
        final ByteBufferProxy proxy = ByteBufferProxy.allocateDirect(capacity);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Same class choice as allocateDirect. Any check on the capacity is left to
     * ByteBufferProxy.allocate.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.allocate(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer allocate(int capacity)
    {
        final ByteBufferProxy proxy = ByteBufferProxy.allocate(capacity);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Checks on offset and length against the array are left to ByteBufferProxy.wrap. This hook
     * only picks the guest class for the proxy it gets back.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.wrap([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer wrap(byte[] array, int offset, int length)
    {
        final ByteBufferProxy proxy = ByteBufferProxy.wrap(array, offset, length);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Whole-array form; it passes the array straight to ByteBufferProxy.wrap instead of calling
     * the three-argument hook.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.wrap([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer wrap(byte[] array)
    {
        final ByteBufferProxy proxy = ByteBufferProxy.wrap(array);
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Hooks that stand in for a ByteBuffer-returning method apply the change to the proxy and
     * return impl itself. This keeps chains such as buf.get(dst).flip() acting on the same guest
     * object.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.get([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer get(ByteBuffer impl, byte[] dst, int offset, int length)
    {
        getProxy(impl).get(dst, offset, length);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.get([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer get(ByteBuffer impl, byte[] dst)
    {
        getProxy(impl).get(dst);
        return impl;
    }

    /**
     * Both buffers are resolved to proxies, so buf must also be a guest buffer with a linked
     * ByteBufferProxy. The copy itself is done proxy to proxy.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.put(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer impl, ByteBuffer buf)
    {
        getProxy(impl).put(getProxy(buf));
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put([BII)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer impl, byte[] src, int offset, int length)
    {
        getProxy(impl).put(src, offset, length);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put([B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer impl, byte[] src)
    {
        getProxy(impl).put(src);
        return impl;
    }

    /**
     * Returns whatever array the proxy hands back; this hook adds no check of its own.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.array()[B")
    public static byte[] array(ByteBuffer impl)
    {
        return getProxy(impl).array();
    }

    /**
     * Text and hash both come from the proxy, so they reflect the proxy's state and not any field
     * on the guest instance.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.toString()Ljava/lang/String;")
    public static String toString(ByteBuffer impl)
    {
        return getProxy(impl).toString();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hashCode()I")
    public static int hashCode(ByteBuffer impl)
    {
        return getProxy(impl).hashCode();
    }

    /**
     * Identity is tested first, so equals(buf, buf) returns true without a proxy lookup. A null or
     * non-ByteBuffer argument fails instanceof and gives false. Any other ByteBuffer is compared
     * proxy to proxy.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(ByteBuffer impl, Object other)
    {
        if(other == impl)
        {
            return true;
        }
        if(other instanceof ByteBuffer)
        {
            return getProxy(impl).equals(getProxy((ByteBuffer) other));
        }
        else
        {
            return false;
        }
    }

    /**
     * other must also have a linked proxy; the ordering comes entirely from
     * ByteBufferProxy.compareTo.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.compareTo(Ljava/nio/ByteBuffer;)I")
    public static int compareTo(ByteBuffer impl, ByteBuffer other)
    {
        return getProxy(impl).compareTo(getProxy(other));
    }

    /**
     * Reads the byte order kept by the proxy, the same one the order(ByteOrder) hook below sets.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(ByteBuffer impl)
    {
        return getProxy(impl).order();
    }

    /**
     * Only the proxy's order changes. The multi-byte get and put hooks below go through the same
     * proxy, so they read and write in the order set here.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.order(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;")
    public static ByteBuffer order(ByteBuffer impl, ByteOrder order)
    {
        getProxy(impl).order(order);
        return impl;
    }

    /**
     * Stands in for the Object-typed compareTo only on the JRE families listed in the annotation.
     * A ByteBuffer argument gets the same proxy comparison as the typed overload.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.compareTo(Ljava/lang/Object;)I",
                   jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7 })
    public static int compareTo(ByteBuffer impl, Object other)
    {
        if(other instanceof ByteBuffer)
        {
            return getProxy(impl).compareTo(getProxy((ByteBuffer) other));
        }
        else
        {
            // Non-buffer arguments throw ClassCastException with a message naming their class, for
            // example "java.lang.String cannot be cast to java.nio.ByteBuffer". A null argument
            // throws NullPointerException at other.getClass() before the message is built.
            final String message =
                    other.getClass().getName() + " cannot be cast to " + ByteBuffer.class.getName();
            throw new ClassCastException(message);
        }
    }

    /**
     * The proxy's slice() yields a new proxy, and a new guest object is built around it. impl
     * itself is not touched by this hook.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.slice()Ljava/nio/ByteBuffer;")
    public static ByteBuffer slice(ByteBuffer impl)
    {
        final ByteBufferProxy proxy = getProxy(impl).slice();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Same pattern as slice: a new proxy from duplicate(), wrapped in a new guest buffer whose
     * class follows that proxy's isDirect().
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.duplicate()Ljava/nio/ByteBuffer;")
    public static ByteBuffer duplicate(ByteBuffer impl)
    {
        final ByteBufferProxy proxy = getProxy(impl).duplicate();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Read-only status lives in the new proxy. The guest class is picked only from isDirect(), so
     * the same two classes serve both writable and read-only buffers.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.asReadOnlyBuffer()Ljava/nio/ByteBuffer;")
    public static ByteBuffer asReadOnlyBuffer(ByteBuffer impl)
    {
        final ByteBufferProxy proxy = getProxy(impl).asReadOnlyBuffer();
        return proxy.isDirect() ? newDirectByteBuffer(proxy) : newHeapByteBuffer(proxy);
    }

    /**
     * Relative single-byte read; any position advance and bounds checks happen in the proxy.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.get()B")
    public static byte get(ByteBuffer impl)
    {
        return getProxy(impl).get();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put(B)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer impl, byte value)
    {
        getProxy(impl).put(value);
        return impl;
    }

    /**
     * Absolute read at index. Whether the position changes is up to the proxy's get(int).
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.get(I)B")
    public static byte get(ByteBuffer impl, int index)
    {
        return getProxy(impl).get(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.put(IB)Ljava/nio/ByteBuffer;")
    public static ByteBuffer put(ByteBuffer impl, int index, byte value)
    {
        getProxy(impl).put(index, value);
        return impl;
    }

    /**
     * Compaction is done on the proxy's data and state, and the same impl comes back.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.compact()Ljava/nio/ByteBuffer;")
    public static ByteBuffer compact(ByteBuffer impl)
    {
        getProxy(impl).compact();
        return impl;
    }

    /**
     * The char, short, int, long, float and double accessors below all decode through the proxy,
     * in the byte order the proxy holds.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.getChar()C")
    public static char getChar(ByteBuffer impl)
    {
        return getProxy(impl).getChar();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putChar(C)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(ByteBuffer impl, char value)
    {
        getProxy(impl).putChar(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getChar(I)C")
    public static char getChar(ByteBuffer impl, int index)
    {
        return getProxy(impl).getChar(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putChar(IC)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putChar(ByteBuffer impl, int index, char value)
    {
        getProxy(impl).putChar(index, value);
        return impl;
    }

    /**
     * The char view always goes through CharBufferHooks.newHeapCharBuffer, whether or not this
     * buffer is direct. The other views below use the plain factory of their own hooks class.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.asCharBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asCharBuffer(ByteBuffer impl)
    {
        final CharBufferProxy proxy = getProxy(impl).asCharBuffer();
        return CharBufferHooks.newHeapCharBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getShort()S")
    public static short getShort(ByteBuffer impl)
    {
        return getProxy(impl).getShort();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putShort(S)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(ByteBuffer impl, short value)
    {
        getProxy(impl).putShort(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getShort(I)S")
    public static short getShort(ByteBuffer impl, int index)
    {
        return getProxy(impl).getShort(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putShort(IS)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putShort(ByteBuffer impl, int index, short value)
    {
        getProxy(impl).putShort(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asShortBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asShortBuffer(ByteBuffer impl)
    {
        // The short view comes from the proxy and is wrapped by ShortBufferHooks.newShortBuffer.
        final ShortBufferProxy proxy = getProxy(impl).asShortBuffer();
        return ShortBufferHooks.newShortBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getInt()I")
    public static int getInt(ByteBuffer impl)
    {
        return getProxy(impl).getInt();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putInt(I)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(ByteBuffer impl, int value)
    {
        getProxy(impl).putInt(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getInt(I)I")
    public static int getInt(ByteBuffer impl, int index)
    {
        return getProxy(impl).getInt(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putInt(II)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putInt(ByteBuffer impl, int index, int value)
    {
        getProxy(impl).putInt(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asIntBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asIntBuffer(ByteBuffer impl)
    {
        // The int view comes from the proxy and is wrapped by IntBufferHooks.newIntBuffer.
        final IntBufferProxy proxy = getProxy(impl).asIntBuffer();
        return IntBufferHooks.newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getLong()J")
    public static long getLong(ByteBuffer impl)
    {
        return getProxy(impl).getLong();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putLong(J)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(ByteBuffer impl, long value)
    {
        getProxy(impl).putLong(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getLong(I)J")
    public static long getLong(ByteBuffer impl, int index)
    {
        return getProxy(impl).getLong(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putLong(IJ)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putLong(ByteBuffer impl, int index, long value)
    {
        getProxy(impl).putLong(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asLongBuffer()Ljava/nio/LongBuffer;")
    public static LongBuffer asLongBuffer(ByteBuffer impl)
    {
        // The long view comes from the proxy and is wrapped by LongBufferHooks.newLongBuffer.
        final LongBufferProxy proxy = getProxy(impl).asLongBuffer();
        return LongBufferHooks.newLongBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getFloat()F")
    public static float getFloat(ByteBuffer impl)
    {
        return getProxy(impl).getFloat();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putFloat(F)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(ByteBuffer impl, float value)
    {
        getProxy(impl).putFloat(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getFloat(I)F")
    public static float getFloat(ByteBuffer impl, int index)
    {
        return getProxy(impl).getFloat(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putFloat(IF)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putFloat(ByteBuffer impl, int index, float value)
    {
        getProxy(impl).putFloat(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asFloatBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asFloatBuffer(ByteBuffer impl)
    {
        // The float view comes from the proxy and is wrapped by FloatBufferHooks.newFloatBuffer.
        final FloatBufferProxy proxy = getProxy(impl).asFloatBuffer();
        return FloatBufferHooks.newFloatBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getDouble()D")
    public static double getDouble(ByteBuffer impl)
    {
        return getProxy(impl).getDouble();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putDouble(D)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(ByteBuffer impl, double value)
    {
        getProxy(impl).putDouble(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.getDouble(I)D")
    public static double getDouble(ByteBuffer impl, int index)
    {
        return getProxy(impl).getDouble(index);
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.putDouble(ID)Ljava/nio/ByteBuffer;")
    public static ByteBuffer putDouble(ByteBuffer impl, int index, double value)
    {
        getProxy(impl).putDouble(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.asDoubleBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asDoubleBuffer(ByteBuffer impl)
    {
        // The double view comes from the proxy and is wrapped by
        // DoubleBufferHooks.newDoubleBuffer.
        final DoubleBufferProxy proxy = getProxy(impl).asDoubleBuffer();
        return DoubleBufferHooks.newDoubleBuffer(proxy);
    }


    // java.nio.Buffer

    @InvokeHookFor(method = "java/nio/ByteBuffer.capacity()I")
    public static int capacity(ByteBuffer impl)
    {
        // Read from the proxy, not from the capacity field that newHeapByteBuffer and
        // newDirectByteBuffer set on the instance.
        return getProxy(impl).capacity();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.position()I")
    public static int position(ByteBuffer impl)
    {
        return getProxy(impl).position();
    }

    /**
     * The hooked descriptor returns Buffer; returning impl as a ByteBuffer fits that type. The
     * check that pos lies within the limit is left to the proxy.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.position(I)Ljava/nio/Buffer;")
    public static ByteBuffer position(ByteBuffer impl, int pos)
    {
        getProxy(impl).position(pos);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.limit()I")
    public static int limit(ByteBuffer impl)
    {
        return getProxy(impl).limit();
    }

    /**
     * Changing the limit goes through the proxy alone. Any needed adjustment of position or mark
     * is the proxy's job.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.limit(I)Ljava/nio/Buffer;")
    public static ByteBuffer limit(ByteBuffer impl, int val)
    {
        getProxy(impl).limit(val);
        return impl;
    }

    /**
     * mark and reset share the proxy's mark. reset without an earlier mark behaves however the
     * proxy decides.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.mark()Ljava/nio/Buffer;")
    public static ByteBuffer mark(ByteBuffer impl)
    {
        getProxy(impl).mark();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.reset()Ljava/nio/Buffer;")
    public static ByteBuffer reset(ByteBuffer impl)
    {
        getProxy(impl).reset();
        return impl;
    }

    /**
     * clear, flip and rewind change only the proxy's position, limit and mark, never the buffer's
     * contents.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.clear()Ljava/nio/Buffer;")
    public static ByteBuffer clear(ByteBuffer impl)
    {
        getProxy(impl).clear();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.flip()Ljava/nio/Buffer;")
    public static ByteBuffer flip(ByteBuffer impl)
    {
        getProxy(impl).flip();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.rewind()Ljava/nio/Buffer;")
    public static ByteBuffer rewind(ByteBuffer impl)
    {
        getProxy(impl).rewind();
        return impl;
    }

    /**
     * Both remaining() and hasRemaining() are worked out by the proxy from its own position and
     * limit.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.remaining()I")
    public static int remaining(ByteBuffer impl)
    {
        return getProxy(impl).remaining();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hasRemaining()Z")
    public static boolean hasRemaining(ByteBuffer impl)
    {
        return getProxy(impl).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.isReadOnly()Z")
    public static boolean isReadOnly(ByteBuffer impl)
    {
        return getProxy(impl).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.hasArray()Z")
    public static boolean hasArray(ByteBuffer impl)
    {
        return getProxy(impl).hasArray();
    }

    /**
     * Covers Buffer's Object-typed array() descriptor and returns the same proxy array as the
     * byte[] hook above.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(ByteBuffer impl)
    {
        return getProxy(impl).array();
    }

    @InvokeHookFor(method = "java/nio/ByteBuffer.arrayOffset()I")
    public static int arrayOffset(ByteBuffer impl)
    {
        return getProxy(impl).arrayOffset();
    }

    /**
     * Reads the proxy, not the instance's class. For buffers built by newHandle, which are always
     * HeapByteBuffer, the answer may differ from isDirectByteBufferType.
     */
    @InvokeHookFor(method = "java/nio/ByteBuffer.isDirect()Z")
    public static boolean isDirect(ByteBuffer impl)
    {
        return getProxy(impl).isDirect();
    }
}
