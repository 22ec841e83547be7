package valvirel.handle.privileged;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.nio.Buffer;

/**
 * Reads and writes the internal state fields of a java.nio.Buffer: the native address of a direct
 * buffer, its capacity, limit and position.
 */
@Inaccessible
public final class BufferAccessor extends PrivilegedAccessor
{
    public static long getAddress(Buffer buffer)
    {
        return buffer.address;
    }

    public static void setAddress(Buffer buffer, long address)
    {
        buffer.address = address;
    }

    public static int getCapacity(Buffer buffer)
    {
        return buffer.capacity;
    }

    public static void setCapacity(Buffer buffer, int capacity)
    {
        buffer.capacity = capacity;
    }

    public static int getLimit(Buffer buffer)
    {
        return buffer.limit;
    }

    public static int getPosition(Buffer buffer)
    {
        return buffer.position;
    }
}
