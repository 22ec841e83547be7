/*
 * Redirects guest calls to java.nio.FloatBuffer methods to a FloatBufferProxy that does the buffer
 * work, matching each hook to the method descriptor in its InvokeHookFor annotation. Creation
 * hooks (allocate, wrap, slice, duplicate, asReadOnlyBuffer) build a proxy first and hand it to
 * newFloatBuffer. newFloatBuffer makes a guest java/nio/HeapFloatBuffer object, copies address and
 * capacity from the proxy, and links the two both ways. Every other hook resolves its receiver
 * with getProxy and calls the matching proxy method. It then returns that method's value, or
 * returns the guest receiver so chained calls keep operating on the guest object.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.privileged.BufferAccessor;

/**
 * @see NioBufferHooks
 */
@Inaccessible
public class FloatBufferHooks {

  /**
   * Casts whatever NioBufferHooks returns for this buffer; a proxy that is not a FloatBufferProxy
   * fails here with ClassCastException.
   */
  public static FloatBufferProxy getProxy(java.nio.FloatBuffer impl) {
    return (FloatBufferProxy) NioBufferHooks.getProxy(impl);
  }

  /**
   * Handle on the guest class java/nio/HeapFloatBuffer, registered with the IO self-test group;
   * newFloatBuffer uses it as the concrete class for every buffer it creates, whether the proxy is
   * heap or direct.
   */
  private static final
    ObjectAccess<java.nio.FloatBuffer> HEAP_FLOAT_BUFFER
      = new ObjectAccess<java.nio.FloatBuffer>(
          BuiltInSelfTest.IO, "java/nio/HeapFloatBuffer"
        );

  static java.nio.FloatBuffer
  newFloatBuffer(FloatBufferProxy proxy)
  {
    // The object comes from allocateInstance, not from a FloatBuffer constructor, so address and
    // capacity are set by hand in the next two calls.
    java.nio.FloatBuffer impl = HEAP_FLOAT_BUFFER.allocateInstance();

    BufferAccessor.setAddress(impl, proxy.address);
    BufferAccessor.setCapacity(impl, proxy.capacity);

    // The Tag reference points the guest object at its proxy, and proxy.guestBuffer below points
    // back, so each side can reach the other.
    Tag header = TagAccessor.getTag(impl);
    header.reference = proxy;

    proxy.guestBuffer = impl;

    return impl;
  }


  /**
   * Hook for the FloatBuffer static initializer; its body is empty and ignores both the Tag and
   * the class.
   */
  @MethodHookFor(method="java/nio/FloatBuffer.<clinit>()V")
  public static void
  clinit(Tag header, Class<?> cls) {}

