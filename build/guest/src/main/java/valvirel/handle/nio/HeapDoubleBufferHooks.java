/*
 * Stands in for the guest's java.nio.HeapDoubleBuffer by forwarding each hooked call to a
 * HeapDoubleBufferProxy. The guest buffer and its proxy are linked through the buffer's Tag
 * (tag.reference) and through proxy.guestBuffer, and newHeapDoubleBuffer sets both links. In-place
 * reads and writes return the guest object they were given. Derived views get a new proxy and a
 * newly allocated guest buffer.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public
class HeapDoubleBufferHooks
    {
    /**
     * Casts the tag's reference, so a tag holding anything other than a HeapDoubleBufferProxy
     * fails with ClassCastException.
     */
    private static HeapDoubleBufferProxy getProxy(final Tag t) { return (HeapDoubleBufferProxy)t.reference; }
    /**
     * Used only by the bulk-array and buffer-to-buffer hooks, which look the tag up from impl; the
     * other hooks use the tag argument directly.
     */
    private static HeapDoubleBufferProxy getProxy(final DoubleBuffer impl)
        {
        final Tag t = TagAccessor.getTag(impl);
        return getProxy(t);
        }


    /**
     * Access to the guest class java/nio/HeapDoubleBuffer, tied to the IO built-in self test; used
     * here only to allocate instances.
     */
    static private final ObjectAccess<DoubleBuffer> HEAP_DOUBLE_BUFFER = new ObjectAccess<DoubleBuffer>
        (BuiltInSelfTest.IO, "java/nio/HeapDoubleBuffer");

    /**
     * Links the new guest buffer and the proxy both ways before returning, so a hook can resolve
     * the buffer to its proxy at once.
     */
    static
    DoubleBuffer newHeapDoubleBuffer(final DoubleBufferProxy proxy)
        {
        final DoubleBuffer doubleBuffer = HEAP_DOUBLE_BUFFER.allocateInstance();
        final Tag tag = TagAccessor.getTag(doubleBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = doubleBuffer;
        return doubleBuffer;
        }


    /**
     * Resolves the proxy from the tag argument passed in by the hook mechanism, with no lookup
     * from impl.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.isReadOnly()Z")
    public static boolean isReadOnly(final Tag tag, final DoubleBuffer impl)
        {
        return getProxy(tag).isReadOnly();
        }

    /**
     * The source keeps its guest object; the view gets a new proxy and a new guest buffer.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.slice()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer slice(final Tag tag, final DoubleBuffer impl)
        {
        final DoubleBufferProxy proxy = getProxy(tag).slice();
        return newHeapDoubleBuffer(proxy);
        }


    @MethodHookFor(method="java/nio/HeapDoubleBuffer.duplicate()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer duplicate(final Tag tag, final DoubleBuffer impl)
        {
        final DoubleBufferProxy proxy = getProxy(tag).duplicate();
        return newHeapDoubleBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapDoubleBuffer.asReadOnlyBuffer()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer asReadOnlyBuffer(final Tag tag, final DoubleBuffer impl)
        {
        final DoubleBufferProxy proxy = getProxy(tag).asReadOnlyBuffer();
        return newHeapDoubleBuffer(proxy);
        }


    @MethodHookFor(method="java/nio/HeapDoubleBuffer.get()D")
    public static double get(final Tag tag, final DoubleBuffer impl)
        {
        return getProxy(tag).get();
        }

    /**
     * Returns impl so chained calls keep acting on the same guest buffer.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.put(D)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(final Tag tag, final DoubleBuffer impl, final double value)
        {
        getProxy(tag).put(value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapDoubleBuffer.get(I)D")
    public static double get(final Tag tag, final DoubleBuffer impl, final int index)
        {
        return getProxy(tag).get(index);
        }


    /**
     * Here the tag is looked up from impl, unlike the single-element hooks.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.get([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer get(final Tag tag, final DoubleBuffer impl, final double[] array, final int offset, final int length)
        {
        getProxy(impl).get(array, offset, length);
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapDoubleBuffer.put([DII)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(final Tag tag, final DoubleBuffer impl, final double[] array, final int offset, final int length)
        {
        getProxy(impl).put(array, offset, length);
        return impl;
        }

    /**
     * src is unwrapped as well, so it must also be a guest buffer whose tag references a
     * HeapDoubleBufferProxy.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.put(Ljava/nio/DoubleBuffer;)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(final Tag tag, final DoubleBuffer impl, final DoubleBuffer src)
        {
        getProxy(impl).put(getProxy(src));
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapDoubleBuffer.put(ID)Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer put(final Tag tag,
            final DoubleBuffer impl, final int index, final double value)
        {
        getProxy(tag).put(index, value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapDoubleBuffer.compact()Ljava/nio/DoubleBuffer;")
    public static DoubleBuffer compact(final Tag tag, final DoubleBuffer impl)
        {
        getProxy(tag).compact();
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapDoubleBuffer.isDirect()Z")
    public static boolean isDirect(final Tag tag, final DoubleBuffer impl)
        {
        return getProxy(tag).isDirect();
        }


    /**
     * The proxy has already mapped the host byte order to a guest ByteOrder.
     */
    @MethodHookFor(method="java/nio/HeapDoubleBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(final Tag tag, final DoubleBuffer impl)
        {
        return getProxy(tag).order();
        }

    }
