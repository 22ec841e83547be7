/*
 * Stands in for the guest's java.nio.HeapCharBuffer. Each hook forwards the call to the
 * HeapCharBufferProxy that it reaches through the buffer's Tag. The link runs both ways:
 * tag.reference points at the proxy, and proxy.guestBuffer points back at the guest object.
 * newHeapCharBuffer sets both links. Reads and in-place writes return the guest object they were
 * given. slice, duplicate, asReadOnlyBuffer and subSequence instead get a new proxy and wrap it in
 * a newly allocated guest buffer.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public
class HeapCharBufferHooks
    {
    /**
     * Casts the tag's reference, so a tag holding anything other than a HeapCharBufferProxy fails
     * with ClassCastException.
     */
    private static HeapCharBufferProxy getProxy(final Tag t) { return (HeapCharBufferProxy)t.reference; }
    /**
     * Every hook here that needs a proxy uses this overload and looks the tag up from impl rather
     * than using its tag argument. For a buffer B built by newHeapCharBuffer, B's tag T has
     * T.reference = P, so this returns P.
     */
    private static HeapCharBufferProxy getProxy(final CharBuffer impl)
        {
        final Tag t = TagAccessor.getTag(impl);
        return getProxy(t);
        }


    /**
     * Access to the guest class java/nio/HeapCharBuffer, tied to the IO built-in self test; here
     * it serves only to allocate new guest instances.
     */
    static private final ObjectAccess<CharBuffer> HEAP_CHAR_BUFFER = new ObjectAccess<CharBuffer>
        (BuiltInSelfTest.IO, "java/nio/HeapCharBuffer");

    /**
     * Sets both links before returning, so the hooks can resolve the new buffer to its proxy at
     * once and the proxy can reach its guest object.
     */
    static
    CharBuffer newHeapCharBuffer(final CharBufferProxy proxy)
        {
        final CharBuffer charBuffer = HEAP_CHAR_BUFFER.allocateInstance();
        final Tag tag = TagAccessor.getTag(charBuffer);
        tag.reference = proxy;
        proxy.guestBuffer = charBuffer;
        return charBuffer;
        }

    /**
     * Gives the guest class's static initializer an empty body, so it runs nothing.
     */
    @MethodHookFor(method="java/nio/HeapCharBuffer.<clinit>()V")
    public static void clinit(final Tag tag, final Class<?> ignore) { }


    @MethodHookFor(method="java/nio/HeapCharBuffer.isReadOnly()Z")
    public static boolean isReadOnly(final Tag tag, final CharBuffer impl)
        {
        return getProxy(impl).isReadOnly();
        }

    /**
     * The source keeps its own guest object; the view gets a new proxy and a new guest buffer
     * around it.
     */
    @MethodHookFor(method="java/nio/HeapCharBuffer.slice()Ljava/nio/CharBuffer;")
    public static CharBuffer slice(final Tag tag, final CharBuffer impl)
        {
        final CharBufferProxy proxy = getProxy(impl).slice();
        return newHeapCharBuffer(proxy);
        }


    @MethodHookFor(method="java/nio/HeapCharBuffer.duplicate()Ljava/nio/CharBuffer;")
    public static CharBuffer duplicate(final Tag tag, final CharBuffer impl)
        {
        final CharBufferProxy proxy = getProxy(impl).duplicate();
        return newHeapCharBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asReadOnlyBuffer(final Tag tag, final CharBuffer impl)
        {
        final CharBufferProxy proxy = getProxy(impl).asReadOnlyBuffer();
        return newHeapCharBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.get()C")
    public static char get(final Tag tag, final CharBuffer impl)
        {
        return getProxy(impl).get();
        }

    /**
     * Returns impl itself so chained put calls keep acting on the same guest buffer.
     */
    @MethodHookFor(method="java/nio/HeapCharBuffer.put(C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(final Tag tag, final CharBuffer impl, final char value)
        {
        getProxy(impl).put(value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.get([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer get(final Tag tag, final CharBuffer impl, final char[] array, final int offset, final int length)
        {
        getProxy(impl).get(array, offset, length);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.put([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer put(final Tag tag, final CharBuffer impl, final char[] array, final int offset, final int length)
        {
        getProxy(impl).put(array, offset, length);
        return impl;
        }

    /**
     * Unwraps src too, so the source must also be a guest buffer whose tag references a
     * HeapCharBufferProxy.
     */
    @MethodHookFor(method="java/nio/HeapCharBuffer.put(Ljava/nio/CharBuffer;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(final Tag tag, final CharBuffer impl, final CharBuffer src)
        {
        getProxy(impl).put(getProxy(src));
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapCharBuffer.get(I)C")
    public static char get(final Tag tag, final CharBuffer impl, final int index)
        {
        return getProxy(impl).get(index);
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.put(IC)Ljava/nio/CharBuffer;")
    public static CharBuffer put(final Tag tag, final CharBuffer impl, final int index, final char value)
        {
        getProxy(impl).put(index, value);
        return impl;
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.compact()Ljava/nio/CharBuffer;")
    public static CharBuffer compact(final Tag tag, final CharBuffer impl)
        {
        getProxy(impl).compact();
        return impl;
        }


    @MethodHookFor(method="java/nio/HeapCharBuffer.isDirect()Z")
    public static boolean isDirect(final Tag tag, final CharBuffer impl)
        {
        return getProxy(impl).isDirect();
        }


    /**
     * Two subSequence hooks exist because the return descriptor differs: CharSequence on JRE 4 to
     * 6, CharBuffer on JRE 7 and 8. The jre lists pick one, and both build the same view.
     */
    @MethodHookFor(method="java/nio/HeapCharBuffer.subSequence(II)Ljava/lang/CharSequence;", jre= {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6})
    public static CharSequence subSequence_CharSequence(final Tag tag, final CharBuffer impl, final int start, final int end)
        {
        final CharBufferProxy proxy = getProxy(impl).subSequence(start, end);
        return newHeapCharBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.subSequence(II)Ljava/nio/CharBuffer;", jre= {JREInfo.ANY_7, JREInfo.ANY_8})
    public static CharBuffer subSequence_CharBuffer(final Tag tag, final CharBuffer impl, final int start, final int end)
        {
        final CharBufferProxy proxy = getProxy(impl).subSequence(start, end);
        return newHeapCharBuffer(proxy);
        }

    @MethodHookFor(method="java/nio/HeapCharBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(final Tag tag, final CharBuffer impl)
        {
        return getProxy(impl).order();
        }



    }
