/*
 * Stands in for guest java.nio.CharBuffer methods: each hook resolves the CharBufferProxy bound to
 * the guest buffer and forwards the call to it. Factory-style hooks first build a new proxy and
 * then create a guest shadow object of the JDK's HeapCharBuffer or StringCharBuffer class. They
 * copy the proxy's address and capacity into that shadow and link the two in both directions,
 * through the shadow's tag reference and the proxy's guestBuffer. Hooks whose JDK method returns
 * the receiver return the guest _this, not the proxy, so guest code keeps chaining on guest
 * objects. Hooks tagged with jre lists apply only to those runtime families.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

/**
 * Hooks on CharBuffer methods.
 */
@Inaccessible
public class CharBufferHooks {
    /**
     * The lookup goes through NioBufferHooks; the cast throws ClassCastException if the proxy
     * registered for this buffer is not a CharBufferProxy.
     */
    public static CharBufferProxy getProxy(CharBuffer buffer) {
        return (CharBufferProxy) NioBufferHooks.getProxy(buffer);
    }
    
    /**
     * Gives access to the JDK-internal heap char buffer class so shadows can be made through
     * allocateInstance, under the BuiltInSelfTest.IO category.
     */
    private static final ObjectAccess<CharBuffer> HEAP_CHAR_BUFFER = new ObjectAccess<CharBuffer>(BuiltInSelfTest.IO, "java/nio/HeapCharBuffer");

    static CharBuffer newHeapCharBuffer(CharBufferProxy buffer) {
        // Only address and capacity are set on the shadow here; the proxy remains responsible for
        // position, limit and contents.
        final CharBuffer shadow = HEAP_CHAR_BUFFER.allocateInstance(); 
        // send the new guest buffer the same values off address and capacity as the underlying host buffer
        BufferAccessor.setAddress(shadow, buffer.address);
        BufferAccessor.setCapacity(shadow, buffer.capacity);
        // bidirectional association
        TagAccessor.getTag(shadow).reference = buffer;
        buffer.guestBuffer = shadow;
        return shadow;
    }

    private static final ObjectAccess<CharBuffer> STRING_CHAR_BUFFER = new ObjectAccess<CharBuffer>(BuiltInSelfTest.IO, "java/nio/StringCharBuffer");

    /**
     * Same steps as newHeapCharBuffer but with the StringCharBuffer class; in this class it is
     * used only by the two CharSequence wrap hooks.
     */
    static CharBuffer newStringCharBuffer(CharBufferProxy buffer) {
        final CharBuffer shadow = STRING_CHAR_BUFFER.allocateInstance(); 
        // send the new guest buffer the same values off address and capacity as the underlying host buffer
        BufferAccessor.setAddress(shadow, buffer.address);
        BufferAccessor.setCapacity(shadow, buffer.capacity);
        // bidirectional association
        TagAccessor.getTag(shadow).reference = buffer;
        buffer.guestBuffer = shadow;
        return shadow;
    }

    @MethodHookFor(method="java/nio/CharBuffer.<clinit>()V")
    public static void clinit(Tag __tag, Class<?> clazz) {}

