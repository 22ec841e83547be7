/*
 * Wraps a host BasicFileAttributes object and answers attribute queries for the guest only after
 * asking a FileEntitySecurityWrapper for the file's path whether reading is allowed. When reading
 * is denied, each getter returns a neutral value instead of host data: 0 for times and size, false
 * for flags, null for keys and principals, and an empty array for permissions. It also holds a
 * guest-side file key, user principal and group principal. These are read through the same check,
 * and changing them needs both read and write rights. The POSIX and DOS getters expect host
 * attributes of that kind and call VMLog.__assert otherwise.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.config.VMLog;
import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final class AttributesBackend
{
	/**
	 * Final, so every query on this instance reads the same host attributes object.
	 */
	private final BasicFileAttributes hostAttributes;
	/**
	 * Consulted on every call rather than once at construction, so its current answer decides each
	 * query.
	 */
	private final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;

	/**
	 * Guest-side values kept only here, not on the host; they start null and change only through
	 * the setters below.
	 */
	private Object guestFileKey;
	private Object/*UserPrincipal*/ guestUserPrincipal;
	private Object/*GroupPrincipal*/ guestGroupPrincipal;

	public Object getGuestFileKey()
	{
		if(!absolutePathSecurityWrapper.canRead())
			return null;

		return this.guestFileKey;
	}

	/**
	 * A denied write is dropped without any error and the old value stays. Both rights are
	 * required, so a write-only grant still cannot set it.
	 */
	public void setGuestFileKey(Object key)
	{
		if(!absolutePathSecurityWrapper.canRead() || !absolutePathSecurityWrapper.canWrite())
			return;

		this.guestFileKey = key;
	}

	public Object/*java.nio.file.attribute.UserPrincipal*/ getGuestUserPrincipal()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return null;

		return guestUserPrincipal;
	}

	public void setGuestUserPrincipal(Object/*java.nio.file.attribute.UserPrincipal*/ user)
	{
		if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
			return;

		this.guestUserPrincipal = user;
	}

	public Object/*java.nio.file.attribute.GroupPrincipal*/ getGuestGroupPrincipal()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return null;

		return guestGroupPrincipal;
	}

	public void setGuestGroupPrincipal(Object/*java.nio.file.attribute.GroupPrincipal*/ group)
	{
		if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
			return;

		this.guestGroupPrincipal = group;
	}

	/**
	 * Not gated by the wrapper; the argument must be a host UserPrincipal, otherwise the cast
	 * throws ClassCastException.
	 */
	public static String getNameForUserPrincipal(Object hostUserPrincipal)
	{
		return ((UserPrincipal)hostUserPrincipal).getName();
	}

	static AttributesBackend newAttributesBackend(
			final BasicFileAttributes hostAttributes,
			final FileEntitySecurityWrapper<Path> pathSecurityWrapper)
	{
		// A null host attributes object yields a null backend rather than an instance that would
		// fail on its first query.
		if(hostAttributes == null)
		{
			return null;
		}

		return new AttributesBackend(hostAttributes, pathSecurityWrapper);
	}

	private AttributesBackend(
			final BasicFileAttributes hostAttributes,
			final FileEntitySecurityWrapper<Path> pathSecurityWrapper)
	{
		this.hostAttributes = hostAttributes;
		this.absolutePathSecurityWrapper = pathSecurityWrapper;
	}

	// ============ BasicFileAttributes

	public long lastModifiedTime()
	{
		// Host times are converted to epoch milliseconds; a denied read returns 0, the same value
		// as a time of exactly the epoch.
		if(!this.absolutePathSecurityWrapper.canRead())
			return 0;

		return this.hostAttributes.lastModifiedTime().toMillis();
	}

	public long lastAccessTime()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return 0;

		return this.hostAttributes.lastAccessTime().toMillis();
	}

	public long creationTime()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return 0;

		return this.hostAttributes.creationTime().toMillis();
	}

	public boolean isRegularFile()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return false;

		return this.hostAttributes.isRegularFile();
	}

	public boolean isDirectory()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return false;

		return this.hostAttributes.isDirectory();
	}

	public boolean isSymbolicLink()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return false;

		return this.hostAttributes.isSymbolicLink();
	}

	public boolean isOther()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return false;

		return this.hostAttributes.isOther();
	}

	public long size()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return 0;

		return this.hostAttributes.size();
	}

	/**
	 * The host's own file key, separate from the guest-side key held in guestFileKey.
	 */
	public Object hostFileKey()
	{
		if(!this.absolutePathSecurityWrapper.canRead())
			return null;

		return this.hostAttributes.fileKey();
	}

	// ============ PosixFileAttributes

	public Object owner()
	{
		// Valid only for POSIX host attributes; on any other kind VMLog.__assert is called with
		// false and, if that returns, null is the result.
		if(this.hostAttributes instanceof PosixFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return null;

			return ((PosixFileAttributes)this.hostAttributes).owner();
		}
		else
			VMLog.__assert(false, "should not be called");

		return null;
	}

	public Object group()
	{
		if(this.hostAttributes instanceof PosixFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return null;

			return ((PosixFileAttributes)this.hostAttributes).group();
		}
		else
			VMLog.__assert(false, "should not be called");

		return null;
	}

	public String[] permissions()
	{
		if(this.hostAttributes instanceof PosixFileAttributes)
		{
			// A denied read gives an empty array here, not null as the other POSIX getters do.
			if(!this.absolutePathSecurityWrapper.canRead())
				return new String[0];

			final Set<java.nio.file.attribute.PosixFilePermission> set =
					((PosixFileAttributes)this.hostAttributes).permissions();
			if (set != null)
			{
				// Each host permission is kept only if isFilePermissionAllowedBySecurity passes.
				// For example, the host set {OWNER_READ, OWNER_WRITE, OWNER_EXECUTE} with writing
				// allowed and exec denied yields OWNER_READ and OWNER_WRITE, in the set's
				// iteration order.
				final ArrayList<String> permNames = new ArrayList<>(set.size());
				for(Iterator<java.nio.file.attribute.PosixFilePermission> iterator = set.iterator(); iterator.hasNext();)
				{
					java.nio.file.attribute.PosixFilePermission perm = iterator.next();
					if(isFilePermissionAllowedBySecurity(perm))
						permNames.add(perm.name());
				}

				return permNames.toArray(new String[0]);
			}
		}

		VMLog.__assert(false, "should not be called");

		return null;
	}

	private boolean isFilePermissionAllowedBySecurity(
			final java.nio.file.attribute.PosixFilePermission perm)
	{
		// Write bits are reported only if the guest may write and execute bits only if file
		// execution is allowed; read bits always pass.
		switch(perm)
		{
			case GROUP_WRITE:
			case OTHERS_WRITE:
			case OWNER_WRITE:
				return this.absolutePathSecurityWrapper.canWrite();

			case GROUP_EXECUTE:
			case OTHERS_EXECUTE:
			case OWNER_EXECUTE:
				return this.absolutePathSecurityWrapper.isAllowedFileExec();

			default:
				return true;
		}
	}

	// ============ DosFileAttributes
	public boolean isReadOnly()
	{
		// DOS flags follow the POSIX pattern: wrong attribute kind triggers the assertion, and a
		// denied read returns false.
		if(this.hostAttributes instanceof DosFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return false;

			return ((DosFileAttributes)this.hostAttributes).isReadOnly();
		}
		else
			VMLog.__assert(false, "should not be called");

		return false;
	}

	public boolean isHidden()
	{
		if(this.hostAttributes instanceof DosFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return false;

			return ((DosFileAttributes)this.hostAttributes).isHidden();
		}
		else
			VMLog.__assert(false, "should not be called");

		return false;
	}

	public boolean isArchive()
	{
		if(this.hostAttributes instanceof DosFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return false;

			return ((DosFileAttributes)this.hostAttributes).isArchive();
		}
		else
			VMLog.__assert(false, "should not be called");

		return false;
	}

	public boolean isSystem()
	{
		if(this.hostAttributes instanceof DosFileAttributes)
		{
			if(!this.absolutePathSecurityWrapper.canRead())
				return false;

			return ((DosFileAttributes)this.hostAttributes).isSystem();
		}
		else
			VMLog.__assert(false, "should not be called");

		return false;
	}
}
