/*
 * Redirects the JDK's Windows NIO file system to a host-side WindowsFileSystemBackend, covering
 * paths, file stores, root directories, principal lookup, and watch services, keys and events.
 * Each guest JDK object is linked to its host counterpart through its Tag's reference field. The
 * default file system carries the backend, paths carry a FileEntitySecurityWrapper, and watch
 * services, keys and events carry opaque host objects. Guest objects are built reflectively and
 * tagged, and the hooks read the tag back to forward each call. Watch keys are also indexed
 * host-to-guest in a shared map, which __post_init_class creates and so must run before any watch
 * hook.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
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

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.FileStoreBackend;
import valvirel.host.nio.file.HostNioFileUtils.WatchEventStruct;
import valvirel.host.nio.file.WindowsFileSystemBackend;

import sun.nio.fs.AbstractWatchKey;

import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.core.recompiler.TagAccessor.getTag;

/**
 * Holds only static state: the lazily built accessors, the default file system and the watch key
 * map are shared by every hook.
 */
@Inaccessible
public final class WindowsFileSystemHooks {

    private static final LogCategory LOG_CATEGORY = LogCategory.NIO;

    /**
     * Invokes ConcurrentHashMap.keySet by its descriptor, which names java.util.Set as the return
     * type, instead of binding the call at compile time; purgeInvalidWatchKeys uses it to walk the
     * host watch keys.
     */
    private static final MethodAccess<Set<String>> KEY_SET = new MethodAccess(
            BuiltInSelfTest.REFLECTION
            , "java/util/concurrent/ConcurrentHashMap.keySet()Ljava/util/Set;"
    );

    private static final String WINDOWS_PATH_NAME = "sun.nio.fs.WindowsPath";
    /**
     * Set by __post_init_class from the system class loader; checkPath compares against it by
     * exact class identity, so subclasses do not match.
     */
    static Class WINDOWS_PATH_TYPE;
    /**
     * Filled by getDefault; the principal lookup and context hooks read it directly, so they
     * depend on getDefault having run before them, since until then it is null.
     */
    private static FileSystem defaultFileSystem;

    /**
     * Maps each host watch key to the one guest key created for it, so poll and take hand back the
     * same guest object the caller registered; entries are added by newWatchKey and removed only
     * by purgeInvalidWatchKeys.
     */
    private static ConcurrentHashMap<Object, WatchKey> hostToGuestWatchKeyMap;
    /**
     * Keyed by each kind's name(), for example "ENTRY_CREATE", because host events report their
     * kind only as a name string.
     */
    private static HashMap<String, WatchEvent.Kind> watchEventKinds;
    /**
     * This and the following accessors are created on first use and then reused by every later
     * call.
     */
    private static ConstructorAccess<Path> windowsPathConstructor;
    private static Object windowsPathType; // the sun.nio.fs.WindowsPathType.RELATIVE constant
    private static ObjectAccess<WatchService> watchServiceAccess;
    private static ObjectAccess<WatchKey> watchKeyAccess;
    private static FieldAccess dirFieldAccess;
    private static FieldAccess instanceFieldAccess;
    /**
     * Reads the raw string stored inside a WindowsPath without calling any of its methods.
     */
    private static final FieldAccess<String> WINDOWS_PATH_STRING_FIELD = new FieldAccess<>(BuiltInSelfTest.IO, "sun/nio/fs/WindowsPath.path");