    @InvokeHookFor(method="java/nio/CharBuffer.allocate(I)Ljava/nio/CharBuffer;")
    public static CharBuffer allocate(int capacity) {
        // Every allocate result gets a heap shadow, whatever kind of storage the proxy ends up
        // with.
        final CharBufferProxy buffer = CharBufferProxy.allocate(capacity);
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.wrap([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(char[] array, int start, int stop) {
        // start and stop are passed to the proxy unchanged; range checking happens there.
        final CharBufferProxy buffer = CharBufferProxy.wrap(array, start, stop);
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.wrap([C)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(char[] array) {
        final CharBufferProxy buffer = CharBufferProxy.wrap(array);
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.wrap(Ljava/lang/CharSequence;II)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(CharSequence array, int start, int stop) {
        final CharBufferProxy buffer;
        // A CharBuffer argument is replaced by its proxy so the wrap works on the host-side
        // buffer; any other CharSequence is passed as is. Either way the guest gets a
        // StringCharBuffer shadow.
        if (array instanceof CharBuffer) {
            buffer = CharBufferProxy.wrap(getProxy((CharBuffer) array), start, stop);
        } else {
            buffer = CharBufferProxy.wrap(array, start, stop);
        }
        return newStringCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.wrap(Ljava/lang/CharSequence;)Ljava/nio/CharBuffer;")
    public static CharBuffer wrap(CharSequence array) {
        final CharBufferProxy buffer;
        if (array instanceof CharBuffer) {
            buffer = CharBufferProxy.wrap(getProxy((CharBuffer) array));
        } else {
            buffer = CharBufferProxy.wrap(array);
        }
        return newStringCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.read(Ljava/nio/CharBuffer;)I")
    public static int read(CharBuffer _this, CharBuffer guest_cb) throws IOException {
        // Both the receiver and the target buffer are mapped to their proxies, and any IOException
        // from the proxy propagates to the caller.
        return getProxy(_this).read(getProxy(guest_cb));
    }

    @InvokeHookFor(method="java/nio/CharBuffer.get([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer get(CharBuffer _this, char[] dst, int offset, int length) {
        getProxy(_this).get(dst, offset, length);
        // The proxy's own return value is discarded; the guest receiver is returned to preserve
        // JDK chaining.
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.get([C)Ljava/nio/CharBuffer;")
    public static CharBuffer get(CharBuffer _this, char[] dst) {
        getProxy(_this).get(dst);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put(Ljava/nio/CharBuffer;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, CharBuffer src) {
        getProxy(_this).put(getProxy(src));
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put([CII)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, char[] src, int offset, int length) {
        getProxy(_this).put(src, offset, length);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put([C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, char[] src) {
        getProxy(_this).put(src);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put(Ljava/lang/String;II)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, String src, int start, int end) {
        // The guest's start and end are passed through unchanged; their meaning is whatever the
        // proxy's put(String, int, int) applies.
        getProxy(_this).put(src, start, end);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put(Ljava/lang/String;)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, String src) {
        getProxy(_this).put(src);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.array()[C")
    public static char[] array(CharBuffer _this) {
        // Returns the array held by the proxy.
        return getProxy(_this).array();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.hashCode()I")
    public static int hashCode(CharBuffer _this) {
        return getProxy(_this).hashCode();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(CharBuffer _this, Object shadow) {
        // The identity check runs before any proxy lookup, so comparing a buffer with itself never
        // touches the proxies.
        if (shadow == _this) { 
            return true; 
        }
        
        // null and non-CharBuffer objects give false; two CharBuffers are compared through their
        // proxies' equals.
        if (shadow instanceof CharBuffer) {
            return getProxy(_this).equals(getProxy((CharBuffer) shadow));
        } else {
            return false;
        }
    }

    @InvokeHookFor(method="java/nio/CharBuffer.compareTo(Ljava/nio/CharBuffer;)I")
    public static int compareTo(CharBuffer _this, CharBuffer that) {
        return getProxy(_this).compareTo(getProxy(that));
    }

    @MethodHookFor(override=true, method="java/nio/CharBuffer.toString()Ljava/lang/String;")
    public static String toString(Tag tag, CharBuffer _this) {
        return getProxy(_this).toString();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.length()I")
    public static int length(CharBuffer _this) {
        return getProxy(_this).length();
    }

    @MethodHookFor(method="java/nio/CharBuffer.charAt(I)C")
    public static char charAt(Tag __tag, CharBuffer _this, int shadow) {
        return getProxy(_this).charAt(shadow);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.append(Ljava/lang/CharSequence;)Ljava/nio/CharBuffer;")
    public static CharBuffer append(CharBuffer _this, CharSequence shadow) {
        // A CharBuffer argument is appended through its proxy; any other CharSequence is appended
        // directly.
        if (shadow instanceof CharBuffer) {
            getProxy(_this).append(getProxy((CharBuffer) shadow));
        } else {
            getProxy(_this).append(shadow);
        }
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.append(Ljava/lang/CharSequence;II)Ljava/nio/CharBuffer;")
    public static CharBuffer append(CharBuffer _this, CharSequence shadow, int start, int end) {
        // Same split as the single-argument append; start and end are forwarded unchanged to
        // whichever proxy overload is chosen.
        if (shadow instanceof CharBuffer) {
            getProxy(_this).append(getProxy(( CharBuffer) shadow), start, end);
        } else {
            getProxy(_this).append(shadow, start, end);
        }
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.append(C)Ljava/nio/CharBuffer;")
    public static CharBuffer append(CharBuffer _this, char shadow) {
        getProxy(_this).append(shadow);
        return _this;
    }

    /**
     * Registered only for the JRE 4, 5 and 6 families. A non-CharBuffer throws ClassCastException
     * naming CharBuffer, and a null argument fails at getClass with a NullPointerException.
     */
    @InvokeHookFor(method="java/nio/CharBuffer.compareTo(Ljava/lang/Object;)I", jre={JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6})
    public static int compareTo(CharBuffer _this, Object shadow) {
        if (shadow instanceof CharBuffer) {
            return getProxy(_this).compareTo(getProxy((CharBuffer) shadow));
        } else {
            throw new ClassCastException(shadow.getClass().getName() + " cannot be cast to " + CharBuffer.class.getName());
        }
    }

    @InvokeHookFor(method="java/nio/CharBuffer.slice()Ljava/nio/CharBuffer;")
    public static CharBuffer slice(CharBuffer _this) {
        // Each call creates a fresh heap shadow linked to the new proxy, so the guest never
        // receives the receiver object itself.
        final CharBufferProxy buffer = getProxy(_this).slice();
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.duplicate()Ljava/nio/CharBuffer;")
    public static CharBuffer duplicate(CharBuffer _this) {
        final CharBufferProxy buffer = getProxy(_this).duplicate();
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.asReadOnlyBuffer()Ljava/nio/CharBuffer;")
    public static CharBuffer asReadOnlyBuffer(CharBuffer _this) {
        final CharBufferProxy buffer = getProxy(_this).asReadOnlyBuffer();
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.get()C")
    public static char get(CharBuffer _this) {
        return getProxy(_this).get();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put(C)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, char c) {
        getProxy(_this).put(c);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.get(I)C")
    public static char get(CharBuffer _this, int index) {
        return getProxy(_this).get(index);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.put(IC)Ljava/nio/CharBuffer;")
    public static CharBuffer put(CharBuffer _this, int index, char c) {
        getProxy(_this).put(index, c);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.compact()Ljava/nio/CharBuffer;")
    public static CharBuffer compact(CharBuffer _this) {
        // The proxy compacts in place, and the guest receiver is returned.
        getProxy(_this).compact();
        return _this;
    }

    /**
     * Two subSequence hooks differ only in their declared return type, which is chosen by JRE
     * family (4–6 against 7–8). Both wrap the sub-proxy in a new heap shadow.
     */
    @InvokeHookFor(method="java/nio/CharBuffer.subSequence(II)Ljava/lang/CharSequence;", jre={JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6})
    public static CharSequence subSequence_CharSequence(CharBuffer _this, int start, int end) {
        final CharBufferProxy buffer = getProxy(_this).subSequence(start, end);
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.subSequence(II)Ljava/nio/CharBuffer;", jre={JREInfo.ANY_7, JREInfo.ANY_8})
    public static CharBuffer subSequence_CharBuffer(CharBuffer _this, int start, int end) {
        final CharBufferProxy buffer = getProxy(_this).subSequence(start, end);
        return newHeapCharBuffer(buffer);
    }

    @InvokeHookFor(method="java/nio/CharBuffer.order()Ljava/nio/ByteOrder;")
    public static ByteOrder order(CharBuffer _this) {
        return getProxy(_this).order();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.capacity()I")
    public static int capacity(CharBuffer _this) {
        return getProxy(_this).capacity();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.position()I")
    public static int position(CharBuffer _this) {
        return getProxy(_this).position();
    }

    /**
     * The hooked descriptor declares a Buffer return; handing back _this, a CharBuffer, satisfies
     * that return type.
     */
    @InvokeHookFor(method="java/nio/CharBuffer.position(I)Ljava/nio/Buffer;")
    public static CharBuffer position(CharBuffer _this, int shadow) {
        getProxy(_this).position(shadow);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.limit()I")
    public static int limit(CharBuffer _this) {
        return getProxy(_this).limit();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.limit(I)Ljava/nio/Buffer;")
    public static CharBuffer limit(CharBuffer _this, int shadow) {
        getProxy(_this).limit(shadow);
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.mark()Ljava/nio/Buffer;")
    public static CharBuffer mark(CharBuffer _this) {
        getProxy(_this).mark();
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.reset()Ljava/nio/Buffer;")
    public static CharBuffer reset(CharBuffer _this) {
        getProxy(_this).reset();
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.clear()Ljava/nio/Buffer;")
    public static CharBuffer clear(CharBuffer _this) {
        getProxy(_this).clear();
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.flip()Ljava/nio/Buffer;")
    public static CharBuffer flip(CharBuffer _this) {
        getProxy(_this).flip();
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.rewind()Ljava/nio/Buffer;")
    public static CharBuffer rewind(CharBuffer _this) {
        getProxy(_this).rewind();
        return _this;
    }

    @InvokeHookFor(method="java/nio/CharBuffer.remaining()I")
    public static int remaining(CharBuffer _this) {
        return getProxy(_this).remaining();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.hasRemaining()Z")
    public static boolean hasRemaining(CharBuffer _this) {
        return getProxy(_this).hasRemaining();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.isReadOnly()Z")
    public static boolean isReadOnly(CharBuffer _this) {
        return getProxy(_this).isReadOnly();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.hasArray()Z")
    public static boolean hasArray(CharBuffer _this) {
        return getProxy(_this).hasArray();
    }

    /**
     * Hooks the Object-returning form of array(), answering with the same char array as the typed
     * array hook.
     */
    @InvokeHookFor(method="java/nio/CharBuffer.array()Ljava/lang/Object;")
    public static Object arrayObject(CharBuffer _this) {
        return getProxy(_this).array();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.arrayOffset()I")
    public static int arrayOffset(CharBuffer _this) {
        return getProxy(_this).arrayOffset();
    }

    @InvokeHookFor(method="java/nio/CharBuffer.isDirect()Z")
    public static boolean isDirect(CharBuffer _this) {
        // Directness comes from the proxy, not from the class of the shadow; a heap shadow made by
        // slice or duplicate may still report whatever its proxy reports.
        return getProxy(_this).isDirect();
    }
}
