/*
 * Intercepts the guest's java/nio/HeapShortBuffer methods and forwards each one to a
 * HeapShortBufferProxy. The proxy is found through the Tag on the guest object, whose reference
 * field newHeapShortBuffer sets. That method also stores the guest object back in the proxy's
 * guestBuffer, so each points at the other. Methods that yield a new buffer build a new proxy and
 * wrap it in a fresh guest object. Mutators act on the existing proxy and return the guest object
 * they were called on.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public class HeapShortBufferHooks
{
    /**
     * Casts whatever the tag holds, so a tag whose reference is not a HeapShortBufferProxy makes
     * this throw ClassCastException.
     */
    private static HeapShortBufferProxy getProxy(Tag tag)
    {
        return (HeapShortBufferProxy) tag.reference;
    }

    /**
     * Overload for a buffer that arrives as an argument rather than as the hooked receiver, so its
     * tag must be fetched before the proxy can be read.
     */
    private static HeapShortBufferProxy getProxy(ShortBuffer impl)
    {
        Tag tag = TagAccessor.getTag(impl);
        return getProxy(tag);
    }

    /**
     * Handle on the guest class java/nio/HeapShortBuffer, used to create bare instances that are
     * then bound to proxies.
     */
    private static final ObjectAccess<ShortBuffer> HEAP_SHORT_BUFFER =
        new ObjectAccess<ShortBuffer>(BuiltInSelfTest.IO, "java/nio/HeapShortBuffer");

    static ShortBuffer newHeapShortBuffer(ShortBufferProxy proxy)
    {
        // The link is set both ways before the buffer is handed back: the tag lets later hooks
        // find the proxy, and guestBuffer lets the proxy reach this guest object.
        ShortBuffer shortBuffer = HEAP_SHORT_BUFFER.allocateInstance();
        Tag tag = TagAccessor.getTag(shortBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = shortBuffer;
        return shortBuffer;
    }

    //------------------------------------------
    //  HeapShortBuffer methods
    //------------------------------------------

    @MethodHookFor(method = "java/nio/HeapShortBuffer.isReadOnly()Z")
    public static boolean isReadOnly(Tag tag, ShortBuffer impl)
    {
        return getProxy(tag).isReadOnly();
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.slice()Ljava/nio/ShortBuffer;")
    public static ShortBuffer slice(Tag tag, ShortBuffer impl)
    {
        // The view is a new proxy with a new guest object around it, and the receiver impl is left
        // as it is.
        ShortBufferProxy proxy = getProxy(tag).slice();
        return newHeapShortBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.duplicate()Ljava/nio/ShortBuffer;")
    public static ShortBuffer duplicate(Tag tag, ShortBuffer impl)
    {
        ShortBufferProxy proxy = getProxy(tag).duplicate();
        return newHeapShortBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.asReadOnlyBuffer()Ljava/nio/ShortBuffer;")
    public static ShortBuffer asReadOnlyBuffer(Tag tag, ShortBuffer impl)
    {
        ShortBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
        return newHeapShortBuffer(proxy);
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.get()S")
    public static short get(Tag tag, ShortBuffer impl)
    {
        return getProxy(tag).get();
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.put(S)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(Tag tag, ShortBuffer impl, short value)
    {
        getProxy(tag).put(value);
        // Returns the guest receiver rather than the proxy's result, so guest-side chaining keeps
        // working on the same guest object.
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.get(I)S")
    public static short get(Tag tag, ShortBuffer impl, int index)
    {
        return getProxy(tag).get(index);
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.put(IS)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(Tag tag, ShortBuffer impl, int index, short value)
    {
        getProxy(tag).put(index, value);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.put(Ljava/nio/ShortBuffer;)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(Tag tag, ShortBuffer impl, ShortBuffer buf)
    {
        // The source's proxy is found through its own tag, and it must also be a
        // HeapShortBufferProxy for the cast in getProxy to succeed.
        getProxy(tag).put(getProxy(buf));
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.put([SII)Ljava/nio/ShortBuffer;")
    public static ShortBuffer put(Tag tag, ShortBuffer impl, short[] src, int offset, int length)
    {
        getProxy(tag).put(src, offset, length);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.get([SII)Ljava/nio/ShortBuffer;")
    public static ShortBuffer get(Tag tag, ShortBuffer impl, short[] dst, int offset, int length)
    {
        getProxy(tag).get(dst, offset, length);
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.compact()Ljava/nio/ShortBuffer;")
    public static ShortBuffer compact(Tag tag, ShortBuffer impl)
    {
        // compact changes the proxy's state in place, so the same guest object stays bound to it
        // and is returned.
        getProxy(tag).compact();
        return impl;
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.isDirect()Z")
    public static boolean isDirect(Tag tag, ShortBuffer impl)
    {
        return getProxy(tag).isDirect();
    }

    @MethodHookFor(method = "java/nio/HeapShortBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(Tag tag, ShortBuffer impl)
    {
        return getProxy(tag).order();
    }
}
