/*
 * Wraps a CharBuffer with its own operations: bulk and single reads and writes, String and
 * CharSequence appends, and position-relative indexing. It also creates derived backends for
 * slices, duplicates, read-only copies and subsequences, each with this backend as parent and
 * sharing its characters. Unlike the byte wrapper, it can report byte order but cannot set it.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

import valvirel.core.config.VMLog;

@Inaccessible
public class CharBufferBackend extends BufferBackend
{
    /**
     * Holds the same object as the base class's buffer, kept with the CharBuffer type.
     */
    private CharBuffer charBuffer;

    public CharBufferBackend(final CharBuffer buf, final BufferBackend parentBuffer)
    {
        super(buf, parentBuffer);
        this.charBuffer = buf;
    }

// CharBuffer specific

    public final CharBuffer getCharBuffer()
    {
        final CharBuffer buf = this.charBuffer;

        if (buf != null)
            return buf;
        
        freedError();
        return null;
    }

    /**
     * Moves chars from this buffer into backend's buffer and returns how many moved, or -1 when
     * this buffer has none remaining.
     */
    public final int read(final CharBufferBackend backend) throws IOException
    {
        return getCharBuffer().read(backend.getCharBuffer());
    }

    public final void get(final char[] array, final int offset, final int length)
    {
        getCharBuffer().get(array, offset, length);
    }

    public final void get(final char[] array)
    {
        getCharBuffer().get(array);
    }

    public final void put(final CharBufferBackend backend)
    {
        getCharBuffer().put(backend.getCharBuffer());
    }

    public final void put(final char[] array, final int offset, final int length)
    {
        getCharBuffer().put(array, offset, length);
    }

    public final void put(final char[] array)
    {
        getCharBuffer().put(array);
    }

    /**
     * start and end index into str, not into the buffer, and end is exclusive; for example,
     * put("abcdef", 1, 4) writes bcd.
     */
    public final void put(final String str, final int start, final int end)
    {
        getCharBuffer().put(str, start, end);
    }

    public final void put(final String str)
    {
        getCharBuffer().put(str);
    }

    public final char[] array()
    {
        return getCharBuffer().array();
    }

    /**
     * Relative to the current position: length equals remaining, and charAt(0) is the char at the
     * position.
     */
    public final int length()
    {
        return getCharBuffer().length();
    }

    public final char charAt(final int index)
    {
        return getCharBuffer().charAt(index);
    }

    /**
     * A null csq appends the four characters "null". The buffer returned by CharBuffer.append is
     * dropped.
     */
    public final void append(final CharSequence csq)
    {
        getCharBuffer().append(csq);
    }

    public void append(final CharBufferBackend bufferBackend)
    {
        getCharBuffer().append(bufferBackend.getCharBuffer());
    }

    /**
     * start and end index into csq; for a CharBuffer argument they count from that buffer's
     * position.
     */
    public final void append(final CharSequence csq, final int start, final int end)
    {
        getCharBuffer().append(csq, start, end);
    }

    public void append(final CharBufferBackend bufferBackend, final int start, final int end)
    {
        getCharBuffer().append(bufferBackend.getCharBuffer(), start, end);
    }

    public final void append(final char c)
    {
        getCharBuffer().append(c);
    }

    public final CharBufferBackend slice()
    {
        return new CharBufferBackend(getCharBuffer().slice(), this);
    }

    public final CharBufferBackend duplicate()
    {
        return new CharBufferBackend(getCharBuffer().duplicate(), this);
    }

    public final CharBufferBackend asReadOnlyBuffer()
    {
        return new CharBufferBackend(getCharBuffer().asReadOnlyBuffer(), this);
    }

    public final char get()
    {
        return getCharBuffer().get();
    }

    public final void put(final char c)
    {
        getCharBuffer().put(c);
    }

    public final char get(final int index)
    {
        return getCharBuffer().get(index);
    }

    public final void put(final int index, final char c)
    {
        getCharBuffer().put(index, c);
    }

    public final void compact()
    {
        getCharBuffer().compact();
    }

    /**
     * start and end count from the current position, and the result shares this buffer's
     * characters.
     */
    public final CharBufferBackend subSequence(final int start, final int end)
    {
        final CharSequence newBuffer = getCharBuffer().subSequence(start, end);

        if (newBuffer instanceof CharBuffer)
            return new CharBufferBackend((CharBuffer) newBuffer, this);

        // Reached only if subSequence yields something other than a CharBuffer; after logging,
        // InternalError is thrown.
        VMLog.__assert(false, "should not happen");
        throw new InternalError("Unexpected error");
    }

    /**
     * A char view made from a ByteBuffer reports the order it took at creation; a heap buffer
     * reports the platform's native order.
     */
    public final boolean order()
    {
        final ByteOrder order = getCharBuffer().order();

        return order == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Compares the remaining chars of both buffers lexicographically, each from its own position.
     */
    public final int compareTo(final CharBufferBackend backend)
    {
        return getCharBuffer().compareTo(backend.getCharBuffer());
    }
}
