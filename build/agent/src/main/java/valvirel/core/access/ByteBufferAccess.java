package valvirel.core.access;

import java.nio.ByteBuffer;

/**
 * ByteBuffer operations on buffers passed as Object.
 */
public class ByteBufferAccess extends Access {

  private static ByteBufferAccess access;

  public static void install(final ByteBufferAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static ByteBufferAccess get() {
    return access;
  }

  public int position(final Object buffer) {
    return ((ByteBuffer) buffer).position();
  }

  /** Sets the position and returns the buffer. */
  public Object position(final Object buffer, final int position) {
    return ((ByteBuffer) buffer).position(position);
  }

  public int arrayOffset(final Object buffer) {
    return ((ByteBuffer) buffer).arrayOffset();
  }

  public int remaining(final Object buffer) {
    return ((ByteBuffer) buffer).remaining();
  }

  public boolean hasArray(final Object buffer) {
    return ((ByteBuffer) buffer).hasArray();
  }

  public Object array(final Object buffer) {
    return ((ByteBuffer) buffer).array();
  }

  /** Fills bytes from the current position, which moves past them; returns the buffer. */
  public Object get(final Object buffer, final byte[] bytes) {
    return ((ByteBuffer) buffer).get(bytes);
  }
}
