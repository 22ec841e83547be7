/*
 * Exposes java.nio.ByteBuffer operations to code that holds buffers only as Object, by casting
 * each argument to ByteBuffer and delegating. An argument of any other type fails with
 * ClassCastException.
 */
package valvirel.handle.access;

import java.nio.ByteBuffer;

import valvirel.core.access.ByteBufferAccess;

@SuppressWarnings("unused")
public class GuestByteBufferAccess extends ByteBufferAccess {

    @Override
    public int position(Object buffer) {
        return ((ByteBuffer)buffer).position();
    }

    @Override
    public Object position(Object buffer, int p) {
        // Returns the same buffer. The new position must lie between zero and the limit, otherwise
        // IllegalArgumentException is thrown.
        return ((ByteBuffer)buffer).position(p);
    }

    @Override
    public int arrayOffset(Object buffer) {
        return ((ByteBuffer)buffer).arrayOffset();
    }

    @Override
    public int remaining(Object buffer) {
        return ((ByteBuffer)buffer).remaining();
    }

    @Override
    public boolean hasArray(Object buffer) {
        return ((ByteBuffer)buffer).hasArray();
    }

    @Override
    public Object array(Object buffer) {
        // Throws unless the buffer is array-backed and writable, so test hasArray first. Buffer
        // position zero sits at array index arrayOffset.
        return ((ByteBuffer)buffer).array();
    }

    @Override
    public Object get(Object buffer, byte[] bytes) {
        // A relative bulk get fills the whole array and advances position by bytes.length. It
        // throws BufferUnderflowException when fewer bytes remain.
        return ((ByteBuffer)buffer).get(bytes);
    }

}
