package valvirel.handle.privileged;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.nio.ByteOrder;

@Inaccessible
public final class ByteOrderAccessor extends PrivilegedAccessor
{
    /**
     * Converts a ByteOrder to its boolean form; convertToGuest converts back.
     */
    public static boolean convertToHost(ByteOrder order)
    {
        return ByteOrder.convertToHost(order);
    }

    public static ByteOrder convertToGuest(boolean order)
    {
        return ByteOrder.convertToGuest(order);
    }
}
