/*
 * Wraps a host file AttributeView together with a security wrapper for the file's absolute path.
 * Each operation first checks which view type the host object is, then asks the wrapper for
 * permission, and only then calls the host view. Queries need read permission, while changes need
 * both read and write permission. A denied request throws an I/O exception before the host view is
 * touched: NoSuchFileException for reading attributes, AccessDeniedException for setting times,
 * and FileSystemException with "Operation not permitted" elsewhere. Calling a method on a view of
 * the wrong type logs an assertion and then does nothing, or returns null or -1.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Set;

import valvirel.core.config.VMLog;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class AttributeViewBackend
{

	private final AttributeView hostView;
	private final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;
	
	
	/**
	 * A null host view yields null instead of a backend, so callers can treat an unsupported view
	 * kind as absent.
	 */
	static AttributeViewBackend newBackend(final AttributeView hostView, final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper)
	{
		if (hostView == null) return null;
		
		return new AttributeViewBackend(hostView, absolutePathSecurityWrapper);
	}
	
	private AttributeViewBackend(final AttributeView hostView, final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper)
	{
		this.hostView = hostView;
		this.absolutePathSecurityWrapper = absolutePathSecurityWrapper;
	}

	/************************************************
	 * Interface implementations
	 ************************************************/
	
	// java.nio.file.attribute.AttributeView
	
	public String name()
	{
		return hostView.name();
	}
	
	public boolean isBasicFileAttributeView()
	{
		return (hostView instanceof BasicFileAttributeView);
	}

	public String file() 
	{
		// Returns the path string held by the security wrapper, without any permission check.
		return this.absolutePathSecurityWrapper.getEntity().toString();
	}
	
	// java.nio.file.attribute.BasicFileAttributeView
	
	public AttributesBackend readAttributes() throws IOException
	{
		// Returns null without an assertion when the view is not a basic view.
		if (isBasicFileAttributeView()) 
		{
			if(!this.absolutePathSecurityWrapper.canRead())
			{
				// A failed read check reports the file as missing rather than as forbidden.
				throw new NoSuchFileException(this.absolutePathSecurityWrapper.getEntity().toString());
			}
			
			// The DOS test must come first, because DosFileAttributeView extends
			// BasicFileAttributeView. Reading through the DOS view returns DosFileAttributes,
			// which carry the extra DOS flags.
			if (isDosFileAttributeView())
			{
				return AttributesBackend.newAttributesBackend(((DosFileAttributeView)hostView).readAttributes(), 
						this.absolutePathSecurityWrapper);
			} 
			else 
			{
				BasicFileAttributes attr = ((BasicFileAttributeView)hostView).readAttributes();
				return AttributesBackend.newAttributesBackend(attr, this.absolutePathSecurityWrapper);
			}
		} 	
		return null;
	}

	
	public void setTimes(Long lastModifiedTimeInMS, Long lastAccessTimeInMS,
			Long createTimeInMS) throws IOException 
	{
		if (isBasicFileAttributeView())
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new AccessDeniedException(this.absolutePathSecurityWrapper.getEntity().toString());
			}
			
			// A null argument becomes a null FileTime, which BasicFileAttributeView.setTimes takes
			// to mean that timestamp is left unchanged. For example, 1500 becomes
			// FileTime.fromMillis(1500).
			FileTime lastMod = lastModifiedTimeInMS != null ? FileTime
					.fromMillis(lastModifiedTimeInMS) : null;
			FileTime lastAccess = lastAccessTimeInMS != null ? FileTime
					.fromMillis(lastAccessTimeInMS) : null;
			FileTime createTime = createTimeInMS != null ? FileTime
					.fromMillis(createTimeInMS) : null;
			
			((BasicFileAttributeView) hostView).setTimes(lastMod, lastAccess, createTime);
			
		} 
		else
		{
			VMLog.__assert(false, "should not happen");
		}
	}

	// java.nio.file.attribute.FileOwnerAttributeView
	
	public boolean isFileOwnerAttributeView()
	{
		return hostView instanceof FileOwnerAttributeView; 
	}
	
	/**
	 * The argument must be a host UserPrincipal; any other object fails the cast with
	 * ClassCastException after the permission check has passed.
	 */
	public void setOwner(Object hostUserPrincipal) throws IOException 
	{
		if (isFileOwnerAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((FileOwnerAttributeView) hostView).setOwner((UserPrincipal) hostUserPrincipal);
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	/**
	 * Returns the host UserPrincipal itself, not a converted form.
	 */
	public Object getOwner() throws IOException 
	{
		if (isFileOwnerAttributeView()) 
		{ 
			if (!this.absolutePathSecurityWrapper.canRead())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			return  ((FileOwnerAttributeView) hostView).getOwner();
		} 
		else 
		{
			VMLog.__assert(false, "should not be called");
			return  null;
		}
	}

	// java.nio.file.attribute.AclFileAttributeView
	
	public boolean isAclFileAttributeView() 
	{
		return hostView instanceof AclFileAttributeView;
	}

	// java.nio.file.attribute.PosixFileAttributeView
	
	public boolean isPosixFileAttributeView() 
	{
		return hostView instanceof PosixFileAttributeView;
	}

	public void setPermissions(String[] posixFilePermissionNames) throws IOException 
	{
		if (isPosixFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			
			// The names are turned into host permission constants before any check, so the execute
			// check below sees the final set.
			final Set<PosixFilePermission> permissions = HostNioFileUtils
					.toPosixFilePermissionSet(posixFilePermissionNames);
			// Runs before setPermissions, so a rejected execute bit leaves the file's permissions
			// unchanged.
			securityCheckFilePermissions(permissions);
			((PosixFileAttributeView) hostView).setPermissions(permissions);
			
		} 
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	/**
	 * The first execute permission found decides the result. If exec is allowed, the method
	 * returns right away, because all three execute cases ask the wrapper the same argument-free
	 * question. Sets with no execute bit pass without a check.
	 */
	private void securityCheckFilePermissions(Set<PosixFilePermission> permissions) throws IOException
	{
		for (PosixFilePermission perm : permissions) 
		{
			switch (perm) 
			{
				case GROUP_EXECUTE:
				case OTHERS_EXECUTE:
				case OWNER_EXECUTE:
				{
					if (!this.absolutePathSecurityWrapper.isAllowedFileExec())
					{
						throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
					}
					return; 
				}
				default:
					continue;
			} // switch
		}
	}

	/**
	 * The argument must be a host GroupPrincipal. This method is only available on POSIX views.
	 */
	public void setGroup(Object hostGroupPrincipal) throws IOException 
	{
		if (isPosixFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((PosixFileAttributeView) hostView)
					.setGroup((GroupPrincipal) hostGroupPrincipal);
		} 
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	// java.nio.file.attribute.DosFileAttributeView
	
	public boolean isDosFileAttributeView() 
	{
		return hostView instanceof DosFileAttributeView;
	}

	/**
	 * setReadOnly, setHidden, setArchive and setSystem all apply only to DOS views and need both
	 * read and write permission.
	 */
	public void setReadOnly(boolean value) throws IOException 
	{
		if (isDosFileAttributeView())
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((DosFileAttributeView) hostView).setReadOnly(value);
		}
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setHidden(boolean value) throws IOException 
	{
		if (isDosFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((DosFileAttributeView) hostView).setHidden(value);
		}
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setArchive(boolean value) throws IOException 
	{
		if (isDosFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((DosFileAttributeView) hostView).setArchive(value);
		} 
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setSystem(boolean value) throws IOException {
		if (isDosFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((DosFileAttributeView) hostView).setSystem(value);
		}
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}

	// java.nio.file.attribute.UserDefinedFileAttributeView
	
	public boolean isUserDefinedFileAttributeView() 
	{
		return hostView instanceof UserDefinedFileAttributeView;
	}

	/**
	 * Returns the names of the user-defined attributes, or an empty array when the file has none.
	 */
	public String[] list() throws IOException
	{
		if (isUserDefinedFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			List<String> list = ((UserDefinedFileAttributeView) hostView)
					.list();
			return list.toArray(new String[0]);
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
			return null;
		}
	}

	public int size(String name) throws IOException 
	{
		if (isUserDefinedFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			return ((UserDefinedFileAttributeView) hostView).size(name);
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	/**
	 * Reads the named attribute's value into the caller's buffer, starting at its position. It
	 * returns the byte count the host view reports, and the host view advances the buffer.
	 */
	public int read(String name, ByteBufferBackend dstBufBackend) throws IOException 
	{
		if (isUserDefinedFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			return ((UserDefinedFileAttributeView) hostView).read(name, dstBufBackend.getByteBuffer());
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	/**
	 * Writes the bytes remaining in the caller's buffer as the attribute's value and returns the
	 * count the host view reports. Unlike read, it needs write permission as well.
	 */
	public int write(String name, ByteBufferBackend srcBufBackend) throws IOException 
	{
		if (isUserDefinedFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			return ((UserDefinedFileAttributeView) hostView).write(name, srcBufBackend.getByteBuffer());
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	/**
	 * Removes the named attribute; this needs both read and write permission.
	 */
	public void delete(String name) throws IOException 
	{
		if (isUserDefinedFileAttributeView()) 
		{
			if (!this.absolutePathSecurityWrapper.canRead()
					|| !this.absolutePathSecurityWrapper.canWrite())
			{
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity() + ": Operation not permitted");
			}
			((UserDefinedFileAttributeView) hostView).delete(name);
		} 	
		else
		{
			VMLog.__assert(false, "should not get here");
		}
	}
}
