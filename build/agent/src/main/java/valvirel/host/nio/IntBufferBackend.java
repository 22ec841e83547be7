/*
 * Wraps an IntBuffer for bulk and single reads and writes, byte-order reporting, comparison and
 * derived backends that share its ints. The constructor is package-private, so code outside this
 * package reaches it through ByteBufferBackend.asIntBuffer or through slice, duplicate and
 * asReadOnlyBuffer.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

@Inaccessible
public class IntBufferBackend extends BufferBackend
{
    /**
     * Refers to the same object as the base class's buffer, typed as IntBuffer.
     */
    IntBuffer intBuffer;

    IntBufferBackend(final IntBuffer buf, final BufferBackend parentBuffer)
    {
        super(buf, parentBuffer);
        this.intBuffer = buf;
    }

// IntBuffer specific

    public final IntBuffer getIntBuffer()
    {
        final IntBuffer buf = this.intBuffer;

        if (buf != null)
            return buf;

        freedError();
        return null;
    }

    public final void get(final int[] array, final int offset, final int length)
    {
        getIntBuffer().get(array, offset, length);
    }

    /**
     * Transfers exactly array.length ints or throws BufferUnderflowException without reading any.
     */
    public final void get(final int[] array)
    {
        getIntBuffer().get(array);
    }

    public final void put(final IntBufferBackend backend)
    {
        getIntBuffer().put(backend.getIntBuffer());
    }

    public final void put(final int[] array, final int offset, final int length)
    {
        getIntBuffer().put(array, offset, length);
    }

    public final void put(final int[] array)
    {
        getIntBuffer().put(array);
    }

    /**
     * Only heap buffers that are not read-only have an accessible array; a view over a ByteBuffer
     * throws instead.
     */
    public final int[] array()
    {
        return getIntBuffer().array();
    }

    public final IntBufferBackend slice()
    {
        return new IntBufferBackend(getIntBuffer().slice(), this);
    }

    public final IntBufferBackend duplicate()
    {
        return new IntBufferBackend(getIntBuffer().duplicate(), this);
    }

    public final IntBufferBackend asReadOnlyBuffer()
    {
        return new IntBufferBackend(getIntBuffer().asReadOnlyBuffer(), this);
    }

    public final int get()
    {
        return getIntBuffer().get();
    }

    public final void put(final int value)
    {
        getIntBuffer().put(value);
    }

    public final int get(final int index)
    {
        return getIntBuffer().get(index);
    }

    public final void put(final int index, final int value)
    {
        getIntBuffer().put(index, value);
    }

    /**
     * For example, position 1 and limit 4 move 3 ints to index 0 and leave position 3.
     */
    public final void compact()
    {
        getIntBuffer().compact();
    }

    public final boolean order()
    {
        final ByteOrder order = getIntBuffer().order();

        return order == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Elements compare as signed ints over the remaining range of each buffer.
     */
    public final int compareTo(final IntBufferBackend backend)
    {
        return getIntBuffer().compareTo(backend.getIntBuffer());
    }
}
