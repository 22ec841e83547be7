/*
 * Hooks that back the guest's Unix NIO file system with host-side objects: the default file
 * system, paths, file stores, root directories, watch services, watch keys, watch events and user
 * or group principal lookup. Each guest object holds its host counterpart in the reference field
 * of its tag. File systems hold a UnixFileSystemBackend, paths hold a FileEntitySecurityWrapper,
 * and watch services, keys and events hold opaque host objects. Each hook fetches that host object
 * through getBackend, delegates to UnixFileSystemBackend, and wraps the result back into a guest
 * object. Watch keys are also kept in a host-to-guest map so that poll and take return the guest
 * key made at registration. __post_init_class must run before that map or the kind table is used,
 * and getDefault before any hook that reads defaultFileSystem.
 */
package valvirel.handle.nio.file;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.TagAccessor.getTag;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.FileStoreBackend;
import valvirel.host.nio.file.HostNioFileUtils;
import valvirel.host.nio.file.HostNioFileUtils.WatchEventStruct;
import valvirel.host.nio.file.UnixFileSystemBackend;

import sun.nio.fs.AbstractWatchKey;

@Inaccessible
public final class UnixFileSystemHooks {
	/**
	 * Category under which purgeInvalidWatchKeys logs the errors it swallows.
	 */
	private static final LogCategory LOG_CATEGORY = LogCategory.NIO;
	/**
	 * Handle to ConcurrentHashMap.keySet(), called reflectively in purgeInvalidWatchKeys. The
	 * returned view's iterator removes entries from the backing map.
	 */
	private static final MethodAccess<Set<String>> KEY_SET = new MethodAccess<>(REFLECTION,
			"java/util/concurrent/ConcurrentHashMap.keySet()Ljava/util/Set;");

	/**
	 * Loaded through the system class loader in __post_init_class so checkPath can compare exact
	 * classes.
	 */
	private static final String UNIX_PATH_NAME = "sun.nio.fs.UnixPath";

	// AKA UnixPath.class
	static Class UNIX_PATH_TYPE;
	/**
	 * Set by the first getDefault call. The principal lookup hooks and context read it directly,
	 * so they rely on getDefault having run first.
	 */
	private static FileSystem defaultFileSystem;
	// host to guest mapping
	private static ConcurrentHashMap<Object, WatchKey> hostToGuestWatchKeyMap;
	/**
	 * Maps a kind name from a host WatchEventStruct, such as "ENTRY_CREATE", back to the matching
	 * StandardWatchEventKinds constant.
	 */
	private static HashMap<String, Kind> watchEventKinds;
	/**
	 * Created lazily on the first newUnixPath call and reused by every later call.
	 */
	private static ConstructorAccess<Path> unixPathConstructor;
	/**
	 * Created on the first newWatchService call and reused for all later allocations.
	 */
	private static ObjectAccess<WatchService> watchServiceAccess;
	/**
	 * Created on the first newWatchKey call and reused for all later allocations.
	 */
	private static ObjectAccess<WatchKey> watchKeyAccess;
	/**
	 * Handle to AbstractWatchKey.dir, set on each new guest watch key.
	 */
	private static FieldAccess dirFieldAccess;
	/**
	 * Handle to the static LookupService.instance field, written once by LookupService_clinit.
	 */
	private static FieldAccess instanceFieldAccess;
	/**
	 * Raw path bytes of a UnixPath. lookupHostPathSecurityWrapper reads them for paths that have
	 * no wrapper in their tag yet.
	 */
	private static final FieldAccess<byte[]> UNIX_PATH_BYTES_FIELD = new FieldAccess<>(IO, "sun/nio/fs/UnixPath.path");




	/**
	 * One-time class setup. The null check on UNIX_PATH_TYPE makes any repeat call do nothing, so
	 * the map and kind table are built only once.
	 */
	@KeepClassMember
	private static void __post_init_class() throws Exception {
		if (UNIX_PATH_TYPE==null) {
			ClassLoader scl = ClassLoader.getSystemClassLoader();
			UNIX_PATH_TYPE = scl.loadClass(UNIX_PATH_NAME);
			hostToGuestWatchKeyMap = new ConcurrentHashMap<>();
			// Keys are the kinds' name() strings, so the four standard kinds, including OVERFLOW,
			// resolve by the exact names the host sends.
			watchEventKinds = new HashMap<>();
			// @formatter:off
			watchEventKinds.put(
					ENTRY_CREATE.name(),
					ENTRY_CREATE);
			watchEventKinds.put(
					ENTRY_DELETE.name(),
					ENTRY_DELETE);
			watchEventKinds.put(
					ENTRY_MODIFY.name(),
					ENTRY_MODIFY);
			watchEventKinds.put(
					OVERFLOW.name(),
					OVERFLOW);
			// @formatter:on
		}

	}


