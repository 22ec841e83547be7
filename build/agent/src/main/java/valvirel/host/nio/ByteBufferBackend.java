/*
 * Adds the ByteBuffer operations to the shared wrapper: bulk and single reads and writes, and
 * reads and writes of char, short, int, long, float and double values. It also controls mapped
 * files and creates derived backends. Each derived backend (slice, duplicate, read-only or typed
 * view) wraps the new buffer and gets this backend as parent. It shares this buffer's bytes but
 * has its own position, limit and mark. Byte order crosses this API as a boolean, where true means
 * little-endian.
 */
package valvirel.host.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

import valvirel.core.config.VMLog;

@Inaccessible
public class ByteBufferBackend extends BufferBackend
{
    /**
     * Holds the same object as the base class's buffer, typed as ByteBuffer so that calls need no
     * cast.
     */
    private ByteBuffer byteBuffer;

    public ByteBufferBackend(final ByteBuffer buf, final BufferBackend parentBuffer)
    {
        super(buf, parentBuffer);
        this.byteBuffer = buf;
    }

// mapped buffer support

    public final boolean isLoaded()
    {
        final ByteBuffer buf = getByteBuffer();
        // A buffer that is not mapped counts as loaded, so heap and plain direct buffers give
        // true.
        boolean result = true;

        if (buf instanceof MappedByteBuffer)
            result = ((MappedByteBuffer) buf).isLoaded();

        return result;
    }

    public final void load()
    {
        // Has no effect for a buffer that is not a MappedByteBuffer.
        final ByteBuffer buf = getByteBuffer();

        if (buf instanceof MappedByteBuffer)
            ((MappedByteBuffer) buf).load();
    }

    public final void force()
    {
        final ByteBuffer buf = getByteBuffer();

        // As with load, a buffer that is not mapped is left alone.
        if (buf instanceof MappedByteBuffer)
            ((MappedByteBuffer) buf).force();
    }

    /**
     * The runtime type of the array is ByteBuffer[], although it is returned as Object[]. Storing
     * any other type into it throws ArrayStoreException.
     */
    public static final Object[] makeByteBuffer(final int len)
    {
        return new ByteBuffer[len];
    }

    /**
     * Stores the unwrapped ByteBuffer, not the backend itself; a freed source throws IOError
     * before anything is stored.
     */
    public static final void putByteBuffer(final Object[] array, final int index, final ByteBufferBackend from)
    {
        array[index] = from.getByteBuffer();
    }

// ByteBuffer specific

    public final ByteBuffer getByteBuffer()
    {
        final ByteBuffer buf = this.byteBuffer;

        if (buf != null)
            return buf;
        
        freedError();
        return null;
    }

    public void get(final byte[] array, final int offset, final int length)
    {
        getByteBuffer().get(array, offset, length);
    }

    public void get(final byte[] array)
    {
        getByteBuffer().get(array);
    }

    /**
     * Copies all of backend's remaining bytes and advances both positions. If this buffer has less
     * room, BufferOverflowException is thrown. Passing a backend that wraps this same buffer
     * throws IllegalArgumentException.
     */
    public void put(final ByteBufferBackend backend)
    {
        getByteBuffer().put(backend.getByteBuffer());
    }

    public void put(final byte[] a, final int off, final int len)
    {
        getByteBuffer().put(a, off, len);
    }

    public void put(final byte[] b)
    {
        getByteBuffer().put(b);
    }

    /**
     * Works only for writable heap buffers; direct ones throw UnsupportedOperationException and
     * read-only heap ones throw ReadOnlyBufferException.
     */
    public byte[] array()
    {
        return getByteBuffer().array();
    }

    public int compareTo(final ByteBufferBackend backend)
    {
        if (backend == null)
            VMLog.__assert(false, "should not be null");

        // Compares the remaining bytes of the two buffers lexicographically, each from its own
        // position, without moving either.
        return getByteBuffer().compareTo(backend.getByteBuffer());
    }

