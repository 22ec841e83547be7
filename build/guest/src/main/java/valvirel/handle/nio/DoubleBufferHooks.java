/*
 * Routes each guest DoubleBuffer operation to a DoubleBufferProxy linked to that guest buffer
 * object, and every annotated method names the guest method and descriptor it handles. Hooks that
 * create a buffer (allocate, wrap, slice, duplicate, asReadOnlyBuffer) get a new proxy and hand it
 * to newDoubleBuffer. That method builds an uninitialised guest object, copies the proxy's address
 * and capacity into it and links the two both ways. All other hooks look up the proxy with
 * getProxy and forward the call. Hooks whose guest method returns a buffer hand back the same
 * guest object rather than anything the proxy returns, so call chains keep the caller's reference.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

@Inaccessible
public class DoubleBufferHooks
{
    /**
     * Resolves the proxy through NioBufferHooks and narrows it. If the buffer's proxy is some
     * other kind, the cast throws ClassCastException, so every hook below depends on the guest
     * object having been built by newDoubleBuffer or an equivalent path.
     */
    public static DoubleBufferProxy getProxy(DoubleBuffer bufferObject) {
        return (DoubleBufferProxy) NioBufferHooks.getProxy(bufferObject);
    }

    /**
     * Access handle for the guest heap buffer class. Within this file it is used only to allocate
     * instances in newDoubleBuffer.
     */
    private static final ObjectAccess<DoubleBuffer> HEAP_DOUBLE_BUFFER =
            new ObjectAccess<>(BuiltInSelfTest.IO, "java/nio/HeapDoubleBuffer");

    // Creates a guest buffer without running its constructor and links it to the proxy.
    static DoubleBuffer newDoubleBuffer(DoubleBufferProxy proxy) {
        final DoubleBuffer b = HEAP_DOUBLE_BUFFER.allocateInstance();
        // No constructor has run, so address and capacity would otherwise keep their default
        // values. They are copied straight from the proxy.
        BufferAccessor.setAddress(b, proxy.address);
        BufferAccessor.setCapacity(b, proxy.capacity);
        // The tag's reference points from the guest object to its proxy, and guestBuffer points
        // back. Both links are set before the object is returned, so no hook can see a half-linked
        // pair.
        final Tag tag = TagAccessor.getTag(b);
        tag.reference = proxy;
        proxy.guestBuffer = b;
        return b;
    }

    /**
     * Handler tied to the DoubleBuffer static initializer. Its body is empty, so the tag and class
     * arguments are ignored and nothing is initialised here.
     */
    @MethodHookFor(method = "java/nio/DoubleBuffer.<clinit>()V")
    public static void clinit(Tag tag, Class<?> ignore)
    { }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.allocate(I)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer allocate(int cap)
    {
        return newDoubleBuffer(DoubleBufferProxy.allocate(cap));
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.wrap([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer wrap(double array[], int offset, int length)
    {
        return newDoubleBuffer(DoubleBufferProxy.wrap(array, offset, length));
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.wrap([D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer wrap(double array[])
    {
        return newDoubleBuffer(DoubleBufferProxy.wrap(array));
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.get([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer get(DoubleBuffer guest, double[] dst, int offset, int length)
    {
        // The proxy's return value is discarded and the guest itself is returned, matching the
        // guest method's buffer-returning descriptor.
        getProxy(guest).get(dst, offset, length);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.get([D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer get(DoubleBuffer guest, double[] dst)
    {
        getProxy(guest).get(dst);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.put(Ljava/nio/DoubleBuffer;)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(DoubleBuffer guest, DoubleBuffer src)
    {
        getProxy(guest).put(getProxy(src));
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.put([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(DoubleBuffer guest, double[] src, int offset, int length)
    {
        getProxy(guest).put(src, offset, length);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.put([D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(DoubleBuffer guest, double[] src)
    {
        getProxy(guest).put(src);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.array()[D")
    public static double[] array(DoubleBuffer guest)
    {
        return getProxy(guest).array();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.toString()Ljava/lang/String;")
    public static String toString(DoubleBuffer guest) {
        return getProxy(guest).toString();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.hashCode()I")
    public static int hashCode(DoubleBuffer guest) {
        return getProxy(guest).hashCode();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(DoubleBuffer guest, Object target) {
        // Identity shortcut first. A null target then fails the instanceof test and yields false
        // rather than throwing.
        if (target == guest) {
            return true;
        }
        if (target instanceof DoubleBuffer) {
            return getProxy(guest).equals(getProxy((DoubleBuffer)target));
        } else {
            return false;
        }
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.compareTo(Ljava/nio/DoubleBuffer;)I")
    public static int compareTo(DoubleBuffer guest, DoubleBuffer target) {
        return getProxy(guest).compareTo(getProxy(target));
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.compareTo(Ljava/lang/Object;)I")
    public static int compareTo(DoubleBuffer guest, Object target) {
        if (target instanceof DoubleBuffer) {
            return getProxy(guest).compareTo(getProxy((DoubleBuffer)target));
        } else {
            final String msg = target.getClass().getName() + " cannot be cast to " + DoubleBuffer.class.getName();
            throw new ClassCastException(msg);
        }
    }
    
    @InvokeHookFor(method ="java/nio/DoubleBuffer.slice()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer slice(DoubleBuffer guest) {
        return newDoubleBuffer(getProxy(guest).slice());
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.duplicate()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer duplicate(DoubleBuffer guest) {
        return newDoubleBuffer(getProxy(guest).duplicate());
    }
    
    @InvokeHookFor(method ="java/nio/DoubleBuffer.asReadOnlyBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asReadOnlyBuffer(DoubleBuffer guest) {
        return newDoubleBuffer(getProxy(guest).asReadOnlyBuffer());
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.get()D")
    public static double get(DoubleBuffer guest) {
        return getProxy(guest).get();
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.put(D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(DoubleBuffer guest, double value) {
        getProxy(guest).put(value);
        return guest;
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.get(I)D")
    public static double get(DoubleBuffer guest, int index) {
        return getProxy(guest).get(index);
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.put(ID)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(DoubleBuffer guest, int index, double value) {
        getProxy(guest).put(index, value);
        return guest;
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.compact()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer compact(DoubleBuffer guest) {
        getProxy(guest).compact();
        return guest;
    }

    @InvokeHookFor(method ="java/nio/DoubleBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(DoubleBuffer guest) {
        return getProxy(guest).order();
    }


    @InvokeHookFor(method = "java/nio/DoubleBuffer.capacity()I")
    public static int capacity(DoubleBuffer guest) {
        return getProxy(guest).capacity();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.position()I")
    public static int position(DoubleBuffer guest) {
        return getProxy(guest).position();
    }

    /**
     * The descriptor declares a Buffer return type, and DoubleBuffer satisfies it. The same
     * pattern holds for limit, mark, reset, clear, flip and rewind below.
     */
    @InvokeHookFor(method = "java/nio/DoubleBuffer.position(I)Ljava/nio/Buffer;")
    public static DoubleBuffer position(DoubleBuffer guest, int pos) {
        getProxy(guest).position(pos);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.limit()I")
    public static int limit(DoubleBuffer guest) {
        return getProxy(guest).limit();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.limit(I)Ljava/nio/Buffer;")
    public static DoubleBuffer limit(DoubleBuffer guest, int val) {
        getProxy(guest).limit(val);
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.mark()Ljava/nio/Buffer;")
    public static DoubleBuffer mark(DoubleBuffer guest) {
        getProxy(guest).mark();
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.reset()Ljava/nio/Buffer;")
    public static DoubleBuffer reset(DoubleBuffer guest) {
        getProxy(guest).reset();
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.clear()Ljava/nio/Buffer;")
    public static DoubleBuffer clear(DoubleBuffer guest) {
        getProxy(guest).clear();
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.flip()Ljava/nio/Buffer;")
    public static DoubleBuffer flip(DoubleBuffer guest) {
        getProxy(guest).flip();
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.rewind()Ljava/nio/Buffer;")
    public static DoubleBuffer rewind(DoubleBuffer guest) {
        getProxy(guest).rewind();
        return guest;
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.remaining()I")
    public static int remaining(DoubleBuffer guest) {
        return getProxy(guest).remaining();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.hasRemaining()Z")
    public static boolean hasRemaining(DoubleBuffer guest) {
        return getProxy(guest).hasRemaining();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.isReadOnly()Z")
    public static boolean isReadOnly(DoubleBuffer guest) {
        return getProxy(guest).isReadOnly();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.hasArray()Z")
    public static boolean hasArray(DoubleBuffer guest) {
        return getProxy(guest).hasArray();
    }

    /**
     * Handles the Object-returning array() descriptor and returns the same array as the typed
     * array hook.
     */
    @InvokeHookFor(method = "java/nio/DoubleBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(DoubleBuffer guest) {
        return getProxy(guest).array();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.arrayOffset()I")
    public static int arrayOffset(DoubleBuffer guest) {
        return getProxy(guest).arrayOffset();
    }

    @InvokeHookFor(method = "java/nio/DoubleBuffer.isDirect()Z")
    public static boolean isDirect(DoubleBuffer guest) {
        return getProxy(guest).isDirect();
    }
}
