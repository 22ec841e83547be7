/*
 * Abstract proxy for float buffers whose static factories ask the shared __nio_backend for a
 * FloatBufferBackend and pick DirectFloatBufferProxy or HeapFloatBufferProxy from the backend's
 * isDirect answer. Bulk transfers, array access, toString, hashCode, equals and compareTo go
 * straight to that backend. Single-element access, views, compact and order are left to
 * subclasses.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;

import valvirel.core.config.VMLog;
import valvirel.host.nio.FloatBufferBackend;

@Inaccessible
public abstract class FloatBufferProxy extends BufferProxy {

  /**
   * Same backend passed to the superclass, kept with its float type so float-specific calls need
   * no cast; put, equals and compareTo read the other proxy's copy directly.
   */
  FloatBufferBackend __float_backend;

  FloatBufferProxy(FloatBufferBackend backend, DirectByteBufferProxy.Deallocator dealloc) {
    super(backend, dealloc);
    __float_backend = backend;
  }

  public static FloatBufferProxy
  allocate(int length)
  {
    // Checked before allocating; length 0 passes and yields an empty array.
    if (length < 0) throw new IllegalArgumentException();

    float[] array = new float[length];
    FloatBufferBackend backend = __nio_backend.wrap_float(array);

    // The proxy subclass follows the backend: a backend reporting isDirect gets
    // DirectFloatBufferProxy with null for its extra arguments, otherwise HeapFloatBufferProxy.
    if (backend.isDirect()) {
      return new DirectFloatBufferProxy(backend, null, null);
    }

    return new HeapFloatBufferProxy(backend, null);
  }

  public static FloatBufferProxy
  wrap(float[] array, int pos, int length)
  {
    FloatBufferBackend backend
      = __nio_backend.wrap_float(array, pos, length);

    if (backend.isDirect()) {
      return new DirectFloatBufferProxy(backend, null, null);
    }

    return new HeapFloatBufferProxy(backend, null);
  }

  public static FloatBufferProxy
  wrap(float[] array)
  {
    FloatBufferBackend backend = __nio_backend.wrap_float(array);

    if (backend.isDirect()) {
      return new DirectFloatBufferProxy(backend, null, null);
    }

    return new HeapFloatBufferProxy(backend, null);
  }


  // -- Bulk get operations --
  public FloatBufferProxy
  get(float[] dst, int pos, int length)
  {
    __float_backend.get(dst, pos, length);
    return this;
  }

  public FloatBufferProxy
  get(float[] dst)
  {
    __float_backend.get(dst);
    return this;
  }


  // -- Bulk put operations --
  public FloatBufferProxy
  put(FloatBufferProxy src)
  {
    final FloatBufferBackend srcbuf = src.__float_backend;
    // A null source backend is treated as a broken invariant: it is logged as an assertion failure
    // and the call ends in InternalError rather than a NullPointerException.
    if (srcbuf != null) {
      __float_backend.put(srcbuf);
      return this;
    }
    VMLog.__assert(false, "should not happen");
    throw new InternalError("Unexpected error");
  }

  public FloatBufferProxy
  put(float[] src, int pos, int length)
  {
    __float_backend.put(src, pos, length);
    return this;
  }

  public final FloatBufferProxy
  put(float[] src)
  {
    __float_backend.put(src);
    return this;
  }

  @Override
  public final boolean hasArray()
  {
    return __float_backend.hasArray();
  }

  @Override
  public final float[]
  array()
  {
    return __float_backend.array();
  }

  @Override
  public final int
  arrayOffset()
  {
    return __float_backend.arrayOffset();
  }

  @Override
  public String
  toString()
  {
    return __float_backend.__toString();
  }

  @Override
  public int
  hashCode()
  {
    return __float_backend.__hashCode();
  }

  @Override
  public boolean
  equals(Object other)
  {
    if (other == this) return true;
    if (other instanceof FloatBufferProxy) {
      final FloatBufferProxy that = (FloatBufferProxy) other;
      final FloatBufferBackend thatbuf = that.__float_backend;
      // A peer proxy without a float backend logs an assertion failure and then compares unequal
      // rather than throwing.
      if (thatbuf != null) {
        return __float_backend.__equals(thatbuf);
      }
      VMLog.__assert(false, "should not happen");
    }
    return false;
  }

  public int
  compareTo(FloatBufferProxy other)
  {
    final FloatBufferBackend thatbuf = other.__float_backend;
    if (thatbuf != null) {
      // The raw backend result passes through getCompareToResult before it is returned.
      return getCompareToResult(__float_backend.compareTo(thatbuf));
    }
    VMLog.__assert(false, "should not happen");
    throw new InternalError("Unexpected error");
  }

  @Override
  public int
  compareTo(Object other)
  {
    // A null argument reaches getClass and throws NullPointerException; any non-proxy gets a
    // ClassCastException naming java.nio.FloatBuffer as the target type.
    if (other instanceof FloatBufferProxy) {
      return compareTo((FloatBufferProxy) other);
    }

    String msg = other.getClass().getName()
      + " cannot be cast to "
      + java.nio.FloatBuffer.class.getName();
    throw new ClassCastException(msg);
  }


  public abstract FloatBufferProxy
  slice();

  public abstract FloatBufferProxy
  duplicate();

  public abstract FloatBufferProxy
  asReadOnlyBuffer();


  public abstract float
  get();

  public abstract FloatBufferProxy
  put(float f);

  public abstract float
  get(int index);

  public abstract FloatBufferProxy
  put(int index, float f);

  public abstract FloatBufferProxy
  compact();

  @Override
  public abstract boolean
  isDirect();

  public abstract ByteOrder
  order();

}
