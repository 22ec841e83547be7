/*
 * Stands in for java.nio.Buffer methods by finding the BufferProxy kept in each buffer's Tag and
 * forwarding the call to it. The MethodHookFor variants receive a Tag but ignore it and look the
 * proxy up again from the buffer, while the InvokeHookFor variants take the buffer as their first
 * argument. Setter-style hooks return the guest buffer itself rather than the proxy, so chained
 * calls keep operating on the guest object. A proxy is created on first use only for direct byte
 * buffers; any other buffer reaching a hook without a proxy fails the self-test and throws
 * InternalError.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.Buffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.privileged.BufferAccessor;

/**
 * Hooks for the methods of java.nio.Buffer. Each hook looks up the {@link BufferProxy}
 * stored in the buffer's {@link Tag} (creating it lazily for direct byte buffers) and
 * forwards the call to it.
 */
@Inaccessible
public class NioBufferHooks {

	private static BufferProxy getProxy(Buffer impl, Tag tag) {
		BufferProxy proxy = (BufferProxy)tag.reference;
		// A new proxy is made only when the tag holds nothing yet; later calls reuse the stored
		// one.
		if (proxy == null)
			proxy = newLazyProxy(impl, tag);
		// a direct proxy without an address needs its fields refreshed from the guest buffer
		if (proxy.isDirect() && proxy.address == 0)
			proxy.resetDirectFields(impl);
		return proxy;
	}
	
	/**
	 * Builds a DirectByteBufferProxy from the address and capacity read out of the guest buffer,
	 * stores it in the tag before returning so the next lookup finds it, and links it back to the
	 * guest buffer through guestBuffer.
	 */
	private static BufferProxy newLazyProxy(Buffer impl, Tag tag) {
		if (ByteBufferHooks.isDirectByteBufferType(impl)) {
			BufferProxy proxy = new DirectByteBufferProxy(BufferAccessor.getAddress(impl), BufferAccessor.getCapacity(impl));
			tag.reference = proxy;
			proxy.guestBuffer = impl;
			return proxy;
		}
		// Buffers of any other type have no lazy path: the self-test failure is reported and
		// InternalError is thrown.
		BuiltInSelfTest.IO.fail("unknown buffer type");
		throw new InternalError("unknown buffer type");
	}
	
	/**
	 * Public lookup used by all hooks below, including for the second buffer in equals and
	 * compareTo.
	 */
	public static BufferProxy getProxy(Buffer impl) {
		Tag tag = TagAccessor.getTag(impl);
		return getProxy(impl, tag);		
	}
	
	/**
	 * Replaces the class initializer with nothing; neither parameter is used.
	 */
	@MethodHookFor(method = "java/nio/Buffer.<clinit>()V")
	public static void clinit(Tag tag, Class<?> ignore) {
		// nop
	}
	
	@MethodHookFor(method = "java/nio/Buffer.capacity()I")
	public static int capacity(Tag tag, Buffer impl) {
		// The tag parameter is not consulted; getProxy fetches the tag again from impl.
		return getProxy(impl).capacity();
	}
	
	@MethodHookFor(method = "java/nio/Buffer.position()I")
	public static int position(Tag tag, Buffer impl) {
		return getProxy(impl).position();
	}

	@MethodHookFor(method = "java/nio/Buffer.position(I)Ljava/nio/Buffer;")
	public static Buffer position(Tag tag, Buffer impl, int pos) {
		// The proxy updates its own position, and the guest buffer is returned to match the Buffer
		// return type of the hooked method.
		getProxy(impl).position(pos);
		return impl;
	}

	@MethodHookFor(method = "java/nio/Buffer.limit()I")
	public static int limit(Tag tag, Buffer impl) {
		return getProxy(impl).limit();
	}


	@MethodHookFor(method = "java/nio/Buffer.limit(I)Ljava/nio/Buffer;")
	public static Buffer limit(Tag tag, Buffer impl, int val) {
		getProxy(impl).limit(val);
		return impl;
	}


	@MethodHookFor(method = "java/nio/Buffer.mark()Ljava/nio/Buffer;")
	public static Buffer mark(Tag tag, Buffer impl) {
		getProxy(impl).mark();
		return impl;
	}

	@MethodHookFor(method = "java/nio/Buffer.reset()Ljava/nio/Buffer;")
	public static Buffer reset(Tag tag, Buffer impl) {
		getProxy(impl).reset();
		return impl;
	}
	
	@MethodHookFor(method = "java/nio/Buffer.clear()Ljava/nio/Buffer;")
	public static Buffer clear(Tag tag, Buffer impl) {
		getProxy(impl).clear();
		return impl;
	}
	

	@MethodHookFor(method = "java/nio/Buffer.flip()Ljava/nio/Buffer;")
	public static Buffer flip(Tag tag, Buffer impl) {
		getProxy(impl).flip();
		return impl;
	}
	

	@MethodHookFor(method = "java/nio/Buffer.rewind()Ljava/nio/Buffer;")
	public static Buffer rewind(Tag tag, Buffer impl) {
		getProxy(impl).rewind();
		return impl;
	}
	
	@MethodHookFor(method = "java/nio/Buffer.remaining()I")
	public static int remaining(Tag tag, Buffer impl) {
		return getProxy(impl).remaining();
	}
	
	@MethodHookFor(method = "java/nio/Buffer.hasRemaining()Z")
	public static boolean hasRemaining(Tag tag, Buffer impl) {
		return getProxy(impl).hasRemaining();
	}

