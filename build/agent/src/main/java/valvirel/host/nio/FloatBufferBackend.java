/*
 * Wraps a FloatBuffer for bulk and single reads and writes, byte-order reporting, comparison and
 * derived backends. Derived backends keep this one as parent and share its floats. Outside this
 * package, instances come from ByteBufferBackend.asFloatBuffer or from derived backends, because
 * the constructor is package-private.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@Inaccessible
public class FloatBufferBackend extends BufferBackend
{
    /**
     * Refers to the same object as the base class's buffer, typed as FloatBuffer.
     */
    FloatBuffer floatBuffer;

    FloatBufferBackend(final FloatBuffer buf, final BufferBackend parentBuffer)
    {
        super(buf, parentBuffer);
        this.floatBuffer = buf;
    }

// FloatBuffer specific

    public final FloatBuffer getFloatBuffer()
    {
        final FloatBuffer buf = this.floatBuffer;

        if (buf != null)
            return buf;
        
        freedError();
        return null;
    }

    public final void get(final float[] array, final int offset, final int length)
    {
        getFloatBuffer().get(array, offset, length);
    }

    /**
     * Reads array.length floats or none at all: too few remaining throws BufferUnderflowException.
     */
    public final void get(final float[] array)
    {
        getFloatBuffer().get(array);
    }

    public final void put(final FloatBufferBackend backend)
    {
        getFloatBuffer().put(backend.getFloatBuffer());
    }

    public final void put(final float[] array, final int offset, final int length)
    {
        getFloatBuffer().put(array, offset, length);
    }

    /**
     * The whole array must fit in the remaining space; otherwise BufferOverflowException is
     * thrown.
     */
    public final void put(final float[] array)
    {
        getFloatBuffer().put(array);
    }

    public final float[] array()
    {
        return getFloatBuffer().array();
    }

    public final FloatBufferBackend slice()
    {
        return new FloatBufferBackend(getFloatBuffer().slice(), this);
    }

    public final FloatBufferBackend duplicate()
    {
        return new FloatBufferBackend(getFloatBuffer().duplicate(), this);
    }

    public final FloatBufferBackend asReadOnlyBuffer()
    {
        return new FloatBufferBackend(getFloatBuffer().asReadOnlyBuffer(), this);
    }

    public final float get()
    {
        return getFloatBuffer().get();
    }

    public final void put(final float f)
    {
        getFloatBuffer().put(f);
    }

    public final float get(final int index)
    {
        return getFloatBuffer().get(index);
    }

    public final void put(final int index, final float f)
    {
        getFloatBuffer().put(index, f);
    }

    /**
     * For example, with capacity 8, position 6 and limit 8, two floats move to index 0, and the
     * position becomes 2 and the limit 8.
     */
    public final void compact()
    {
        getFloatBuffer().compact();
    }

    /**
     * Byte order matters only for views over bytes; true means little-endian.
     */
    public final boolean order()
    {
        final ByteOrder order = getFloatBuffer().order();

        return order == ByteOrder.LITTLE_ENDIAN;
    }

    public final int compareTo(final FloatBufferBackend backend)
    {
        return getFloatBuffer().compareTo(backend.getFloatBuffer());
    }
}