	/**
	 * Reads the provider's theFileSystem field on the first call, tags it with the host default
	 * backend, then caches it. Later calls return the cached object without reading the field
	 * again.
	 */
	static FileSystem getDefault(FileSystemProvider unixProvider) {
		FileSystem defaultFS = defaultFileSystem;
		if (defaultFS==null) {
			FieldAccess<FileSystem> fileSystemAccess = new FieldAccess<FileSystem>(REFLECTION,
					"sun/nio/fs/UnixFileSystemProvider.theFileSystem");
			defaultFS = fileSystemAccess.getObject(unixProvider);
			// enrich the default file system object with a "host" object
			UnixFileSystemBackend backend = UnixFileSystemBackend.defaultFileSystem();
			// getBackend(FileSystem) later casts this reference, so every file system hook depends
			// on this tag being set.
			getTag(defaultFS).reference = backend;
			defaultFileSystem = defaultFS;
		}

		return defaultFS;
	}




	/**
	 * Compares classes exactly: a subclass of UnixPath, or a path from another provider, fails
	 * with ProviderMismatchException.
	 */
	static void checkPath(Path unixPath) {
		if (unixPath.getClass() == UNIX_PATH_TYPE) return;
		throw new ProviderMismatchException();
	}




	/**
	 * Returns the host path wrapper for a guest path, building and caching one the first time if
	 * the tag is empty.
	 */
	static FileEntitySecurityWrapper lookupHostPathSecurityWrapper(Path unixPath) {
		checkPath(unixPath);
		FileEntitySecurityWrapper hostPathSecurityWrapper =
				(FileEntitySecurityWrapper) getTag(unixPath).reference;
		// Fast path for paths made by newUnixPath, or for paths already resolved by an earlier
		// lookup.
		if (hostPathSecurityWrapper != null) return hostPathSecurityWrapper;
		UnixFileSystemBackend backend = getBackend(unixPath.getFileSystem());
		// A path with no wrapper in its tag gets one built from its own path bytes (toString is
		// hooked to this method) and no further segments. It is cached in the tag, so later lookups
		// return the same wrapper.
		hostPathSecurityWrapper = backend.getHostPathSecurityWrapper(new String(UNIX_PATH_BYTES_FIELD.getObject(unixPath)), new String[] {});
		getTag(unixPath).reference = hostPathSecurityWrapper;

		return hostPathSecurityWrapper;
	}




	/**
	 * Builds a guest UnixPath whose host identity lives only in its tag. A null wrapper yields
	 * null, so getPath, context and event lists pass null through.
	 */
	static Path newUnixPath(FileSystem fileSystem, FileEntitySecurityWrapper hostPathSecurityWrapper) {
		if (hostPathSecurityWrapper == null) return null;
		if (unixPathConstructor==null) {
			unixPathConstructor = new ConstructorAccess<>(
					IO,
					"sun/nio/fs/UnixPath.<init>(Lsun/nio/fs/UnixFileSystem;[B)V");
		}

		// the path bytes stay null, the tag carries the host path
		Path unixPath = unixPathConstructor.newInstance(fileSystem, null);
		// Later lookups through lookupHostPathSecurityWrapper return this wrapper at once, because
		// the path bytes set above are null.
		getTag(unixPath).reference = hostPathSecurityWrapper;

		return unixPath;
	}




	/**
	 * Throws ClassCastException if the tag reference is not a UnixFileSystemBackend, such as on a
	 * file system that getDefault never tagged.
	 */
	static UnixFileSystemBackend getBackend(FileSystem fileSystem) {
		return (UnixFileSystemBackend) getTag(fileSystem).reference;
	}




	/**
	 * Returns the host watch service stored by newWatchService, typed only as Object.
	 */
	static Object getBackend(WatchService linuxWatchService) {
		return getTag(linuxWatchService).reference;
	}