	/**
	 * Call-site hooks for the same methods; they mirror the MethodHookFor versions above but
	 * receive the buffer directly.
	 */
	@InvokeHookFor(method = "java/nio/Buffer.capacity()I")
	public static int capacity(Buffer impl) {
		return getProxy(impl).capacity();
	}
	
	@InvokeHookFor(method = "java/nio/Buffer.position()I")
	public static int position(Buffer impl) {
		return getProxy(impl).position();
	}

	@InvokeHookFor(method = "java/nio/Buffer.position(I)Ljava/nio/Buffer;")
	public static Buffer position(Buffer impl, int pos) {
		getProxy(impl).position(pos);
		return impl;
	}

	@InvokeHookFor(method = "java/nio/Buffer.limit()I")
	public static int limit(Buffer impl) {
		return getProxy(impl).limit();
	}


	@InvokeHookFor(method = "java/nio/Buffer.limit(I)Ljava/nio/Buffer;")
	public static Buffer limit(Buffer impl, int val) {
		getProxy(impl).limit(val);
		return impl;
	}


	@InvokeHookFor(method = "java/nio/Buffer.mark()Ljava/nio/Buffer;")
	public static Buffer mark(Buffer impl) {
		getProxy(impl).mark();
		return impl;
	}

	@InvokeHookFor(method = "java/nio/Buffer.reset()Ljava/nio/Buffer;")
	public static Buffer reset(Buffer impl) {
		getProxy(impl).reset();
		return impl;
	}
	
	@InvokeHookFor(method = "java/nio/Buffer.clear()Ljava/nio/Buffer;")
	public static Buffer clear(Buffer impl) {
		getProxy(impl).clear();
		return impl;
	}
	

	@InvokeHookFor(method = "java/nio/Buffer.flip()Ljava/nio/Buffer;")
	public static Buffer flip(Buffer impl) {
		getProxy(impl).flip();
		return impl;
	}

	@InvokeHookFor(method = "java/nio/Buffer.rewind()Ljava/nio/Buffer;")
	public static Buffer rewind(Buffer impl) {
		getProxy(impl).rewind();
		return impl;
	}
	
	@InvokeHookFor(method = "java/nio/Buffer.remaining()I")
	public static int remaining(Buffer impl) {
		return getProxy(impl).remaining();
	}

	@InvokeHookFor(method = "java/nio/Buffer.hasRemaining()Z")
	public static boolean hasRemaining(Buffer impl) {
		return getProxy(impl).hasRemaining();
	}

	/**
	 * Read-only, array and direct queries exist only as call-site hooks and are answered entirely
	 * by the proxy.
	 */
	@InvokeHookFor(method = "java/nio/Buffer.isReadOnly()Z")
	public static boolean isReadOnly(Buffer impl) {
		return getProxy(impl).isReadOnly();
	}


    @InvokeHookFor(method = "java/nio/Buffer.hasArray()Z")
    public static boolean hasArray(Buffer impl) {
	    return getProxy(impl).hasArray();
	}

    @InvokeHookFor(method = "java/nio/Buffer.array()Ljava/lang/Object;")
    public static Object array(Buffer impl) {
	    return getProxy(impl).array();
	}

    @InvokeHookFor(method = "java/nio/Buffer.arrayOffset()I")
    public static int arrayOffset(Buffer impl) {
	    return getProxy(impl).arrayOffset();
	}

    @InvokeHookFor(method = "java/nio/Buffer.isDirect()Z")
    public static boolean isDirect(Buffer impl) {
	    return getProxy(impl).isDirect();
	}


    @InvokeHookFor(method = "java/nio/Buffer.toString()Ljava/lang/String;")
    public static String toString(Buffer impl) {
	    // Text, hash and comparisons all come from the proxy, so two guest buffers agree exactly
	    // when their proxies agree.
	    return getProxy(impl).toString();
	}

    @InvokeHookFor(method = "java/nio/Buffer.hashCode()I")
    public static int hashCode(Buffer impl) {
	    return getProxy(impl).hashCode();
	}

    @InvokeHookFor(method = "java/nio/Buffer.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Buffer impl, Object other) {
		// Identity returns true without touching any proxy; another Buffer is compared through
		// both proxies, which may create one lazily for the other buffer; null or non-Buffer
		// values give false.
		if (other == impl)
			return true;
		if (other instanceof Buffer)
	        return getProxy(impl).equals(getProxy((Buffer)other));
		return false;
	}

    @InvokeHookFor(method = "java/nio/Buffer.compareTo(Ljava/nio/Buffer;)I")
    public static int compareTo(Buffer impl, Buffer other) {
	    // Both proxies are looked up, so the other buffer must be of a type getProxy can handle.
	    return getProxy(impl).compareTo(getProxy(other));
	}

    @InvokeHookFor(method = "java/nio/Buffer.compareTo(Ljava/lang/Object;)I")
    public static int compareTo(Buffer impl, Object other) {
		// A non-Buffer argument raises ClassCastException naming java.nio.Buffer; a null argument
		// fails at other.getClass() with NullPointerException.
		if (other instanceof Buffer)
			return getProxy(impl).compareTo(getProxy((Buffer)other));
		else
			throw new ClassCastException(
					other.getClass().getName() + " cannot be cast to " + Buffer.class.getName());
	}
}