    /**
     * ByteOrder has only two values, so false here always means big-endian.
     */
    public boolean order()
    {
        final ByteOrder order = getByteBuffer().order();

        return order == ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Typed views made after this call use the new order; views made earlier keep the order they
     * were created with.
     */
    public void order(final boolean order)
    {
        getByteBuffer().order(order ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    /**
     * The slice starts at the current position. For example, position 4 and limit 10 give a slice
     * of capacity 6 whose index 0 is byte 4 here. Slice, duplicate and read-only copies of a
     * ByteBuffer start big-endian, whatever order this one uses.
     */
    public ByteBufferBackend slice()
    {
        return new ByteBufferBackend(getByteBuffer().slice(), this);
    }

    /**
     * Copies position, limit and mark at this moment; later moves on either buffer do not affect
     * the other.
     */
    public ByteBufferBackend duplicate()
    {
        return new ByteBufferBackend(getByteBuffer().duplicate(), this);
    }

    public ByteBufferBackend asReadOnlyBuffer()
    {
        return new ByteBufferBackend(getByteBuffer().asReadOnlyBuffer(), this);
    }

    public byte get()
    {
        return getByteBuffer().get();
    }

    public void put(byte b)
    {
        getByteBuffer().put(b);
    }

    public byte get(int index)
    {
        return getByteBuffer().get(index);
    }

    public void put(int index, byte value)
    {
        getByteBuffer().put(index, value);
    }

    /**
     * Moves the remaining bytes to index 0, sets the position just past them and sets the limit to
     * capacity. For example, position 3 and limit 8 leave 5 bytes and position 5.
     */
    public void compact()
    {
        getByteBuffer().compact();
    }

    /**
     * Multi-byte reads and writes use the current byte order. Relative forms advance the position
     * by the value's width: 2 for char and short, 4 for int and float, and 8 for long and double.
     */
    public char getChar()
    {
        return getByteBuffer().getChar();
    }

    public void putChar(char c)
    {
        getByteBuffer().putChar(c);
    }

    public char getChar(int index)
    {
        return getByteBuffer().getChar(index);
    }

    public void putChar(int index, char c)
    {
        getByteBuffer().putChar(index, c);
    }

    /**
     * The view covers the remaining bytes divided by two, rounded down; for example, 7 remaining
     * bytes give capacity 3. The view takes this buffer's byte order at the moment it is created.
     */
    public CharBufferBackend asCharBuffer()
    {
        return new CharBufferBackend(getByteBuffer().asCharBuffer(), this);
    }

    public short getShort()
    {
        return getByteBuffer().getShort();
    }

    public void putShort(short s)
    {
        getByteBuffer().putShort(s);
    }

    public short getShort(int index)
    {
        return getByteBuffer().getShort(index);
    }

    public void putShort(int index, short s)
    {
        getByteBuffer().putShort(index, s);
    }

    public ShortBufferBackend asShortBuffer()
    {
        return new ShortBufferBackend(getByteBuffer().asShortBuffer(), this);
    }

    public int getInt()
    {
        return getByteBuffer().getInt();
    }

    public void putInt(int value)
    {
        getByteBuffer().putInt(value);
    }

    public int getInt(int index)
    {
        return getByteBuffer().getInt(index);
    }

    public void putInt(int index, int value)
    {
        getByteBuffer().putInt(index, value);
    }

    /**
     * Capacity is the remaining bytes divided by 4, so 10 remaining bytes give 2 ints and the last
     * 2 bytes are unreachable through the view.
     */
    public IntBufferBackend asIntBuffer()
    {
        return new IntBufferBackend(getByteBuffer().asIntBuffer(), this);
    }

    public long getLong()
    {
        return getByteBuffer().getLong();
    }

    public void putLong(long l)
    {
        getByteBuffer().putLong(l);
    }

    public long getLong(int index)
    {
        return getByteBuffer().getLong(index);
    }

    public void putLong(int index, long l)
    {
        getByteBuffer().putLong(index, l);
    }

    public LongBufferBackend asLongBuffer()
    {
        return new LongBufferBackend(getByteBuffer().asLongBuffer(), this);
    }

    public float getFloat()
    {
        return getByteBuffer().getFloat();
    }

    public void putFloat(float f)
    {
        getByteBuffer().putFloat(f);
    }

    public float getFloat(int index)
    {
        return getByteBuffer().getFloat(index);
    }

    public void putFloat(int index, float f)
    {
        getByteBuffer().putFloat(index, f);
    }

    public FloatBufferBackend asFloatBuffer()
    {
        return new FloatBufferBackend(getByteBuffer().asFloatBuffer(), this);
    }

    public double getDouble()
    {
        return getByteBuffer().getDouble();
    }

    public void putDouble(double d)
    {
        getByteBuffer().putDouble(d);
    }

    public double getDouble(int index)
    {
        return getByteBuffer().getDouble(index);
    }

    public void putDouble(int index, double d)
    {
        getByteBuffer().putDouble(index, d);
    }

    public DoubleBufferBackend asDoubleBuffer()
    {
        return new DoubleBufferBackend(getByteBuffer().asDoubleBuffer(), this);
    }
}
