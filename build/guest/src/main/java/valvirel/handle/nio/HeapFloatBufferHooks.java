/*
 * Stands in for the guest's java.nio.HeapFloatBuffer by forwarding each hooked call to a
 * HeapFloatBufferProxy. The guest buffer's Tag holds the proxy in tag.reference, and
 * proxy.guestBuffer points back at the buffer; newHeapFloatBuffer sets both. In-place reads and
 * writes return the same guest object. slice, duplicate and asReadOnlyBuffer get a new proxy
 * wrapped in a newly allocated guest buffer.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public
class HeapFloatBufferHooks
    {
    /**
     * Casts the tag's reference, so a tag holding anything other than a HeapFloatBufferProxy fails
     * with ClassCastException.
     */
    private static HeapFloatBufferProxy getProxy(final Tag t) { return (HeapFloatBufferProxy)t.reference; }
    /**
     * Used only by the bulk-array and buffer-to-buffer hooks, which find the tag from impl; the
     * rest use the tag argument.
     */
    private static HeapFloatBufferProxy getProxy(final FloatBuffer impl)
        {
        final Tag t = TagAccessor.getTag(impl);
        return getProxy(t);
        }


    /**
     * Access to the guest class java/nio/HeapFloatBuffer, tied to the IO built-in self test; used
     * here only to allocate instances.
     */
    static private final ObjectAccess<FloatBuffer> HEAP_FLOAT_BUFFER = new ObjectAccess<FloatBuffer>
        (BuiltInSelfTest.IO, "java/nio/HeapFloatBuffer");

    /**
     * Links buffer and proxy both ways before returning, so a hook can resolve the new buffer to
     * its proxy at once.
     */
    static
    FloatBuffer newHeapFloatBuffer(final FloatBufferProxy proxy)
        {
        final FloatBuffer floatBuffer = HEAP_FLOAT_BUFFER.allocateInstance();
        final Tag tag = TagAccessor.getTag(floatBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = floatBuffer;
        return floatBuffer;
        }


    /**
     * Resolves the proxy from the tag argument given by the hook mechanism.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.isReadOnly()Z")
    public static boolean isReadOnly(final Tag tag, final FloatBuffer impl)
        {
        return getProxy(tag).isReadOnly();
        }

    /**
     * The source keeps its guest object; the view gets its own proxy and guest buffer.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.slice()Ljava/nio/FloatBuffer;")
    public static FloatBuffer slice(final Tag tag, final FloatBuffer impl)
        {
        final FloatBufferProxy proxy = getProxy(tag).slice();
        return newHeapFloatBuffer(proxy);
        }


    @MethodHookFor(method="java/nio/HeapFloatBuffer.duplicate()Ljava/nio/FloatBuffer;")
    public static FloatBuffer duplicate(final Tag tag, final FloatBuffer impl)
        {
        final FloatBufferProxy proxy = getProxy(tag).duplicate();
        return newHeapFloatBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapFloatBuffer.asReadOnlyBuffer()Ljava/nio/FloatBuffer;")
    public static FloatBuffer asReadOnlyBuffer(final Tag tag, final FloatBuffer impl)
        {
        final FloatBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
        return newHeapFloatBuffer(proxy);
        }


    @MethodHookFor(method="java/nio/HeapFloatBuffer.get()F")
    public static float get(final Tag tag, final FloatBuffer impl)
        {
        return getProxy(tag).get();
        }

    /**
     * Returns impl so chained calls keep working on the same guest buffer.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.put(F)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(final Tag tag, final FloatBuffer impl, final float value)
        {
        getProxy(tag).put(value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapFloatBuffer.get(I)F")
    public static float get(final Tag tag, final FloatBuffer impl, final int index)
        {
        return getProxy(tag).get(index);
        }


    /**
     * Here the tag is looked up from impl, unlike the single-element hooks.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.get([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer get(final Tag tag, final FloatBuffer impl, final float[] array, final int offset, final int length)
        {
        getProxy(impl).get(array, offset, length);
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapFloatBuffer.put([FII)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(final Tag tag, final FloatBuffer impl, final float[] array, final int offset, final int length)
        {
        getProxy(impl).put(array, offset, length);
        return impl;
        }

    /**
     * src is unwrapped too, so it must also be a guest buffer whose tag references a
     * HeapFloatBufferProxy.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.put(Ljava/nio/FloatBuffer;)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(final Tag tag, final FloatBuffer impl, final FloatBuffer src)
        {
        getProxy(impl).put(getProxy(src));
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapFloatBuffer.put(IF)Ljava/nio/FloatBuffer;")
    public static FloatBuffer put(final Tag tag,
            final FloatBuffer impl, final int index, final float value)
        {
        getProxy(tag).put(index, value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapFloatBuffer.compact()Ljava/nio/FloatBuffer;")
    public static FloatBuffer compact(final Tag tag, final FloatBuffer impl)
        {
        getProxy(tag).compact();
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapFloatBuffer.isDirect()Z")
    public static boolean isDirect(final Tag tag, final FloatBuffer impl)
        {
        return getProxy(tag).isDirect();
        }


    /**
     * The proxy has already converted the host byte order to a guest ByteOrder.
     */
    @MethodHookFor(method="java/nio/HeapFloatBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(final Tag tag, final FloatBuffer impl)
        {
        return getProxy(tag).order();
        }

    }
