package valvirel.handle.privileged;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.nio.ByteOrder;

@Inaccessible
public final class ByteOrderAccessor extends PrivilegedAccessor
{
    /**
     * Converts a ByteOrder to its boolean form (true for little-endian, as the host buffer
     * backends use it); convertToGuest converts back.
     */
    public static boolean convertToHost(ByteOrder order)
    {
        return order == ByteOrder.LITTLE_ENDIAN;
    }

    public static ByteOrder convertToGuest(boolean order)
    {
        return order ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    }
}
