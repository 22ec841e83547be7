/*
 * Redirects calls to the JRE's internal DirectCharBuffer methods to a proxy object. Each hook
 * reads the Tag attached to the CharBuffer through TagAccessor, casts the tag's reference to
 * DirectCharBufferProxy, and forwards the call to it. The tag parameter each hook receives goes
 * unused, because the proxy is always looked up again from the buffer itself.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.CharBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

import sun.misc.Cleaner;

@Inaccessible
public class DirectCharBufferHooks
{
    /**
     * The cast throws ClassCastException if the tag holds any other kind of proxy.
     */
    private static DirectCharBufferProxy getProxy(final Tag tag)
    {
        return (DirectCharBufferProxy) tag.reference;
    }

    private static DirectCharBufferProxy getProxy(final CharBuffer impl)
    {
        final Tag tag = TagAccessor.getTag(impl);
        return getProxy(tag);
    }

    @MethodHookFor(method = "java/nio/DirectCharBuffer.address()J")
    public static long address(final Tag tag, final CharBuffer impl)
    {
        return getProxy(impl).address();
    }

    @MethodHookFor(method = "java/nio/DirectCharBuffer.viewedBuffer()Ljava/lang/Object;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Object viewedBuffer(final Tag tag, final CharBuffer impl)
    {
        return getProxy(impl).viewedBuffer();
    }

    /**
     * On JRE 7 and 8, attachment() returns the same viewedBuffer value, so the two hook names give
     * one object; JRE 7 is listed for both.
     */
    @MethodHookFor(method = "java/nio/DirectCharBuffer.attachment()Ljava/lang/Object;", jre = {JREInfo.ANY_7, JREInfo.ANY_8})
    public static Object attachment(final Tag tag, final CharBuffer impl)
    {
        return getProxy(impl).viewedBuffer();
    }

    @MethodHookFor(method = "java/nio/DirectCharBuffer.cleaner()Lsun/misc/Cleaner;")
    public static Cleaner cleaner(final Tag tag, final CharBuffer impl)
    {
        return getProxy(impl).cleaner();
    }
}
