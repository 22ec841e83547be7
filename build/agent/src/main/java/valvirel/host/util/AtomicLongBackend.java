package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host side of the guest's AtomicLong.VMSupportsCS8 hook: the answer is the host VM's own, read
 * from AtomicLong.VM_SUPPORTS_LONG_CAS where the host has that field. Hosts without it always do
 * lock-free 8-byte compare-and-set.
 */
@Inaccessible
public final class AtomicLongBackend
{
	private static final boolean VM_SUPPORTS_CS8 = readHostValue();

	private AtomicLongBackend()
	{
	}

	public static boolean VMSupportsCS8()
	{
		return VM_SUPPORTS_CS8;
	}

	private static boolean readHostValue()
	{
		try
		{
			Field field = AtomicLong.class.getDeclaredField("VM_SUPPORTS_LONG_CAS");
			field.setAccessible(true);
			return field.getBoolean(null);
		}
		catch (Exception x)
		{
			return true;
		}
	}
}
