package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import com.sun.security.auth.module.UnixSystem;

/**
 * Host side of the guest's UnixSystem hooks: the user, group and supplementary groups are those
 * of the host process, read once through the host's own UnixSystem.
 */
@Inaccessible
public final class UnixSystemBackend
{
	private static volatile UnixSystem unixSystem;

	private UnixSystemBackend()
	{
	}

	private static UnixSystem unixSystem()
	{
		UnixSystem system = unixSystem;
		if (system == null)
		{
			system = new UnixSystem();
			unixSystem = system;
		}
		return system;
	}

	public static String getUsername()
	{
		return unixSystem().getUsername();
	}

	public static long getUid()
	{
		return unixSystem().getUid();
	}

	public static long getGid()
	{
		return unixSystem().getGid();
	}

	public static long[] getGroups()
	{
		return unixSystem().getGroups();
	}
}
