package valvirel.host.util.concurrent;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.locks.LockSupport;

import valvirel.host.lang.ThreadBackend;

/**
 * Host side of the guest's LockSupport hooks: guest threads run on host threads, so parking,
 * unparking and the blocker are done with the host's LockSupport on the host thread behind each
 * ThreadBackend.
 */
@Inaccessible
public final class LockSupportBackend
{
	private LockSupportBackend()
	{
	}

	public static void unpark(ThreadBackend backend)
	{
		LockSupport.unpark(backend.getLocalThread());
	}

	public static void park(Object blocker)
	{
		LockSupport.park(blocker);
	}

	public static void parkNanos(Object blocker, long nanos)
	{
		LockSupport.parkNanos(blocker, nanos);
	}

	public static void parkUntil(Object blocker, long deadline)
	{
		LockSupport.parkUntil(blocker, deadline);
	}

	public static Object getBlocker(ThreadBackend backend)
	{
		return LockSupport.getBlocker(backend.getLocalThread());
	}

	public static void park()
	{
		LockSupport.park();
	}

	public static void parkNanos(long nanos)
	{
		LockSupport.parkNanos(nanos);
	}

	public static void parkUntil(long deadline)
	{
		LockSupport.parkUntil(deadline);
	}
}
