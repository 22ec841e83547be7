/*
 * Exposes a java.nio FileSystem through security wrappers, so paths, root directories and file
 * stores come back wrapped, and the root and store lists keep only entries whose wrapper allows
 * reading. Watch services, keys and events cross this API as plain Object, and the static helpers
 * cast them back to WatchService, WatchKey or WatchEvent, so callers must pass in objects of those
 * types, such as the ones these methods return. The principal lookup service is fetched on first
 * use and cached in a field shared by both lookup methods.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final
class WindowsFileSystemBackend
{

	private final FileSystem  fileSystem;

	/**
	 * Null until the first principal lookup, then reused by both lookup methods.
	 */
	private UserPrincipalLookupService lookupServiceForFileSystem;

	/**
	 * Package-private, so code outside this package gets an instance through defaultFileSystem.
	 */
	WindowsFileSystemBackend(FileSystem fileSystem)
	{
		this.fileSystem = fileSystem;
	}

	public static
	WindowsFileSystemBackend defaultFileSystem()
	{
		return new WindowsFileSystemBackend(FileSystems.getDefault());
	}

	@Override
	public
	String toString()
	{
		return fileSystem.toString();
	}

	public
	FileEntitySecurityWrapper<Path> getHostPathSecurityWrapper(
			final String first,
			final String... more
	)
	{
		// getPath joins the parts with the file system's separator, so on Windows ("C:\\", "a",
		// "b") gives C:\a\b.
		final Path hostPath = fileSystem.getPath(first, more);
		return HostNioFileUtils.getPathSecurityWrapper(hostPath);
	}

	public
	Object newWatchService() throws IOException
	{
		return fileSystem.newWatchService();
	}

	public
	FileEntitySecurityWrapper<Path>[] getRootDirectories() throws IOException
	{
		final Iterable<Path> hostRootDirectories = fileSystem.getRootDirectories();

		// A null iterable yields null, not an empty array.
		if (hostRootDirectories == null)  return null;

		final ArrayList<FileEntitySecurityWrapper<Path>> paths = new ArrayList<>();

		for (Path hostPath : hostRootDirectories)
		{
			final FileEntitySecurityWrapper<Path> pathSecurityWrapper =
					HostNioFileUtils.getPathSecurityWrapper(hostPath);

			// Unreadable roots are dropped, so the result can be shorter than the host's root
			// list, or empty.
			if (pathSecurityWrapper.canRead())  paths.add(pathSecurityWrapper);
		}

		return paths.toArray(new FileEntitySecurityWrapper[0]);
	}

	public
	FileStoreBackend[] getFileStores() throws IOException
	{
		final Iterable<FileStore> hostStores = fileSystem.getFileStores();

		if (hostStores == null)  return null;

		final ArrayList<FileStoreBackend> backends = new ArrayList<>();

		for (FileStore hostStore : hostStores)
		{
			final FileStoreBackend backend = new FileStoreBackend(hostStore);

			final FileEntitySecurityWrapper<Path> mountEntryPathSecurityWrapper =
										backend.getSecurityWrapper();

			// A store whose backend gives no wrapper is skipped, just like one that cannot be
			// read.
			if (mountEntryPathSecurityWrapper != null &&
				mountEntryPathSecurityWrapper.canRead())
			{
				backends.add(backend);
			}
		}

		return backends.toArray(new FileStoreBackend[0]);
	}

	public
	Object lookupPrincipalByName(String name) throws IOException
	{
		// The first call to either lookup method fetches the service; later calls reuse it.
		if (lookupServiceForFileSystem == null)
		{
			lookupServiceForFileSystem = fileSystem.getUserPrincipalLookupService();
		}

		return lookupServiceForFileSystem.lookupPrincipalByName(name);
	}

	public
	Object lookupPrincipalByGroupName(String name) throws IOException
	{
		if (lookupServiceForFileSystem == null)
		{
			lookupServiceForFileSystem = fileSystem.getUserPrincipalLookupService();
		}

		return lookupServiceForFileSystem.lookupPrincipalByGroupName(name);
	}

	public static
	Object register(
			FileEntitySecurityWrapper<Path> pathSecurityWrapper,
			Object hostWatchService,
			String[] watchEventKindNames,
			String[] watchEventModifierNames
	) throws IOException
	{
		// The read check comes before registration, so for an unreadable path the watch service is
		// left untouched and the exception carries the path's string form.
		if (!pathSecurityWrapper.canRead())
		{
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}

		// The returned WatchKey goes back as Object and is later passed to isValid, pollEvents,
		// reset or cancel.
		return pathSecurityWrapper.getEntity().register(
				(WatchService) hostWatchService,
				HostNioFileUtils.toWatchEventKinds(watchEventKindNames),
				HostNioFileUtils.toWatchEventModifiers(watchEventModifierNames)
		);
	}

	public static
	Object poll(Object hostWatchService)
	{
		// Returns null at once when no key is queued.
		return ((WatchService) hostWatchService).poll();
	}

	public static
	Object poll(Object hostWatchService, long timeoutInMS) throws InterruptedException
	{
		// Waits up to the given milliseconds and returns null if no key arrives in that time.
		return ((WatchService) hostWatchService).poll(timeoutInMS, TimeUnit.MILLISECONDS);
	}

	public static
	Object take(Object hostWatchService) throws InterruptedException
	{
		// Blocks until a key is signalled.
		return ((WatchService) hostWatchService).take();
	}

	public static
	void close(Object hostWatchService) throws IOException
	{
		((WatchService) hostWatchService).close();
	}

	public static
	boolean isValid(Object hostWatchKey)
	{
		return ((WatchKey) hostWatchKey).isValid();
	}

	public static
	void cancel(Object hostWatchKey)
	{
		((WatchKey) hostWatchKey).cancel();
	}

	public static
	HostNioFileUtils.WatchEventStruct[] pollEvents(Object hostWatchKey)
	{
		final List<WatchEvent<?>> list = ((WatchKey) hostWatchKey).pollEvents();
		// The events are converted together with the key they came from.
		return HostNioFileUtils.toWatchEventStructs(list, (WatchKey) hostWatchKey);
	}

	public static
	boolean reset(Object hostWatchKey)
	{
		// A key is queued again only after reset, and reset returns false once the key is no
		// longer valid.
		return ((WatchKey) hostWatchKey).reset();
	}

	public static
	int count(Object hostWatchEvent)
	{
		return ((WatchEvent<?>) hostWatchEvent).count();
	}

	public
	FileEntitySecurityWrapper<Path> context(Object hostWatchEvent)
	{
		final Object wrappedContext = ((WatchEvent<?>) hostWatchEvent).context();
		// For entry events, the context is a path relative to the watched directory, and it is
		// wrapped the same way as the other paths here.
		return HostNioFileUtils.getPathSecurityWrapper((Path) wrappedContext);
	}
}