  @InvokeHookFor(method="java/nio/FloatBuffer.allocate(I)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  allocate(int length)
  {
    // FloatBufferProxy.allocate rejects a negative length with IllegalArgumentException before any
    // guest object is made.
    FloatBufferProxy proxy = FloatBufferProxy.allocate(length);
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.wrap([FII)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  wrap(float[] array, int pos, int length)
  {
    // Offset and length checks are left to the backend wrap call; the guest object's capacity is
    // then taken from the resulting proxy.
    FloatBufferProxy proxy = FloatBufferProxy.wrap(array, pos, length);
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.wrap([F)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  wrap(float[] array)
  {
    FloatBufferProxy proxy = FloatBufferProxy.wrap(array);
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.get([FII)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  get(java.nio.FloatBuffer this_, float[] dst, int pos, int length)
  {
    getProxy(this_).get(dst, pos, length);
    // Returns the guest receiver, not the proxy, so FloatBuffer-style chaining continues on the
    // guest object; the mutating hooks below follow the same pattern.
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.get([F)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  get(java.nio.FloatBuffer this_, float[] dst)
  {
    getProxy(this_).get(dst);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.put(Ljava/nio/FloatBuffer;)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  put(java.nio.FloatBuffer this_, java.nio.FloatBuffer src)
  {
    // Both receiver and source are resolved to proxies; a source proxy without a float backend
    // makes the proxy throw InternalError.
    getProxy(this_).put(getProxy(src));
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.put([FII)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  put(java.nio.FloatBuffer this_, float[] src, int pos, int length)
  {
    getProxy(this_).put(src, pos, length);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.put([F)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  put(java.nio.FloatBuffer this_, float[] src)
  {
    getProxy(this_).put(src);
    return this_;
  }

  /**
   * array() is hooked twice, here with the float[] descriptor and in arrayObject with the Object
   * descriptor; both return the same proxy.array().
   */
  @InvokeHookFor(method="java/nio/FloatBuffer.array()[F")
  public static float[]
  array(java.nio.FloatBuffer this_)
  {
    final FloatBufferProxy proxy = getProxy(this_);
    return proxy.array();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.toString()Ljava/lang/String;")
  public static String
  toString(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).toString();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.hashCode()I")
  public static int
  hashCode(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).hashCode();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.equals(Ljava/lang/Object;)Z")
  public static boolean
  equals(java.nio.FloatBuffer this_, Object ob)
  {
    // Identity shortcut first; a null or non-FloatBuffer argument falls through to false because
    // instanceof rejects null.
    if (ob == this_) return true;
    if (ob instanceof java.nio.FloatBuffer) {
      return getProxy(this_).equals(getProxy((java.nio.FloatBuffer) ob));
    }
    return false;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.compareTo(Ljava/nio/FloatBuffer;)I")
  public static int
  compareTo(java.nio.FloatBuffer this_, java.nio.FloatBuffer that)
  {
    return getProxy(this_).compareTo(getProxy(that));
  }

  /**
   * This Object overload is hooked only for the JRE levels listed in jre.
   */
  @InvokeHookFor(
      method="java/nio/FloatBuffer.compareTo(Ljava/lang/Object;)I",
      jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7}
    )
  public static int
  compareTo(java.nio.FloatBuffer this_, Object that)
  {
    if (that instanceof java.nio.FloatBuffer) {
      java.nio.FloatBuffer ob = (java.nio.FloatBuffer) that;
      return getProxy(this_).compareTo(getProxy(ob));
    }
    // A null argument fails before this with NullPointerException from getClass; other types get a
    // ClassCastException naming both classes, e.g. "java.lang.String cannot be cast to
    // java.nio.FloatBuffer".
    String msg = that.getClass().getName()
      + " cannot be cast to "
      + java.nio.FloatBuffer.class.getName();
    throw new ClassCastException(msg);
 }

  @InvokeHookFor(method="java/nio/FloatBuffer.slice()Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  slice(java.nio.FloatBuffer this_)
  {
    // slice, duplicate and asReadOnlyBuffer each yield a fresh proxy, so unlike the mutating hooks
    // they need a new guest object from newFloatBuffer.
    FloatBufferProxy proxy = getProxy(this_).slice();
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.duplicate()Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  duplicate(java.nio.FloatBuffer this_)
  {
    FloatBufferProxy proxy = getProxy(this_).duplicate();
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.asReadOnlyBuffer()Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  asReadOnlyBuffer(java.nio.FloatBuffer this_)
  {
    FloatBufferProxy proxy = getProxy(this_).asReadOnlyBuffer();
    return newFloatBuffer(proxy);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.get()F")
  public static float
  get(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).get();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.put(F)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  put(java.nio.FloatBuffer this_, float f)
  {
    getProxy(this_).put(f);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.get(I)F")
  public static float
  get(java.nio.FloatBuffer this_, int index)
  {
    return getProxy(this_).get(index);
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.put(IF)Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  put(java.nio.FloatBuffer this_, int index, float f)
  {
    getProxy(this_).put(index, f);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.compact()Ljava/nio/FloatBuffer;")
  public static java.nio.FloatBuffer
  compact(java.nio.FloatBuffer this_)
  {
    // Whatever proxy compact returns is dropped; the hook returns the receiver.
    getProxy(this_).compact();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.order()Ljava/nio/ByteOrder;")
  public static ByteOrder
  order(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).order();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.capacity()I")
  public static int
  capacity(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).capacity();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.position()I")
  public static int
  position(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).position();
  }

  /**
   * The hooked descriptor returns Buffer; returning the FloatBuffer receiver satisfies it.
   */
  @InvokeHookFor(method="java/nio/FloatBuffer.position(I)Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  position(java.nio.FloatBuffer this_, int newPosition)
  {
    getProxy(this_).position(newPosition);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.limit()I")
  public static int
  limit(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).limit();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.limit(I)Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  limit(java.nio.FloatBuffer this_, int newLimit)
  {
    getProxy(this_).limit(newLimit);
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.mark()Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  mark(java.nio.FloatBuffer this_)
  {
    getProxy(this_).mark();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.reset()Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  reset(java.nio.FloatBuffer this_)
  {
    getProxy(this_).reset();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.clear()Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  clear(java.nio.FloatBuffer this_)
  {
    getProxy(this_).clear();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.flip()Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  flip(java.nio.FloatBuffer this_)
  {
    getProxy(this_).flip();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.rewind()Ljava/nio/Buffer;")
  public static java.nio.FloatBuffer
  rewind(java.nio.FloatBuffer this_)
  {
    getProxy(this_).rewind();
    return this_;
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.remaining()I")
  public static int
  remaining(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).remaining();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.hasRemaining()Z")
  public static boolean
  hasRemaining(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).hasRemaining();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.isReadOnly()Z")
  public static boolean
  isReadOnly(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).isReadOnly();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.hasArray()Z")
  public static boolean
  hasArray(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).hasArray();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.array()Ljava/lang/Object;")
  public static Object
  arrayObject(java.nio.FloatBuffer this_)
  {
    final FloatBufferProxy proxy = getProxy(this_);
    return proxy.array();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.arrayOffset()I")
  public static int
  arrayOffset(java.nio.FloatBuffer this_)
  {
    return getProxy(this_).arrayOffset();
  }

  @InvokeHookFor(method="java/nio/FloatBuffer.isDirect()Z")
  public static boolean
  isDirect(java.nio.FloatBuffer this_)
  {
    // Answers from the proxy, not from the guest object's class, which is HeapFloatBuffer for
    // every buffer built by newFloatBuffer.
    return getProxy(this_).isDirect();
  }

}
