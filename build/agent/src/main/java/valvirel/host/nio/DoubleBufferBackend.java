/*
 * Wraps a DoubleBuffer for bulk and single reads and writes, byte-order reporting, comparison and
 * derived backends that share content. The constructor is package-private, so code outside this
 * package gets instances from ByteBufferBackend.asDoubleBuffer or from slice, duplicate and
 * asReadOnlyBuffer on an existing backend.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

@Inaccessible
public class DoubleBufferBackend extends BufferBackend
{
    /**
     * Holds the same object as the base class's buffer, typed as DoubleBuffer.
     */
    DoubleBuffer doubleBuffer;

    DoubleBufferBackend(final DoubleBuffer buf, final BufferBackend parentBuffer)
    {
        super(buf, parentBuffer);
        this.doubleBuffer = buf;
    }

// DoubleBuffer specific

    public final DoubleBuffer getDoubleBuffer()
    {
        final DoubleBuffer buf = this.doubleBuffer;

        if (buf != null)
            return buf;
        
        freedError();
        return null;
    }

    public final void get(final double[] array, final int offset, final int length)
    {
        getDoubleBuffer().get(array, offset, length);
    }

    /**
     * Fills the whole array from the current position. If fewer than array.length values remain,
     * BufferUnderflowException is thrown and nothing is read.
     */
    public final void get(final double[] array)
    {
        getDoubleBuffer().get(array);
    }

    public final void put(final DoubleBufferBackend backend)
    {
        getDoubleBuffer().put(backend.getDoubleBuffer());
    }

    public final void put(final double[] array, final int offset, final int length)
    {
        getDoubleBuffer().put(array, offset, length);
    }

    /**
     * Needs room for all of array.length values; otherwise BufferOverflowException is thrown and
     * nothing is written.
     */
    public final void put(final double[] array)
    {
        getDoubleBuffer().put(array);
    }

    public final double[] array()
    {
        return getDoubleBuffer().array();
    }

    public final DoubleBufferBackend slice()
    {
        return new DoubleBufferBackend(getDoubleBuffer().slice(), this);
    }

    public final DoubleBufferBackend duplicate()
    {
        return new DoubleBufferBackend(getDoubleBuffer().duplicate(), this);
    }

    public final DoubleBufferBackend asReadOnlyBuffer()
    {
        return new DoubleBufferBackend(getDoubleBuffer().asReadOnlyBuffer(), this);
    }

    public final double get()
    {
        return getDoubleBuffer().get();
    }

    public final void put(final double d)
    {
        getDoubleBuffer().put(d);
    }

    public final double get(final int index)
    {
        return getDoubleBuffer().get(index);
    }

    public final void put(final int index, final double d)
    {
        getDoubleBuffer().put(index, d);
    }

    /**
     * For example, position 2 and limit 5 move 3 doubles to index 0, leaving position 3 and the
     * limit at capacity.
     */
    public final void compact()
    {
        getDoubleBuffer().compact();
    }

    /**
     * true means little-endian; a view made from a ByteBuffer keeps the order that buffer had when
     * the view was made.
     */
    public final boolean order()
    {
        final ByteOrder order = getDoubleBuffer().order();

        return order == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining elements lexicographically, each buffer from its own position.
     */
    public final int compareTo(final DoubleBufferBackend backend)
    {
        return getDoubleBuffer().compareTo(backend.getDoubleBuffer());
    }
}