    @KeepClassMember
    private static void __post_init_class() throws Exception {
        // The null check makes a repeated call a no-op, so an already populated watch key map is
        // never replaced by an empty one.
        if (WINDOWS_PATH_TYPE == null) {
            ClassLoader scl = ClassLoader.getSystemClassLoader();
            WINDOWS_PATH_TYPE = scl.loadClass(WINDOWS_PATH_NAME);
            hostToGuestWatchKeyMap = new ConcurrentHashMap<>();
            watchEventKinds = new HashMap<>();
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_CREATE.name(), StandardWatchEventKinds.ENTRY_CREATE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_DELETE.name(), StandardWatchEventKinds.ENTRY_DELETE);
            watchEventKinds.put(StandardWatchEventKinds.ENTRY_MODIFY.name(), StandardWatchEventKinds.ENTRY_MODIFY);
            watchEventKinds.put(StandardWatchEventKinds.OVERFLOW.name(), StandardWatchEventKinds.OVERFLOW);
        }
    }

    /**
     * Reads the provider's theFileSystem field, tags it with the host default backend, and caches
     * it; after the first call the cached file system is returned whatever provider is passed.
     */
    static FileSystem getDefault(FileSystemProvider winProvider) {
        FileSystem defaultFS = defaultFileSystem;
        if (defaultFS == null) {
            FieldAccess<FileSystem> fileSystemAccess = new FieldAccess(
                    BuiltInSelfTest.REFLECTION
                    , "sun/nio/fs/WindowsFileSystemProvider.theFileSystem"
            );
            defaultFS = fileSystemAccess.getObject(winProvider);
            WindowsFileSystemBackend backend = WindowsFileSystemBackend.defaultFileSystem();
            getTag(defaultFS).reference = backend; // tag default file system
            defaultFileSystem = defaultFS;
        }
        return defaultFS;
    }

    /**
     * Accepts only paths whose class is exactly WindowsPath; a Path from any other provider fails
     * with ProviderMismatchException.
     */
    static void checkPath(Path winPath) {
        if (winPath.getClass() == WINDOWS_PATH_TYPE) {
            return;
        }
        throw new ProviderMismatchException();
    }

    /**
     * Returns the wrapper cached on the path's tag when there is one; otherwise resolves the
     * path's raw string through its file system's backend and caches the result on the tag. Paths
     * made by newWindowsPath are tagged at creation, so they return early and their empty string
     * is never resolved.
     */
    static FileEntitySecurityWrapper<Path> lookupHostPathSecurityWrapper(Path winPath) {
        checkPath(winPath);
        FileEntitySecurityWrapper<Path> hostPathSecurityWrapper = (FileEntitySecurityWrapper)getTag(winPath).reference;
        if (hostPathSecurityWrapper != null) {
            return hostPathSecurityWrapper;
        }
        WindowsFileSystemBackend backend = getBackend(winPath.getFileSystem());
        // The path's own string is read from its field, as toString is hooked to this method.
        hostPathSecurityWrapper = backend.getHostPathSecurityWrapper(WINDOWS_PATH_STRING_FIELD.getString(winPath));
        getTag(winPath).reference = hostPathSecurityWrapper; // tag file entity wrapper
        return hostPathSecurityWrapper;
    }

    /**
     * Returns null for a null wrapper, which makes getPath, getRootDirectories and context pass a
     * missing host path through as null.
     */
    static Path newWindowsPath(FileSystem fileSystem, FileEntitySecurityWrapper hostPathSecurityWrapper) {
        if (hostPathSecurityWrapper == null) {
            return null;
        }
        if (windowsPathConstructor == null) {
            windowsPathConstructor = new ConstructorAccess(
                    BuiltInSelfTest.IO, "sun/nio/fs/WindowsPath.<init>(Lsun/nio/fs/WindowsFileSystem;Lsun/nio/fs/WindowsPathType;Ljava/lang/String;Ljava/lang/String;)V"
            );
        }
        if (windowsPathType == null) {
            // If the enum lookup fails, windowsPathType stays null, the path is built with a null
            // type, and the lookup is tried again on the next call.
            try {
                Enum<?> pathType = Enum.valueOf((Class)Class.forName("sun.nio.fs.WindowsPathType"), "RELATIVE");
                windowsPathType = pathType;
            }
            catch (Exception ex) {
                // Ignore.
            }
        }
        // The path's own strings are left empty; it is identified only by the wrapper placed on
        // its tag just below.
        Path winPath = windowsPathConstructor.newInstance(
                fileSystem
                , windowsPathType
                , ""
                , ""
        );
        getTag(winPath).reference = hostPathSecurityWrapper; // tag file entity wrapper
        return winPath;
    }

    /**
     * Returns the backend that getDefault placed on the file system's tag.
     */
    static WindowsFileSystemBackend getBackend(FileSystem fileSystem) {
        return (WindowsFileSystemBackend)getTag(fileSystem).reference;
    }

    /**
     * Returns the host watch service tagged on by newWatchService.
     */
    static Object getBackend(WatchService windowsWatchService) {
        return getTag(windowsWatchService).reference;
    }

    /**
     * Returns the host watch key tagged on by newWatchKey.
     */
    static Object getBackend(WatchKey windowsWatchKey) {
        return getTag(windowsWatchKey).reference;
    }

    /**
     * Returns null for a null host service. Otherwise it obtains a WindowsWatchService through
     * ObjectAccess.allocateInstance and tags it with the host service, so that the poll, take and
     * close hooks can find it.
     */
    static WatchService newWatchService(Object hostWatchService) {
        if (hostWatchService == null) {
            return null;
        }
        if (watchServiceAccess == null) {
            watchServiceAccess = new ObjectAccess(
                    BuiltInSelfTest.IO
                    , "sun.nio.fs.WindowsWatchService"
            );
        }
        WatchService guestWatchService = watchServiceAccess.allocateInstance();
        Tag tag = getTag(guestWatchService);
        tag.reference = hostWatchService; // tag host watch service
        return guestWatchService;
    }

    /**
     * Returns null for a null host key. Otherwise it builds a guest WindowsWatchKey, sets its
     * AbstractWatchKey.dir field to the watched directory, tags it with the host key and records
     * the pair in the map.
     */
    static WatchKey newWatchKey(WatchService watchService, Path dir, Object hostWatchKey) {
        if (hostWatchKey == null) {
            return null;
        }
        if (watchKeyAccess == null) {
            watchKeyAccess = new ObjectAccess(
                    BuiltInSelfTest.IO
                    , "sun.nio.fs.WindowsWatchService$WindowsWatchKey"
            );
        }
        WatchKey guestWatchKey = watchKeyAccess.allocateInstance();
        if (dirFieldAccess == null) {
            dirFieldAccess = new FieldAccess(
                    BuiltInSelfTest.IO
                    , "sun/nio/fs/AbstractWatchKey.dir"
            );
        }
        // Setting dir lets watchable() return the directory, which newWatchEventList needs to
        // choose the file system for event paths.
        dirFieldAccess.setObject(guestWatchKey, dir);
        Tag tag = getTag(guestWatchKey);
        tag.reference = hostWatchKey; // tag host watch key
        // put replaces any earlier guest key for the same host key, so a duplicate is reported
        // through the assertion rather than kept.
        Object previous = hostToGuestWatchKeyMap.put(hostWatchKey, guestWatchKey);
        if (previous != null) {
            VMLog.__assert(false, "duplicate hostToGuestWatchKeyMap entry");
        }
        return guestWatchKey;        
    }

    /**
     * Strict lookup: a host key with no guest mapping is reported as an assertion.
     */
    static WatchKey getGuestWatchKey(Object hostWatchKey) {
        return getGuestWatchKey(hostWatchKey, false);
    }

    /**
     * A null host key, for example from poll when no key is ready, gives null. A missing mapping
     * is reported through VMLog.__assert unless guestKeyCanBeNull is set, and null is returned in
     * either case.
     */
    static WatchKey getGuestWatchKey(Object hostWatchKey, boolean guestKeyCanBeNull) {
        if (hostWatchKey == null) {
            return null;
        }
        WatchKey guestKey = hostToGuestWatchKeyMap.get(hostWatchKey);
        if (!guestKeyCanBeNull) {
            if (guestKey == null) {
                VMLog.__assert(false, "missing guest watch key!");                
            }
        }
        return guestKey;
    }

    /**
     * Returns null for null structs. Null entries are skipped, so three structs with a null in the
     * middle give a list of two events. Each kind is looked up by name, and each context path is
     * built on the file system of the key's watched directory.
     */
    static List<WatchEvent> newWatchEventList(WatchKey keyForEvents, WatchEventStruct[] structs) {
        if (structs == null) {
            return null;
        }
        FileSystem fileSystemForKey = ((Path)keyForEvents.watchable()).getFileSystem();
        List<WatchEvent> list = new ArrayList<>(structs.length);
        for (int i = 0; i < structs.length; ++i) {
            WatchEventStruct struct = structs[i];
            if (struct != null) {
                WatchEvent.Kind kind = watchEventKinds.get(struct.watchEventKindName);
                if (kind == null) {
                    // An unknown kind name is reported here, and the loop goes on with a null
                    // kind.
                    VMLog.__assert(false, "should not happen");
                }
                Path context = newWindowsPath(fileSystemForKey, struct.hostPath);
                WatchEvent watchEvent = PrivilegedAccessor.newWatchEvent(kind, context);
                // The host event on the tag is what the count and context hooks forward to.
                getTag(watchEvent).reference = struct.hostWatchEvent; // tag host watch event
                list.add(watchEvent);
            }
        }
        return list;
    }

    /**
     * Returns the host event tagged on by newWatchEventList.
     */
    static Object getBackend(WatchEvent event) {
        return getTag(event).reference;
    }

    /**
     * Removes every map entry whose host key the backend reports as no longer valid; removing
     * through the key set's iterator removes the entry from the backing map. Any failure is logged
     * rather than thrown.
     */
    static void purgeInvalidWatchKeys() {
        try {
            Set<String> keySet = KEY_SET.invoke(hostToGuestWatchKeyMap);
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                Object hostWatchKey = iterator.next();
                if (!WindowsFileSystemBackend.isValid(hostWatchKey)) {
                    iterator.remove();
                }
            }
        } catch (Throwable t) {
            VMLog.error(LOG_CATEGORY, t);
        }
    }

    /**
     * Hook for:
     * public Iterable<FileStore> sun.nio.fs.WindowsFileSystem.getFileStores()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem.getFileStores()Ljava/lang/Iterable;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static Iterable<FileStore> getFileStores(Tag tag, FileSystem fileSystem) throws IOException {
        // Without the getFileStoreAttributes permission the caller gets an empty list instead of a
        // SecurityException.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            try {
                sm.checkPermission(new RuntimePermission("getFileStoreAttributes"));
            } catch (SecurityException se) {
                return Collections.emptyList();
            }
        }
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileStoreBackend[] backends = backend.getFileStores();
        // A null answer from the backend is passed through as null, not as an empty list.
        if (backends == null) {
            return null;
        }
        ArrayList<FileStore> guestFileStores = new ArrayList(backends.length);
        for (int i = 0; i < backends.length; ++i) {
            byte[] entryDir = backends[i].getMountEntryDir();
            // A store whose mount directory fails checkRead is left out, and its bytes are decoded
            // with the platform default charset; a store with no mount directory is always kept.
            if (entryDir != null && sm != null) {
                try {
                    sm.checkRead(new String(entryDir));
                } catch (SecurityException e) {
                    continue;
                }
            }
            guestFileStores.add(WindowsFileStoreHooks.newFileStore(backends[i]));
        }
        return Collections.unmodifiableList(guestFileStores);
    }

    /**
     * Hook for:
     * public Iterable<Path> sun.nio.fs.WindowsFileSystem.getRootDirectories()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem.getRootDirectories()Ljava/lang/Iterable;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static Iterable<Path> getRootDirectories(Tag tag, FileSystem fileSystem) throws IOException {
        // Builds one guest path per host root and drops any root that fails checkRead; a null
        // array from the backend yields null.
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileEntitySecurityWrapper[] wrappedRootDirectories = backend.getRootDirectories();
        if (wrappedRootDirectories == null) {
            return null;
        }
        ArrayList<Path> guestRootDirectories = new ArrayList(wrappedRootDirectories.length);
        for (int i = 0; i < wrappedRootDirectories.length; ++i) {
            Path winPath = newWindowsPath(fileSystem, wrappedRootDirectories[i]);
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                try {
                    // toString is used because the guest path's own string field is empty; the
                    // host path reaches the check through the hooked toString.
                    sm.checkRead(winPath.toString());
                } catch (SecurityException e) {
                    continue;
                }
            }
            guestRootDirectories.add(winPath);
        }
        return Collections.unmodifiableList(guestRootDirectories);
    }

    /**
     * Hook for:
     * public Path sun.nio.fs.WindowsFileSystem.getPath(String, String[])
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem.getPath(Ljava/lang/String;[Ljava/lang/String;)Ljava/nio/file/Path;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static Path getPath(Tag tag, FileSystem fileSystem, String first, String... more) {
        // The backend resolves first and more into a host path; a null wrapper yields a null Path
        // rather than an exception.
        WindowsFileSystemBackend backend = getBackend(fileSystem);
        FileEntitySecurityWrapper hostPathSecurityWrapper = backend.getHostPathSecurityWrapper(first, more);
        return newWindowsPath(fileSystem, hostPathSecurityWrapper);
    }

    /**
     * Hook for:
     * public WatchService sun.nio.fs.WindowsFileSystem.newWatchService()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem.newWatchService()Ljava/nio/file/WatchService;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static WatchService newWatchService(Tag tag, FileSystem winFileSystem) throws IOException {
        // Asks the default backend for a host watch service and wraps it in a tagged guest
        // WindowsWatchService.
        Object hostWatchService = getBackend(winFileSystem).newWatchService();
        return newWatchService(hostWatchService);
    }

    /**
     * Hook for:
     * private static void sun.nio.fs.WindowsFileSystem.LookupService.<clinit>()V
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem$LookupService.<clinit>()V"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static void LookupService_clinit(final Tag tag, Class<?> clazz) {
        // Replaces the JDK class initializer: the installed service forwards both lookups to this
        // class's hooks with a null service argument.
        UserPrincipalLookupService lookupService = new UserPrincipalLookupService() {

            @Override
            public UserPrincipal lookupPrincipalByName(String name) throws IOException {
                return WindowsFileSystemHooks.lookupPrincipalByName(tag, null, name);
            }

            @Override
            public GroupPrincipal lookupPrincipalByGroupName(String group) throws IOException {
                return WindowsFileSystemHooks.lookupPrincipalByGroupName(tag, null, group);
            }

        };
        if (instanceFieldAccess == null) {
            instanceFieldAccess = new FieldAccess(
                    BuiltInSelfTest.IO
                    , "sun/nio/fs/WindowsFileSystem$LookupService.instance"
            );
        }
        // Passing null as the target writes the static instance field.
        instanceFieldAccess.setObject(null, lookupService);
    }

    /**
     * Hook for:
     * public UserPrincipal sun.nio.fs.WindowsFileSystem$LookupService$1.lookupPrincipalByName(String name)
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem$LookupService$1.lookupPrincipalByName()Ljava/nio/file/attribute/UserPrincipal;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static UserPrincipal lookupPrincipalByName(Tag tag, UserPrincipalLookupService service, String name) throws IOException {
        // Unlike getFileStores, a missing lookupUserInformation permission throws here. The lookup
        // always goes through the default file system's backend.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new RuntimePermission("lookupUserInformation"));
        }
        WindowsFileSystemBackend backend = getBackend(defaultFileSystem);
        return WindowsAttributeViewHooks.newUserPrincipal(backend.lookupPrincipalByName(name));
    }

    /**
     * Hook for:
     * public GroupPrincipal sun.nio.fs.WindowsFileSystem$LookupService$1.lookupPrincipalByGroupName(String name)
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsFileSystem$LookupService$1.lookupPrincipalByGroupName()Ljava/nio/file/attribute/GroupPrincipal;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static GroupPrincipal lookupPrincipalByGroupName(Tag tag, UserPrincipalLookupService service, String group) throws IOException {
        // Same permission rule and default backend as lookupPrincipalByName, for group names.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new RuntimePermission("lookupUserInformation"));
        }
        WindowsFileSystemBackend backend = getBackend(defaultFileSystem);
        return WindowsAttributeViewHooks.newGroupPrincipal(backend.lookupPrincipalByGroupName(group));        
    }

    /**
     * Hook for:
     * public WatchKey sun.nio.fs.AbstractWatchService.poll()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchService.poll()Ljava/nio/file/WatchKey;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static WatchKey poll(Tag tag, WatchService windowsWatchService) {
        // Maps the host key returned by the backend back to its registered guest key; when no key
        // is ready the result is null.
        Object hostWatchKey = WindowsFileSystemBackend.poll(getBackend(windowsWatchService));
        return getGuestWatchKey(hostWatchKey);
    }

    /**
     * Hook for:
     * public WatchKey sun.nio.fs.AbstractWatchService.poll(long timeout, TimeUnit unit)
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchService.poll(JLjava/util/concurrent/TimeUnit;)Ljava/nio/file/WatchKey;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static WatchKey poll(Tag tag, WatchService windowsWatchService, long timeout, TimeUnit unit) throws InterruptedException {
        // The timeout is converted to milliseconds with truncation, so 2 SECONDS becomes 2000 and
        // 500 MICROSECONDS becomes 0.
        Object hostWatchKey = WindowsFileSystemBackend.poll(getBackend(windowsWatchService), TimeUnit.MILLISECONDS.convert(timeout, unit));
        return getGuestWatchKey(hostWatchKey);
    }

    /**
     * Hook for:
     * public WatchKey sun.nio.fs.AbstractWatchService.take()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchService.take()Ljava/nio/file/WatchKey;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static WatchKey take(Tag tag, WatchService windowsWatchService) throws InterruptedException {
        // Waits for the next host key and maps it to its guest key.
        Object hostWatchKey = WindowsFileSystemBackend.take(getBackend(windowsWatchService));
        return getGuestWatchKey(hostWatchKey);
    }

    /**
     * Hook for:
     * public void sun.nio.fs.AbstractWatchService.close()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchService.close()V"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static void close(Tag tag, WatchService windowsWatchService) throws IOException {
        // The purge sits in finally so that stale map entries are cleared even when the host close
        // throws; the purge's own errors are only logged, so the close exception is the one that
        // propagates.
        try {
            WindowsFileSystemBackend.close(getBackend(windowsWatchService));
        } finally {
            purgeInvalidWatchKeys();
        }
    }

    /**
     * Hook for:
     * public boolean sun.nio.fs.WindowsWatchService$WindowsWatchKey.isValid()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsWatchService$WindowsWatchKey.isValid()Z"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static boolean isValid(Tag tag, WatchKey windowsWatchKey) {
        // Validity is taken from the host key, not from any state in the guest object.
        return WindowsFileSystemBackend.isValid(getBackend(windowsWatchKey));
    }

    /**
     * Hook for:
     * public void sun.nio.fs.WindowsWatchService$WindowsWatchKey.cancel()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/WindowsWatchService$WindowsWatchKey.cancel()V"
        , jre = {ORACLE_7, ORACLE_8}
        , os = WINDOWS
    )
    public static void cancel(Tag tag, WatchKey windowsWatchKey) {
        // Cancels the host key; the guest entry stays in the map until a later purge finds the
        // host key invalid.
        WindowsFileSystemBackend.cancel(getBackend(windowsWatchKey));
    }

    /**
     * Hook for:
     * public List<WatchEvent> sun.nio.fs.AbstractWatchKey.pollEvents()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchKey.pollEvents()Ljava/util/List;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static List<WatchEvent> pollEvents(Tag tag, WatchKey watchKey) {
        // Fetches pending host events and turns them into guest events whose context paths share
        // the key's file system.
        WatchEventStruct[] structs = WindowsFileSystemBackend.pollEvents(getBackend(watchKey));
        return newWatchEventList(watchKey, structs);
    }

    /**
     * Hook for:
     * public boolean sun.nio.fs.AbstractWatchKey.reset()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchKey.reset()Z"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )
    public static boolean reset(Tag tag, WatchKey watchKey) {
        // Returns the host key's reset result unchanged.
        return WindowsFileSystemBackend.reset(getBackend(watchKey));
    }

    /**
     * Hook for:
     * public int sun.nio.fs.AbstractWatchKey$Event.count()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchKey$Event.count()I"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )    
    public static int count(Tag tag, WatchEvent event) {
        // The repeat count comes from the host event on the tag.
        Object hostEvent = getBackend(event);
        return WindowsFileSystemBackend.count(hostEvent);
    }

    /**
     * Hook for:
     * public Object sun.nio.fs.AbstractWatchKey$Event.context()
     */
    @MethodHookFor(
          override = false
        , method = "sun/nio/fs/AbstractWatchKey$Event.context()Ljava/lang/Object;"
        , jre = {ORACLE_7, ORACLE_8}
        , os = {LINUX, SOLARIS, WINDOWS}
    )    
    public static Object context(Tag tag, WatchEvent event) {
        // Builds a new guest path on every call, always on the default file system, from the host
        // event's context; two calls therefore return different Path objects.
        WindowsFileSystemBackend winFSBackend = getBackend(defaultFileSystem);
        Object hostEvent = getBackend(event);
        FileEntitySecurityWrapper hostPathWrapper = winFSBackend.context(hostEvent);
        return newWindowsPath(defaultFileSystem, hostPathWrapper);        
    }

    /**
     * Constructs the JDK's own AbstractWatchKey.Event objects, so that the hooked count and
     * context methods apply to the events that newWatchEventList returns.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static WatchEvent newWatchEvent(WatchEvent.Kind kind, Object context) {
            return new AbstractWatchKey.Event(kind, context);
        }

    }

}