	/**
	 * Returns the host watch key stored by newWatchKey.
	 */
	static Object getBackend(WatchKey linuxWatchKey) {
		return getTag(linuxWatchKey).reference;
	}

	/**
	 * Each of the three builders below only picks the guest watch service class for one platform.
	 */
	static WatchService newWatchServiceLinux(Object hostWatchService) {
		return newWatchService("sun.nio.fs.LinuxWatchService", hostWatchService);
	}

	static WatchService newWatchServiceSolaris(Object hostWatchService) {
		return newWatchService("sun.nio.fs.SolarisWatchService", hostWatchService);
	}

	static WatchService newWatchServiceAix(Object hostWatchService) {
		return newWatchService("sun.nio.fs.PollingWatchService", hostWatchService);
	}




	/**
	 * Allocates a guest watch service through ObjectAccess.allocateInstance and tags it with the
	 * host service. A null host service gives null.
	 */
	static WatchService newWatchService(String watchServiceClassName, Object hostWatchService) {
		if (hostWatchService == null) return null;

		if (watchServiceAccess == null) {
			watchServiceAccess =
					new ObjectAccess<>(IO, watchServiceClassName);
		}

		WatchService guestWatchService = watchServiceAccess.allocateInstance();
		Tag tag = TagAccessor.getTag(guestWatchService);
		tag.reference = hostWatchService;

		return guestWatchService;
	}




