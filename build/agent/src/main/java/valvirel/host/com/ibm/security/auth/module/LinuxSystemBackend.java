package valvirel.host.com.ibm.security.auth.module;

import sylara.unsafe.Inaccessible;

import valvirel.host.security.UnixSystemBackend;

/**
 * Host side of one guest LinuxSystem: the user and groups of the host process, read when the
 * guest object is made.
 */
@Inaccessible
public final class LinuxSystemBackend
{
	private final String username;
	private final long uid;
	private final long gid;
	private final long[] groups;

	public LinuxSystemBackend()
	{
		username = UnixSystemBackend.getUsername();
		uid = UnixSystemBackend.getUid();
		gid = UnixSystemBackend.getGid();
		groups = UnixSystemBackend.getGroups();
	}

	public String getUsername()
	{
		return username;
	}

	public long getUid()
	{
		return uid;
	}

	public long getGid()
	{
		return gid;
	}

	public long[] getGroups()
	{
		return groups;
	}
}
