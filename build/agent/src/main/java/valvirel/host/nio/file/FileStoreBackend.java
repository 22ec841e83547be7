/*
 * Wraps a host FileStore and exposes its name, type, space figures and attributes to the guest.
 * Most queries are gated on a path security wrapper built from the directory where the store is
 * mounted. The constructor finds that directory through getMountEntryDir. On Unix-like hosts it
 * uses reflective calls to JDK-internal mount-entry methods, which the static initializer resolves
 * once. Elsewhere it reads a private "root" field. Denied reads throw AccessDeniedException for
 * space and attribute queries, while the boolean, hash and string queries return neutral values.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Path;

import valvirel.host.io.FileBackend;
import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final class FileStoreBackend
{
	private FileStore hostStore;
	private FileEntitySecurityWrapper<Path> pathSecurityWrapper = null;

	/**
	 * Set only on Unix-like hosts by the static initializer and left null elsewhere;
	 * getMountEntryDir reaches the code that uses them only after the same isUnixFileSystem check.
	 */
	private static Class<?> unixFileStoreClass;
	private static Class<?> unixMountEntryClass;
	private static Method methodEntry;
	private static Method methodDir;

	static
	{
		if(FileBackend.isUnixFileSystem())
		{
			// Nasty hack to access MountEntry:
			try {
				unixMountEntryClass = Class.forName("sun.nio.fs.UnixMountEntry");
				unixFileStoreClass = Class.forName("sun.nio.fs.UnixFileStore");
			} catch (ClassNotFoundException e) {
				// A missing internal class or method makes class initialization fail, so no
				// instance can be created at all.
				throw new ExceptionInInitializerError(e);
			}

			try {
				methodEntry = unixFileStoreClass.getDeclaredMethod("entry");
				methodEntry.setAccessible(true);

				methodDir = unixMountEntryClass.getDeclaredMethod("dir");
				methodDir.setAccessible(true);
			} catch (NoSuchMethodException | SecurityException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	FileStoreBackend(final FileStore hostStore)
	{
		this.hostStore = hostStore;

		// The mount directory arrives as raw bytes and is decoded with the platform default
		// charset. If none is found, the wrapper is requested for a null path.
		final byte[] entryDir = this.getMountEntryDir();
		final Path path = (entryDir != null) ? java.nio.file.Paths.get(new String(entryDir)) : null;
		// Path is absolute
		this.pathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(path);
	}

	FileEntitySecurityWrapper<Path> getSecurityWrapper()
	{
		return this.pathSecurityWrapper;
	}

	public String name()
	{
		return this.hostStore.name();
	}

	public String type()
	{
		return this.hostStore.type();
	}

	public boolean isReadOnly()
	{
		// A denied read reports the store as not read-only.
		if(!this.pathSecurityWrapper.canRead())
			return false;

		return this.hostStore.isReadOnly();
	}

	public long getTotalSpace() throws IOException
	{
		// The exception message is the wrapper's entity, the mount path.
		if(!this.pathSecurityWrapper.canRead())
			throw new AccessDeniedException(this.pathSecurityWrapper.getEntity().toString());

		return this.hostStore.getTotalSpace();
	}

	public long getUsableSpace() throws IOException
	{
		if(!this.pathSecurityWrapper.canRead())
			throw new AccessDeniedException(this.pathSecurityWrapper.getEntity().toString());

		return this.hostStore.getUsableSpace();
	}

	public long getUnallocatedSpace() throws IOException
	{
		if(!this.pathSecurityWrapper.canRead())
			throw new AccessDeniedException(this.pathSecurityWrapper.getEntity().toString());

		return this.hostStore.getUnallocatedSpace();
	}

	public boolean supportsFileAttributeViewByGuestClass(@SuppressWarnings("rawtypes") Class clazz)
	{
		@SuppressWarnings("rawtypes")
		final Class hostClass = HostNioFileUtils.getFileAttributeClassForHost(clazz);
		// A guest view class with no host counterpart is reported as unsupported without asking
		// the host store.
		if(hostClass == null)
			return false;

		return this.hostStore.supportsFileAttributeView(hostClass);
	}

	public boolean supportsFileAttributeView(String name)
	{
		return this.hostStore.supportsFileAttributeView(name);
	}

	public Object getAttribute(String attribute) throws IOException
	{
		if(!this.pathSecurityWrapper.canRead())
			throw new AccessDeniedException(this.pathSecurityWrapper.getEntity().toString());

		// The host's value is passed through checkValueForGuest before it reaches the guest.
		return HostNioFileUtils.checkValueForGuest(this.hostStore.getAttribute(attribute));
	}

	public boolean equals(FileStoreBackend otherBackend)
	{
		// Equality needs read access on both sides, so two equal host stores compare unequal when
		// either one is denied.
		if(!this.pathSecurityWrapper.canRead() || otherBackend == null || !otherBackend.pathSecurityWrapper.canRead())
			return false;

		return this.hostStore.equals(((otherBackend != null) ? otherBackend.hostStore : null));
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof FileStoreBackend) && this.equals((FileStoreBackend) obj);
	}

	@Override
	public int hashCode()
	{
		// Denied stores all hash to 0 rather than exposing the host store's hash.
		if(!this.pathSecurityWrapper.canRead())
			return 0;

		return this.hostStore.hashCode();
	}

	@Override
	public String toString()
	{
		if(!this.pathSecurityWrapper.canRead())
			return new Object().toString();

		return this.hostStore.toString();
	}

	/**
	 * Unfortunately, JDK does not offer access to mount entry of a FileStore
	 * @return a byte array for the directory at which the filesystem associated with the FileStore is mounted
	 */
	public byte[] getMountEntryDir()
	{
		if(FileBackend.isUnixFileSystem())
			return getMountEntryDirUnix(this.hostStore);

		// Try to access some *file store* private field
		try {
			// Yields a result only if the store's class declares a String field named root.
			// getBytes uses the default charset, matching the decoding in the constructor.
			final Field f = this.hostStore.getClass().getDeclaredField("root");
			f.setAccessible(true);
			final String root = ((String) f.get(this.hostStore));

			return root.getBytes();
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// No accessible root field: fall through and return null
		}

		return null;
	}

	private static byte[] getMountEntryDirUnix(FileStore hostStore)
	{
		// A store that is not the internal Unix type has no mount entry to read, so null is
		// returned.
		if(!unixFileStoreClass.isInstance(hostStore))
			return null;

		try {
			final Object mountEntry =  methodEntry.invoke(hostStore);
			return (byte[]) methodDir.invoke(mountEntry);

		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// Reflection failures are rethrown unchecked, so they surface from the constructor
			// that called getMountEntryDir.
			throw new RuntimeException(e);
		}
	}
}
