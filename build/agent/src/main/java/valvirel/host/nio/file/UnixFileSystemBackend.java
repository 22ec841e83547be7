/*
 * Exposes a java.nio FileSystem to the host layer, handing out paths and file stores only inside
 * FileEntitySecurityWrapper and keeping only roots and stores whose wrapper reports readable.
 * Watch services, keys and events cross this boundary as plain Object handles, and the static
 * methods cast them back to WatchService, WatchKey or WatchEvent before delegating. The user
 * principal lookup service is fetched on first use and cached in state shared by both principal
 * lookups. The usual watch flow is newWatchService, then register, then poll or take a key,
 * pollEvents, and reset.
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
public final class UnixFileSystemBackend {
	// Instance fields ---------------------------------------------------------

	private final FileSystem fileSystem;

	/**
	 * Null until the first principal lookup by user or group name; after that both lookup methods
	 * reuse it.
	 */
	private UserPrincipalLookupService lookupServiceForFileSystem;

	// Constructors ------------------------------------------------------------

	public static UnixFileSystemBackend defaultFileSystem() {
		return new UnixFileSystemBackend(FileSystems.getDefault());
	}

	/**
	 * Package-private, so code outside the package gets instances only through defaultFileSystem.
	 */
	UnixFileSystemBackend(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	// Queries -----------------------------------------------------------------

	@Override
	public String toString() {
		return fileSystem.toString();
	}

	public FileEntitySecurityWrapper<Path> getHostPathSecurityWrapper(
			String first, String... more) {
		// getPath joins the parts with the file system's separator, for example "a" and "b" give
		// a/b on Unix; unlike the root listing, no readability filter applies here.
		final Path hostPath = fileSystem.getPath(first, more);
		return HostNioFileUtils.getPathSecurityWrapper(hostPath);
	}

	/**
	 * Returned as Object; the static watch methods cast it back to WatchService, so only values
	 * from here should be passed to them.
	 */
	public Object newWatchService() throws IOException {
		return fileSystem.newWatchService();
	}

	public FileEntitySecurityWrapper<Path>[] getRootDirectories()
			throws IOException {
		final Iterable<Path> hostRootDirectories = fileSystem
				.getRootDirectories();
		// A null iterable is returned as null, not as an empty array.
		if (hostRootDirectories == null) return null;

		final ArrayList<FileEntitySecurityWrapper<Path>> paths = new ArrayList<FileEntitySecurityWrapper<Path>>();
		for (Path hostPath : hostRootDirectories) {
			final FileEntitySecurityWrapper<Path> pathSecurityWrapper = HostNioFileUtils
					.getPathSecurityWrapper(hostPath);
			// Unreadable roots are dropped without error, so the array may be shorter than the
			// host list, or empty.
			if (pathSecurityWrapper.canRead()) {
				paths.add(pathSecurityWrapper);
			}
		}
		// toArray sizes a new array itself when given a zero-length one.
		return paths.toArray(new FileEntitySecurityWrapper[0]);
	}

	public FileStoreBackend[] getFileStores() throws IOException {
		final Iterable<FileStore> hostStores = fileSystem.getFileStores();
		if (hostStores == null) return null;

		final ArrayList<FileStoreBackend> backends = new ArrayList<FileStoreBackend>();
		for (FileStore hostStore : hostStores) {
			final FileStoreBackend backend = new FileStoreBackend(hostStore);
			final FileEntitySecurityWrapper<Path> mountEntryPathSecurityWrapper = backend
					.getSecurityWrapper();
			// A store is kept only when the wrapper for its mount entry path is readable.
			if (mountEntryPathSecurityWrapper.canRead()) {
				backends.add(backend);
			}
		}
		return backends.toArray(new FileStoreBackend[0]);
	}

	/** @throws IOException if failed to resolve; {see
	 *             UserPrincipalLookupService#lookupPrincipalByName} */
	public Object lookupPrincipalByName(final String name) throws IOException {
		// Lazy fetch; the cached service also serves group lookups.
		if (lookupServiceForFileSystem == null) {
			lookupServiceForFileSystem = fileSystem
					.getUserPrincipalLookupService();
		}
		return lookupServiceForFileSystem.lookupPrincipalByName(name);
	}

	/** @throws IOException if failed to resolve; {see
	 *             UserPrincipalLookupService#lookupPrincipalByGroupName} */
	public Object lookupPrincipalByGroupName(final String name)
			throws IOException {
		if (lookupServiceForFileSystem == null) {
			lookupServiceForFileSystem = fileSystem
					.getUserPrincipalLookupService();
		}
		return lookupServiceForFileSystem.lookupPrincipalByGroupName(name);
	}

	public static Object register(
			final FileEntitySecurityWrapper<Path> pathSecurityWrapper,
			final Object hostWatchService, final String[] watchEventKindNames,
			final String[] watchEventModifierNames) throws IOException {
		// Readability is checked before any registration, and a denial names the path in an
		// AccessDeniedException.
		if (!pathSecurityWrapper.canRead()) throw new AccessDeniedException(
				pathSecurityWrapper.getEntity().toString());
		// Kind and modifier names become NIO kinds and modifiers through HostNioFileUtils; the
		// resulting WatchKey is returned as Object.
		return pathSecurityWrapper.getEntity().register(
				(WatchService) hostWatchService,
				HostNioFileUtils.toWatchEventKinds(watchEventKindNames),
				HostNioFileUtils
						.toWatchEventModifiers(watchEventModifierNames));
	}

	public static Object poll(final Object hostWatchService) {
		// Returns null at once when no key is queued.
		return ((WatchService) hostWatchService).poll();
	}

	public static Object poll(final Object hostWatchService,
			long timeoutInMS) throws InterruptedException {
		// Waits up to timeoutInMS milliseconds, then returns null if still no key is queued.
		return ((WatchService) hostWatchService).poll(timeoutInMS,
				TimeUnit.MILLISECONDS);
	}

	public static Object take(final Object hostWatchService)
			throws InterruptedException {
		// Blocks until a key is signalled or the thread is interrupted.
		return ((WatchService) hostWatchService).take();
	}

	public static void close(Object hostWatchService) throws IOException {
		((WatchService) hostWatchService).close();
	}

	public static boolean isValid(final Object hostWatchKey) {
		return ((WatchKey) hostWatchKey).isValid();
	}

	public static void cancel(final Object hostWatchKey) {
		((WatchKey) hostWatchKey).cancel();
	}

	public static HostNioFileUtils.WatchEventStruct[] pollEvents(
			final Object hostWatchKey) {
		final List<WatchEvent<?>> list = ((WatchKey) hostWatchKey)
				.pollEvents();
		return HostNioFileUtils.toWatchEventStructs(list,
				(WatchKey) hostWatchKey);
	}

	public static boolean reset(final Object hostWatchKey) {
		// A key is queued again only after reset; false means the key is no longer valid.
		return ((WatchKey) hostWatchKey).reset();
	}

	public static int count(final Object hostWatchEvent) {
		return ((WatchEvent<?>) hostWatchEvent).count();
	}

	public FileEntitySecurityWrapper<Path> context(
			final Object hostWatchEvent) {
		// The cast assumes the event context is a Path, as it is for entry create, delete and
		// modify events.
		final Object wrappedContext = ((WatchEvent<?>) hostWatchEvent)
				.context();
		return HostNioFileUtils
				.getPathSecurityWrapper((Path) wrappedContext);
	}
}
