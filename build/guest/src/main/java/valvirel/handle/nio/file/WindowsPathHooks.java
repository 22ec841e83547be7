/*
 * Implements the query, comparison, conversion and watch-registration methods of the JDK's Windows
 * path class by handing each call to a host-side path backend. Nearly every method starts the same
 * way: it looks up the host security wrapper that belongs to the guest path, and to the other path
 * when there is one. The work is then done on that wrapper. Results that are paths are wrapped
 * again as new guest paths on the receiver's file system, while ints, booleans and strings are
 * returned as they are. Security-manager checks run in the guest before the host is called, and
 * where a path is used relative to the working directory, `user.dir` access is checked too.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.PathBackend;
import valvirel.host.nio.file.WindowsFileSystemBackend;

/**
 * Holds only static hook methods. Each one takes a Tag and then the guest path that stands in for
 * the hooked method's receiver, followed by that method's own arguments.
 */
@Inaccessible
public final class WindowsPathHooks {
	/**
	 * The hooked method is named by its JVM internal class name and descriptor, and the hook is
	 * limited to the listed JRE and OS values.
	 */
	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.getRoot()Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path getRoot(Tag __builtin_tag, Path winPath) {
		// Computes the root on the host wrapper, not on the guest object, so the guest path holds
		// no path logic of its own.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.getRoot(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
		// Builds the result on the receiver's own file system, so derived paths stay in the
		// caller's file system.
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.getFileName()Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path getFileName(Tag __builtin_tag, Path winPath) {
		// Same pattern as getRoot, with the file-name part computed on the host side.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.getFileName(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.getParent()Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path getParent(Tag __builtin_tag, Path winPath) {
		// The parent is derived from the host wrapper and then rewrapped just like the other
		// derived paths.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.getParent(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.getNameCount()I",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static int getNameCount(Tag __builtin_tag, Path winPath) {
		// The count is an int, so it is returned directly with nothing to rewrap.
		return PathBackend.getNameCount(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.getName(I)Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path getName(Tag __builtin_tag, Path winPath, int index) {
		// The index is passed through unchecked, so any range error comes from the backend.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.getName(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), index);
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.subpath(II)Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path subpath(Tag __builtin_tag, Path winPath, int beginIndex, int endIndex) {
		// Both bounds go to the backend unchanged, and it decides whether they are valid.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.subpath(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), beginIndex, endIndex);
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.isAbsolute()Z",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static boolean isAbsolute(Tag __builtin_tag, Path winPath) {
		return PathBackend.isAbsolute(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.resolve(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path resolve(Tag __builtin_tag, Path winPath, Path other) {
		// Both operands are turned into host wrappers. The result takes its file system from the
		// receiver, not from `other`.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.resolve(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.relativize(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path relativize(Tag __builtin_tag, Path winPath, Path other) {
		// Relativizes on the host wrappers of both paths and rewraps the result on the receiver's
		// file system.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.relativize(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.normalize()Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path normalize(Tag __builtin_tag, Path winPath) {
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.normalize(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.startsWith(Ljava/nio/file/Path;)Z",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static boolean startsWith(Tag __builtin_tag, Path winPath, Path other) {
		// The comparison runs entirely on the two host wrappers.
		return PathBackend.startsWith(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.endsWith(Ljava/nio/file/Path;)Z",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static boolean endsWith(Tag __builtin_tag, Path winPath, Path other) {
		return PathBackend.endsWith(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.compareTo(Ljava/nio/file/Path;)I",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static int compareTo(Tag __builtin_tag, Path winPath, Path other) {
		// Ordering is defined by the backend's comparison of the two wrappers.
		return PathBackend.compareTo(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.equals(Ljava/lang/Object;)Z",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static boolean equals(Tag __builtin_tag, Path winPath, Object obj) {
		// Null, and any object whose exact class is not the Windows path type, gives false here,
		// as the equals contract requires. Subclasses fail the check as well. This guard is what
		// makes the cast in the other branch succeed.
		if(obj == null || obj.getClass() != WindowsFileSystemHooks.WINDOWS_PATH_TYPE) {
			return false;
		} else {
			return PathBackend.equals(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath), WindowsFileSystemHooks.lookupHostPathSecurityWrapper((Path) obj));
		}
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.hashCode()I",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static int hashCode(Tag __builtin_tag, Path winPath) {
		// The hash comes from the host wrapper, the same object that equals compares.
		return PathBackend.hashCode(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.toString()Ljava/lang/String;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static String toString(Tag __builtin_tag, Path winPath) {
		// The string form is produced by the backend from the host wrapper.
		return PathBackend.toString(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.toAbsolutePath()Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path toAbsolutePath(Tag __builtin_tag, Path winPath) {
		// An absolute path is returned as the same instance, so no `user.dir` check is made for
		// it. For example, an absolute path is returned as it is, and a relative one goes on to
		// the checks below.
		if(WindowsPathHooks.isAbsolute(__builtin_tag, winPath)) return winPath;

		// From here on the path is known to be relative, so it will depend on the working
		// directory.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) sm.checkPropertyAccess("user.dir");

		// Resolves the path against the default directory, then looks up the host wrapper of that
		// resolved path and wraps it again on the receiver's file system.
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(WindowsFileSystemProviderHooks.resolveWithDefaultDirectory(winPath)));
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.toUri()Ljava/net/URI;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static URI toUri(Tag __builtin_tag, Path winPath) {
		// relative paths need access to user.dir when a security manager is present
		SecurityManager sm = System.getSecurityManager();
		if (sm != null && ! WindowsPathHooks.isAbsolute(__builtin_tag, winPath)) sm.checkPropertyAccess("user.dir");

		// The backend may return null, and that null is passed on to the caller rather than turned
		// into an exception.
		String hostUri = PathBackend.toUri(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath));
		if(hostUri == null) return null;
		else {
			try {
				return new URI(hostUri);
			} catch(URISyntaxException e) {
				// A host string that cannot be parsed is treated as impossible, so it becomes an
				// Error instead of a checked exception.
				throw new AssertionError(e);
			}
		}
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.register(Ljava/nio/file/WatchService;[Ljava/nio/file/WatchEvent$Kind;[Ljava/nio/file/WatchEvent$Modifier;)Ljava/nio/file/WatchKey;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static WatchKey register(Tag __builtin_tag, Path winPath, WatchService windowsWatchService, WatchEvent.Kind<?>[] events, WatchEvent.Modifier ... modifiers)
		throws IOException
	{
		// A null watch service fails here, before any unwrapping, security check or host call.
		if(windowsWatchService == null) throw new NullPointerException();
		// The guest watch service is swapped for its backend object, which is what the host
		// registration takes.
		Object hostWatchService = WindowsFileSystemHooks.getBackend(windowsWatchService);
		SecurityManager sm = System.getSecurityManager();
		// Reading the path is checked before any host-side registration happens.
		if (sm != null) sm.checkRead(winPath.toString());

		FileEntitySecurityWrapper hostPathSecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath);
		// Event kinds and modifiers cross to the host as names, not as guest objects.
		Object hostWatchKey = WindowsFileSystemBackend.register(hostPathSecurityWrapper, hostWatchService, GuestNioFileUtils.toWatchEventKindNames(events), GuestNioFileUtils.toWatchEventModifierNames(modifiers));
		// Passing true lets the lookup return null when the host key has no guest key yet, instead
		// of treating that as an error.
		boolean guestKeyCanBeNull = true;
		WatchKey guestWatchKey = WindowsFileSystemHooks.getGuestWatchKey(hostWatchKey, guestKeyCanBeNull);

		// If the host key already has a guest key, that one is returned. Otherwise a new guest key
		// is made from this watch service, this path and the host key.
		if(guestWatchKey != null) return guestWatchKey;
		else return WindowsFileSystemHooks.newWatchKey(windowsWatchService, winPath, hostWatchKey);
	}

	@MethodHookFor(
		override = false,
		method = "sun/nio/fs/WindowsPath.toRealPath([Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;",
		jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
		os = {OSInfo.WINDOWS}
	)
	public static Path toRealPath(Tag __builtin_tag, Path winPath, LinkOption ... options)
		throws IOException
	{
		// Unlike toAbsolutePath, both read access and `user.dir` access are checked here, even for
		// an absolute path.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkRead(winPath.toString());
			sm.checkPropertyAccess("user.dir");
		}
		// The path is first resolved against the default directory, and its link options become
		// names. The backend then computes the real path from the resolved wrapper, so relative
		// input is resolved before any link handling.
		FileEntitySecurityWrapper hostPathSecurityWrapper = PathBackend.toRealPath(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(WindowsFileSystemProviderHooks.resolveWithDefaultDirectory(winPath)), GuestNioFileUtils.toFileOptionNames(options));
		// The real path is wrapped on the receiver's file system like every other derived path.
		return WindowsFileSystemHooks.newWindowsPath(winPath.getFileSystem(), hostPathSecurityWrapper);
	}
}
