/*
 * Replaces call sites of the guest's java/nio/IntBuffer methods with static hooks that forward to
 * an IntBufferProxy. Each hook receives the guest buffer as its first argument, and getProxy maps
 * that buffer to its proxy through NioBufferHooks. The proxy does the work, and the hook returns
 * either the proxy's result or, for mutators, the guest object itself. Factories and view methods
 * build a proxy first. newIntBuffer then creates a guest HeapIntBuffer for it, copies the address
 * and capacity, and links the two through the tag and guestBuffer.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class IntBufferHooks
{
    /**
     * Public so that other hooks can resolve an IntBuffer argument; the cast throws
     * ClassCastException if the proxy found is not an IntBufferProxy.
     */
    public static IntBufferProxy getProxy(IntBuffer impl)
    {
        return (IntBufferProxy) NioBufferHooks.getProxy(impl);
    }

    private static final ObjectAccess<IntBuffer> HEAP_INT_BUFFER =
        new ObjectAccess<IntBuffer>(BuiltInSelfTest.IO, "java/nio/HeapIntBuffer");

    static IntBuffer newIntBuffer(IntBufferProxy proxy)
    {
        // Every guest buffer made here is a HeapIntBuffer, even when the proxy behind it is a
        // DirectIntBufferProxy.
        IntBuffer intBuffer = HEAP_INT_BUFFER.allocateInstance();
        // Copies the proxy's address and capacity into the guest object's own fields once, at
        // creation; none of the hooks here write them again.
        BufferAccessor.setAddress(intBuffer, proxy.address);
        BufferAccessor.setCapacity(intBuffer, proxy.capacity);
        // The tag link is what getProxy later follows, and guestBuffer gives the proxy a way back
        // to this guest object.
        Tag tag = TagAccessor.getTag(intBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = intBuffer;
        return intBuffer;
    }

    // Static initializer is replaced by an empty one
    @MethodHookFor(method = "java/nio/IntBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> ignore)
    {
    }

    //------------------------------------------
    //  Statics
    //------------------------------------------

    @InvokeHookFor(method = "java/nio/IntBuffer.allocate(I)Ljava/nio/IntBuffer;")
    public static IntBuffer allocate(int capacity)
    {
        // A negative capacity makes IntBufferProxy.allocate throw IllegalArgumentException before
        // any guest object exists, and a capacity of 0 gives an empty buffer.
        IntBufferProxy proxy = IntBufferProxy.allocate(capacity);
        return newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.wrap([III)Ljava/nio/IntBuffer;")
    public static IntBuffer wrap(int[] array, int offset, int length)
    {
        // The proxy passes offset and length straight to the backend's wrap_int without checking
        // them itself.
        IntBufferProxy proxy = IntBufferProxy.wrap(array, offset, length);
        return newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.wrap([I)Ljava/nio/IntBuffer;")
    public static IntBuffer wrap(int[] array)
    {
        IntBufferProxy proxy = IntBufferProxy.wrap(array);
        return newIntBuffer(proxy);
    }

    //------------------------------------------
    //  Non-statics
    //------------------------------------------

    @InvokeHookFor(method = "java/nio/IntBuffer.get([III)Ljava/nio/IntBuffer;")
    public static IntBuffer get(IntBuffer impl, int[] dst, int offset, int length)
    {
        // Reads into dst through the proxy, then returns the guest receiver so that chained guest
        // calls continue on the same object.
        IntBufferProxy proxy = getProxy(impl);
        proxy.get(dst, offset, length);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.get([I)Ljava/nio/IntBuffer;")
    public static IntBuffer get(IntBuffer impl, int[] dst)
    {
        IntBufferProxy proxy = getProxy(impl);
        proxy.get(dst);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.put(Ljava/nio/IntBuffer;)Ljava/nio/IntBuffer;")
    public static IntBuffer put(IntBuffer impl, IntBuffer src)
    {
        IntBufferProxy proxy = getProxy(impl);
        // The source is resolved to its own proxy, so the copy runs from proxy to proxy;
        // IntBufferProxy.put then reads the source's backend.
        proxy.put(getProxy(src));
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.put([III)Ljava/nio/IntBuffer;")
    public static IntBuffer put(IntBuffer impl, int[] src, int offset, int length)
    {
        IntBufferProxy proxy = getProxy(impl);
        proxy.put(src, offset, length);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.put([I)Ljava/nio/IntBuffer;")
    public static IntBuffer put(IntBuffer impl, int[] src)
    {
        IntBufferProxy proxy = getProxy(impl);
        proxy.put(src);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.array()[I")
    public static int[] array(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl);
        return proxy.array();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.toString()Ljava/lang/String;")
    public static String toString(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl);
        return proxy.toString();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.hashCode()I")
    public static int hashCode(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl);
        return proxy.hashCode();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(IntBuffer impl, Object other)
    {
        // Identity is checked on the guest objects first, so a buffer equals itself without any
        // proxy lookup.
        if (other == impl)
        {
            return true;
        }

        // Any other IntBuffer is compared through both proxies, and a non-IntBuffer, including
        // null, gives false.
        if (other instanceof IntBuffer)
        {
            IntBufferProxy proxy = getProxy(impl);
            return proxy.equals(getProxy((IntBuffer) other));
        }

        return false;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.compareTo(Ljava/nio/IntBuffer;)I")
    public static int compareTo(IntBuffer impl, IntBuffer other)
    {
        IntBufferProxy proxy = getProxy(impl);
        return proxy.compareTo(getProxy(other));
    }

    /**
     * Hooks the bridge compareTo(Object) only for the JRE families listed in jre.
     */
    @InvokeHookFor(
        method = "java/nio/IntBuffer.compareTo(Ljava/lang/Object;)I",
        jre = { JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7 })
    public static int compareTo(IntBuffer impl, Object other)
    {
        if (other instanceof IntBuffer)
        {
            IntBufferProxy proxy = getProxy(impl);
            return proxy.compareTo(getProxy((IntBuffer) other));
        }

        // A null other fails the instanceof test and then throws NullPointerException at getClass.
        // Any other non-IntBuffer gets a ClassCastException naming both classes, e.g.
        // "java.lang.String cannot be cast to java.nio.IntBuffer".
        String message =
            other.getClass().getName() + " cannot be cast to " + IntBuffer.class.getName();
        throw new ClassCastException(message);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.slice()Ljava/nio/IntBuffer;")
    public static IntBuffer slice(IntBuffer impl)
    {
        // The view gets a new proxy and a new guest object from newIntBuffer, so its address and
        // capacity come from the derived proxy, not from impl.
        IntBufferProxy proxy = getProxy(impl).slice();
        return newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.duplicate()Ljava/nio/IntBuffer;")
    public static IntBuffer duplicate(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl).duplicate();
        return newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.asReadOnlyBuffer()Ljava/nio/IntBuffer;")
    public static IntBuffer asReadOnlyBuffer(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl).asReadOnlyBuffer();
        return newIntBuffer(proxy);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.get()I")
    public static int get(IntBuffer impl)
    {
        return getProxy(impl).get();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.put(I)Ljava/nio/IntBuffer;")
    public static IntBuffer put(IntBuffer impl, int value)
    {
        getProxy(impl).put(value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.get(I)I")
    public static int get(IntBuffer impl, int index)
    {
        return getProxy(impl).get(index);
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.put(II)Ljava/nio/IntBuffer;")
    public static IntBuffer put(IntBuffer impl, int index, int value)
    {
        getProxy(impl).put(index, value);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.compact()Ljava/nio/IntBuffer;")
    public static IntBuffer compact(IntBuffer impl)
    {
        getProxy(impl).compact();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(IntBuffer impl)
    {
        return getProxy(impl).order();
    }

    //------------------------------------------
    //  NioBuffer base class
    //------------------------------------------

    @InvokeHookFor(method = "java/nio/IntBuffer.capacity()I")
    public static int capacity(IntBuffer impl)
    {
        // Capacity, position, limit and the rest of the Buffer state are read from the proxy, not
        // from the guest object's fields.
        return getProxy(impl).capacity();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.position()I")
    public static int position(IntBuffer impl)
    {
        return getProxy(impl).position();
    }

    /**
     * The hooked descriptor returns Buffer; the guest IntBuffer receiver is returned, which
     * satisfies that type.
     */
    @InvokeHookFor(method = "java/nio/IntBuffer.position(I)Ljava/nio/Buffer;")
    public static IntBuffer position(IntBuffer impl, int pos)
    {
        getProxy(impl).position(pos);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.limit()I")
    public static int limit(IntBuffer impl)
    {
        return getProxy(impl).limit();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.limit(I)Ljava/nio/Buffer;")
    public static IntBuffer limit(IntBuffer impl, int val)
    {
        getProxy(impl).limit(val);
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.mark()Ljava/nio/Buffer;")
    public static IntBuffer mark(IntBuffer impl)
    {
        getProxy(impl).mark();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.reset()Ljava/nio/Buffer;")
    public static IntBuffer reset(IntBuffer impl)
    {
        getProxy(impl).reset();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.clear()Ljava/nio/Buffer;")
    public static IntBuffer clear(IntBuffer impl)
    {
        IntBufferProxy proxy = getProxy(impl);
        proxy.clear();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.flip()Ljava/nio/Buffer;")
    public static IntBuffer flip(IntBuffer impl)
    {
        getProxy(impl).flip();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.rewind()Ljava/nio/Buffer;")
    public static IntBuffer rewind(IntBuffer impl)
    {
        getProxy(impl).rewind();
        return impl;
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.remaining()I")
    public static int remaining(IntBuffer impl)
    {
        return getProxy(impl).remaining();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.hasRemaining()Z")
    public static boolean hasRemaining(IntBuffer impl)
    {
        return getProxy(impl).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.isReadOnly()Z")
    public static boolean isReadOnly(IntBuffer impl)
    {
        return getProxy(impl).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.hasArray()Z")
    public static boolean hasArray(IntBuffer impl)
    {
        return getProxy(impl).hasArray();
    }

    /**
     * Covers the array() signature that returns Object. It needs a different Java name because
     * Java methods cannot differ only in return type, and it makes the same proxy call as
     * array(IntBuffer).
     */
    @InvokeHookFor(method = "java/nio/IntBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(IntBuffer impl)
    {
        return getProxy(impl).array();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.arrayOffset()I")
    public static int arrayOffset(IntBuffer impl)
    {
        return getProxy(impl).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/IntBuffer.isDirect()Z")
    public static boolean isDirect(IntBuffer impl)
    {
        return getProxy(impl).isDirect();
    }
}