	/**
	 * Entry hook for the LinuxWatchService constructor that returns Action.NOP and uses none of
	 * its arguments. The AIX hook below does the same.
	 */
	@EnterHookFor(	override = false,
					method = "sun/nio/fs/LinuxWatchService.<init>(Lsun/nio/fs/UnixFileSystem;)V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.LINUX)
	public static Action LinuxWatchService_init(Tag tag, WatchService impl, FileSystem fs) {
		return Action.NOP;
	}

	@EnterHookFor(	override = false,
					method = "sun/nio/fs/PollingWatchService.<init>(Lsun/nio/fs/AixFileSystem;)V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.AIX)
	public static Action AixWatchService_init(Tag tag, WatchService impl, FileSystem fs) {
		return Action.NOP;
	}




	/**
	 * Builds the guest watch key for a host key, picking its inner class from the watch service
	 * class name. For example, sun.nio.fs.LinuxWatchService gives
	 * sun.nio.fs.LinuxWatchService$LinuxWatchKey, and any name without Linux or Solaris gives
	 * $PollingWatchKey.
	 */
	static WatchKey newWatchKey(final WatchService unixWatchService, Path dir,
			Object hostWatchKey) {
		if (hostWatchKey == null) return null;

		String keyImplClassName = unixWatchService.getClass().getName();
		if (keyImplClassName.contains("Linux")) {
			keyImplClassName =
					keyImplClassName
							.concat("$LinuxWatchKey");
		} else if (keyImplClassName.contains("Solaris")) {
			keyImplClassName =
					keyImplClassName
							.concat("$SolarisWatchKey");
		} else {
			// aix
			keyImplClassName =
					keyImplClassName
							.concat("$PollingWatchKey");
		}

		if (watchKeyAccess==null) {
			watchKeyAccess =
					new ObjectAccess<WatchKey>(IO, keyImplClassName);
		}

		WatchKey guestWatchKey = watchKeyAccess.allocateInstance();

		if (dirFieldAccess==null) {
			dirFieldAccess =
					new FieldAccess(IO, "sun/nio/fs/AbstractWatchKey.dir");
		}
		// Setting dir makes watchable() return the watched directory. newWatchEventList needs that
		// to find the file system for event paths.
		dirFieldAccess.setObject(guestWatchKey, dir);

		Tag tag = getTag(guestWatchKey);
		tag.reference = hostWatchKey;

		// Registers the key for poll and take. A host key that is already mapped triggers an
		// assert, but the new guest key still replaces the old one.
		Object previous = hostToGuestWatchKeyMap.put(hostWatchKey, guestWatchKey);
		if (previous != null) {
			VMLog.__assert(false, "duplicate hostToGuestWatchKeyMap entry");
		}

		return guestWatchKey;
	}




	/**
	 * Strict form: asserts when a non-null host key has no guest key.
	 */
	static WatchKey getGuestWatchKey(Object hostWatchKey) {
		return getGuestWatchKey(hostWatchKey, false);
	}




	/**
	 * Returns null for a null host key. Otherwise returns the mapped guest key, and asserts on a
	 * miss unless guestKeyCanBeNull is set.
	 */
	static WatchKey getGuestWatchKey(Object hostWatchKey, boolean guestKeyCanBeNull) {
		if (hostWatchKey == null) return null;

		WatchKey guestKey = hostToGuestWatchKeyMap.get(hostWatchKey);
		if (!guestKeyCanBeNull && guestKey == null) {
			VMLog.__assert(false, "missing guest watch key!");
		}

		return guestKey;
	}




	static List<WatchEvent> newWatchEventList(WatchKey keyForEvents,
			WatchEventStruct[] structs) {
		if (structs==null) return null;// note however that an empty array corresponds to an
		                               // empty list and NOT null

		FileSystem fileSystemForKey = ((Path) keyForEvents.watchable())
				.getFileSystem();
		// Sized for all structs. Null entries are skipped, so three structs with one null give two
		// events.
		List<WatchEvent> list = new ArrayList<WatchEvent>(structs.length);
		for (int i = 0; i < structs.length; i++) {
			WatchEventStruct struct = structs[i];
			if (struct==null) {
				continue;
			}

			// An unknown kind name asserts, and the event is still built with a null kind.
			Kind kind = watchEventKinds.get(struct.watchEventKindName);
			if (kind==null) {
				VMLog.__assert(false, "should not happen");
			}

			// Event contexts are built on the file system of the watched directory.
			Path context = newUnixPath(fileSystemForKey, struct.hostPath);

			WatchEvent watchEvent = PrivilegedAccessor.newWatchEvent(kind, context);
			// count() later reads the host event back from this tag.
			getTag(watchEvent).reference = struct.hostWatchEvent;

			list.add(watchEvent);
		}

		return list;
	}




	/**
	 * Returns the host event stored by newWatchEventList.
	 */
	static Object getBackend(WatchEvent event) {
		return getTag(event).reference;
	}




	// drops the entries whose host watch key is no longer valid
	static void purgeInvalidWatchKeys() {
		// Any Throwable is logged rather than thrown, so close still surfaces an exception from
		// the backend close and never one from purging.
		try {
			for (Iterator<?> iterator = KEY_SET.invoke(hostToGuestWatchKeyMap).iterator(); iterator
					.hasNext();) {
				Object hostWatchKey = iterator.next();
				if (!UnixFileSystemBackend.isValid(hostWatchKey)) {
					// Removing through the key set view deletes the whole mapping from
					// hostToGuestWatchKeyMap.
					iterator.remove();
				}
			}
		} catch (Throwable t) {
			VMLog.error(LOG_CATEGORY, t);
		}
	}




	// ---------------------------------- METHODS
	//

	@MethodHookFor(	override = false,
					method = "sun/nio/fs/UnixFileSystem.getFileStores()Ljava/lang/Iterable;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static Iterable<FileStore> getFileStores(Tag tag, FileSystem fileSystem) throws IOException {
		// Without getFileStoreAttributes permission the caller gets an empty list instead of a
		// SecurityException.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			try {
				sm.checkPermission(new RuntimePermission("getFileStoreAttributes"));
			} catch (SecurityException se) {
				return Collections.emptyList();
			}
		}

		UnixFileSystemBackend backend = getBackend(fileSystem);
		FileStoreBackend[] backends = backend.getFileStores();
		// A null result from the backend is returned as null rather than as an empty list.
		if (backends==null) return null;

		final ArrayList<FileStore> guestFileStores =
				new ArrayList<FileStore>(backends.length);
		for (int i = 0; i < backends.length; i++) {
			// A store is checked only when it has a mount directory and a security manager is
			// present. Stores whose directory fails checkRead are left out.
			byte[] entryDir = backends[i].getMountEntryDir();
			if (entryDir!=null && sm!=null) {
				try {
					sm.checkRead(new String(entryDir));
				} catch (SecurityException e) {
					continue;
				}
			}

			guestFileStores.add(UnixFileStoreHooks.newFileStore(backends[i]));
		}

		// The returned list cannot be modified.
		return Collections.unmodifiableList(guestFileStores);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/UnixFileSystem.getRootDirectories()Ljava/lang/Iterable;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static Iterable<Path> getRootDirectories(Tag tag, FileSystem fileSystem) throws IOException {
		// Wraps each host root directory as a guest path. With a security manager, roots that fail
		// checkRead are left out.
		UnixFileSystemBackend backend = getBackend(fileSystem);
		FileEntitySecurityWrapper[] wrappedRootDirectories =
				backend.getRootDirectories();
		if (wrappedRootDirectories==null) return null;

		final ArrayList<Path> guestRootDirectories =
				new ArrayList<>(wrappedRootDirectories.length);
		for (int i = 0; i < wrappedRootDirectories.length; i++) {
			Path unixPath = newUnixPath(fileSystem, wrappedRootDirectories[i]);
			SecurityManager sm = System.getSecurityManager();
			if (sm != null) {
				try {
					sm.checkRead(unixPath.toString());
				} catch (SecurityException e) {
					continue;
				}
			}

			guestRootDirectories.add(unixPath);
		}

		return Collections.<Path> unmodifiableList(guestRootDirectories);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/UnixFileSystem.getPath(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static Path getPath(Tag tag, FileSystem fileSystem, String first, String... more) {
		// The backend resolves first plus the more segments into a host path wrapper, and the
		// guest path only carries it in its tag.
		UnixFileSystemBackend backend = getBackend(fileSystem);
		FileEntitySecurityWrapper hostPathSecurityWrapper =
				backend.getHostPathSecurityWrapper(first, more);

		return newUnixPath(fileSystem, hostPathSecurityWrapper);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/LinuxFileSystem.newWatchService()Ljava/nio/file/WatchService;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.LINUX)
	public static WatchService LinuxFileSystem_newWatchService(Tag tag, FileSystem unixFileSystem) throws IOException {
		// The Solaris and AIX variants below differ only in the guest watch service class they
		// build.
		Object hostWatchService = getBackend(unixFileSystem).newWatchService();
		return newWatchServiceLinux(hostWatchService);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/SolarisFileSystem.newWatchService()Ljava/nio/file/WatchService;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.SOLARIS)
	public static WatchService SolarisFileSystem_newWatchService(Tag tag, FileSystem unixFileSystem) throws IOException {
		Object hostWatchService = getBackend(unixFileSystem).newWatchService();
		return newWatchServiceSolaris(hostWatchService);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AixFileSystem.newWatchService()Ljava/nio/file/WatchService;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.AIX)
	public static WatchService AixFileSystem_newWatchService(Tag tag, FileSystem unixFileSystem) throws IOException {
		Object hostWatchService = getBackend(unixFileSystem).newWatchService();
		return newWatchServiceAix(hostWatchService);
	}




	// replaces the lookup service singleton with one delegating to the backend
	@MethodHookFor(	override = false,
					method = "sun/nio/fs/UnixFileSystem$LookupService.<clinit>()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static void LookupService_clinit(Tag tag, Class<?> clazz) {
		UserPrincipalLookupService lookupService =
				new UserPrincipalLookupService() {
					@Override
					public UserPrincipal lookupPrincipalByName(String name) throws IOException {
						return UnixFileSystemHooks.lookupPrincipalByName(
								tag,
								null, name);
					}

					@Override
					public GroupPrincipal lookupPrincipalByGroupName(String group) throws IOException {
						return UnixFileSystemHooks.lookupPrincipalByGroupName(
								tag,
								null, group);
					}
				};

		if (instanceFieldAccess==null) {
			instanceFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileSystem$LookupService.instance");
		}

		// The field is static, so the receiver is null.
		instanceFieldAccess.setObject(null, lookupService);
	}




	@MethodHookFor(	override = true,
					method = "sun/nio/fs/UnixFileSystem$LookupService$1.lookupPrincipalByName(Ljava/lang/String;)Ljava/nio/file/attribute/UserPrincipal;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static UserPrincipal lookupPrincipalByName(Tag tag, UserPrincipalLookupService service,
			String name) throws IOException {
		// Always uses the default file system's backend, whatever file system the lookup service
		// came from.
		UnixFileSystemBackend backend = getBackend(defaultFileSystem);
		// special names resolve to the shared special principals
		if (name.equals("OWNER@") || name.equals("GROUP@") || name.equals("EVERYONE@")) {
			Object hostPrincipal = backend.lookupPrincipalByName(name);
			if (hostPrincipal != null) return getSpecialPrincipal(name, hostPrincipal);
		}

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("lookupUserInformation"));
		}

		return UnixAttributeViewHooks.newUserPrincipal(backend.lookupPrincipalByName(name));
	}




	@MethodHookFor(	override = true,
					method = "sun/nio/fs/UnixFileSystem$LookupService$1.lookupPrincipalByGroupName(Ljava/lang/String;)Ljava/nio/file/attribute/GroupPrincipal;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static GroupPrincipal lookupPrincipalByGroupName(Tag tag, UserPrincipalLookupService service,
			String group) throws IOException {
		// Group lookup checks permission first and has no special-name shortcut.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new RuntimePermission("lookupUserInformation"));
		}

		UnixFileSystemBackend backend = getBackend(defaultFileSystem);

		return UnixAttributeViewHooks.newGroupPrincipal(backend.lookupPrincipalByGroupName(group));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchService.poll()Ljava/nio/file/WatchKey;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static WatchKey poll(Tag tag, WatchService linuxWatchService) {
		// A null host key, meaning nothing is queued, gives null. A non-null key without a guest
		// mapping asserts.
		Object hostWatchKey = UnixFileSystemBackend.poll(getBackend(linuxWatchService));
		return getGuestWatchKey(hostWatchKey);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchService.poll(JLjava/util/concurrent/TimeUnit;)Ljava/nio/file/WatchKey;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static WatchKey poll(Tag tag, WatchService linuxWatchService, long timeout, TimeUnit unit)
			throws InterruptedException {
		// The timeout is converted to milliseconds with truncation: 2 SECONDS becomes 2000, and
		// 1500 MICROSECONDS becomes 1.
		Object hostWatchKey =
				UnixFileSystemBackend.poll(getBackend(linuxWatchService),
						MILLISECONDS.convert(timeout, unit));
		return getGuestWatchKey(hostWatchKey);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchService.take()Ljava/nio/file/WatchKey;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static WatchKey take(Tag tag, WatchService linuxWatchService) throws InterruptedException {
		// Blocks in the backend until a host key is available, then maps it to its guest key.
		Object hostWatchKey = UnixFileSystemBackend.take(getBackend(linuxWatchService));
		return getGuestWatchKey(hostWatchKey);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchService.close()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static void close(Tag tag, WatchService linuxWatchService) throws IOException {
		// Stale map entries are purged even when the backend close throws.
		try {
			UnixFileSystemBackend.close(getBackend(linuxWatchService));
		} finally {
			purgeInvalidWatchKeys();
		}
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/LinuxWatchService$LinuxWatchKey.isValid()Z",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.LINUX)
	public static boolean LinuxWatchKey_isValid(Tag tag, WatchKey linuxWatchKey) {
		// Validity comes from the host key alone. The Solaris and AIX isValid and cancel hooks
		// below follow the same pattern.
		return UnixFileSystemBackend.isValid(getBackend(linuxWatchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/LinuxWatchService$LinuxWatchKey.cancel()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.LINUX)
	public static void LinuxWatchKey_cancel(Tag tag, WatchKey linuxWatchKey) {
		// Cancels the host key, while its map entry stays until purgeInvalidWatchKeys drops it.
		UnixFileSystemBackend.cancel(getBackend(linuxWatchKey));
	}




	/**
	 * Replaces SolarisWatchService.init() with a method that does nothing.
	 */
	@MethodHookFor(	override = false,
					method = "sun/nio/fs/SolarisWatchService.init()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.SOLARIS)
	public static void init(Tag tag, Class<?> ignore) {
		// intentionally empty
	}



	@MethodHookFor(	override = false,
					method = "sun/nio/fs/SolarisWatchService$SolarisWatchKey.isValid()Z",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.SOLARIS)
	public static boolean SolarisWatchKey_isValid(Tag tag, WatchKey solarisWatchKey) {
		return UnixFileSystemBackend.isValid(getBackend(solarisWatchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/SolarisWatchService$SolarisWatchKey.cancel()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.SOLARIS)
	public static void SolarisWatchKey_cancel(Tag tag, WatchKey solarisWatchKey) {
		UnixFileSystemBackend.cancel(getBackend(solarisWatchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/PollingWatchService$PollingWatchKey.isValid()Z",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.AIX)
	public static boolean AixWatchKey_isValid(Tag tag, WatchKey aixWatchKey) {
		return UnixFileSystemBackend.isValid(getBackend(aixWatchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/PollingWatchService$PollingWatchKey.cancel()V",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = OSInfo.AIX)
	public static void AixWatchKey_cancel(Tag tag, WatchKey aixWatchKey) {
		UnixFileSystemBackend.cancel(getBackend(aixWatchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchKey.pollEvents()Ljava/util/List;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static List<WatchEvent> pollEvents(Tag tag, WatchKey watchKey) {
		// The host structs are turned into guest events tied to this key's watched directory.
		HostNioFileUtils.WatchEventStruct[] structs = UnixFileSystemBackend.pollEvents(getBackend(watchKey));
		return newWatchEventList(watchKey, structs);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchKey.reset()Z",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static boolean reset(Tag tag, WatchKey watchKey) {
		// The result comes straight from the host key.
		return UnixFileSystemBackend.reset(getBackend(watchKey));
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchKey$Event.count()I",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static int count(Tag tag, WatchEvent event) {
		// The count is read from the host event, not from any field of the guest event.
		Object hostEvent = getBackend(event);
		return UnixFileSystemBackend.count(hostEvent);
	}




	@MethodHookFor(	override = false,
					method = "sun/nio/fs/AbstractWatchKey$Event.context()Ljava/lang/Object;",
					jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
					os = { OSInfo.LINUX, OSInfo.SOLARIS,
							OSInfo.WINDOWS })
	public static Object context(Tag tag, WatchEvent event) {
		// Unlike newWatchEventList, this builds the context path on the default file system, not
		// on the watched key's file system.
		UnixFileSystemBackend unixFSBackend = getBackend(defaultFileSystem);
		Object hostEvent = getBackend(event);
		FileEntitySecurityWrapper hostPathWrapper = unixFSBackend.context(hostEvent);
		return newUnixPath(defaultFileSystem, hostPathWrapper);
	}




	/**
	 * These three handles read the static special principals of UnixUserPrincipals, so getObject
	 * is given a null receiver.
	 */
	private final static FieldAccess<UserPrincipal> SPECIAL_OWNER_FIELD =
			new FieldAccess<UserPrincipal>(REFLECTION, "sun/nio/fs/UnixUserPrincipals"
					+ ".SPECIAL_OWNER");
	private final static FieldAccess<UserPrincipal> SPECIAL_GROUP_FIELD =
			new FieldAccess<UserPrincipal>(REFLECTION, "sun/nio/fs/UnixUserPrincipals"
					+ ".SPECIAL_GROUP");
	private final static FieldAccess<UserPrincipal> SPECIAL_EVERYONE_FIELD =
			new FieldAccess<UserPrincipal>(REFLECTION, "sun/nio/fs/UnixUserPrincipals"
					+ ".SPECIAL_EVERYONE");




	/**
	 * Returns the guest special principal for OWNER@, GROUP@ or EVERYONE@, attaching a host
	 * principal to it.
	 */
	private static UserPrincipal getSpecialPrincipal(String name, Object hostPrincipal) {
		UserPrincipal specialUser = null;
		if (name.equals("OWNER@")) specialUser = SPECIAL_OWNER_FIELD.getObject(null);
		else if (name.equals("GROUP@")) specialUser = SPECIAL_GROUP_FIELD.getObject(null);
		else if (name.equals("EVERYONE@")) specialUser =
				SPECIAL_EVERYONE_FIELD.getObject(null);
		else VMLog.__assert(false, "should not happen");

		// the first host principal seen stays attached
		Tag tag = getTag(specialUser);
		// The special principals are shared objects, so the first host principal attached stays
		// and later ones are ignored.
		if (tag.reference==null) {
			tag.reference = hostPrincipal;
		}

		return specialUser;
	}




	/**
	 * Builds AbstractWatchKey.Event instances directly from a kind and a context. The count and
	 * context hooks then serve these events from their tags.
	 */
	@Inaccessible
	final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		static WatchEvent newWatchEvent(Kind kind, Object context) {
			WatchEvent event =
					new AbstractWatchKey.Event(
							kind, context);
			return event;

		}
	}
}
