/*
 * Replaces the Oracle 7 and 8 `sun.nio.fs.UnixPath` methods on Linux and Solaris with static
 * hooks. Each hook receives the guest path as its receiver and in most cases maps it to its host
 * `FileEntitySecurityWrapper` through `UnixFileSystemHooks.lookupHostPathSecurityWrapper`. It then
 * passes the work to `PathBackend` or `UnixFileSystemBackend`. Results that are host wrappers are
 * turned back into guest paths on the receiver's own file system with
 * `UnixFileSystemHooks.newUnixPath`. `SecurityManager` checks come before any host work in the
 * hooks that expose the working directory or read the file system.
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
import valvirel.host.nio.file.UnixFileSystemBackend;

@Inaccessible
public final class UnixPathHooks
{
	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.getRoot()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path getRoot(Tag tag, Path unixPath)
	{
		// Rebuilding on `unixPath.getFileSystem()` keeps the returned guest path on the same file
		// system as the receiver, and every path-returning hook below follows the same pattern.
		final FileEntitySecurityWrapper hostRootPath = PathBackend.getRoot(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostRootPath);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.getFileName()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path getFileName(Tag tag, Path unixPath)
	{
		final FileEntitySecurityWrapper hostFileName = PathBackend.getFileName(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostFileName);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.getParent()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path getParent(Tag tag, Path unixPath)
	{
		final FileEntitySecurityWrapper hostParentPath = PathBackend.getParent(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostParentPath);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.getNameCount()I", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static int getNameCount(Tag tag, Path unixPath)
	{
		return PathBackend.getNameCount(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.getName(I)Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path getName(Tag tag, Path unixPath, int index)
	{
		// The index reaches the backend unchecked, so any range validation for `getName`, and for
		// `subpath` below, happens there.
		final FileEntitySecurityWrapper hostName = PathBackend.getName(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath), index);
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostName);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.subpath(II)Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path subpath(Tag tag, Path unixPath, int beginIndex, int endIndex)
	{
		final FileEntitySecurityWrapper hostSubpath = PathBackend.subpath(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath), beginIndex, endIndex);
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostSubpath);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.isAbsolute()Z", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean isAbsolute(Tag tag, Path unixPath)
	{
		return PathBackend.isAbsolute(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.resolve(Ljava/nio/file/Path;)Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path resolve(Tag tag, Path unixPath, Path other)
	{
		// Both operands must map to host wrappers. `other` goes through the same lookup as the
		// receiver, and the result is placed on the receiver's file system, not on `other`'s.
		final FileEntitySecurityWrapper hostResolved = PathBackend.resolve(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
		                                                                   UnixFileSystemHooks.lookupHostPathSecurityWrapper(other));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostResolved);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.relativize(Ljava/nio/file/Path;)Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path relativize(Tag tag, Path unixPath, Path other)
	{
		final FileEntitySecurityWrapper hostRelative = PathBackend.relativize(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
		                                                                     UnixFileSystemHooks.lookupHostPathSecurityWrapper(other));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostRelative);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.normalize()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path normalize(Tag tag, Path unixPath)
	{
		final FileEntitySecurityWrapper hostNormalized = PathBackend.normalize(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostNormalized);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.startsWith(Ljava/nio/file/Path;)Z", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean startsWith(Tag tag, Path unixPath, Path other)
	{
		return PathBackend.startsWith(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
		                              UnixFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.endsWith(Ljava/nio/file/Path;)Z", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean endsWith(Tag tag, Path unixPath, Path other)
	{
		return PathBackend.endsWith(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
		                            UnixFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.compareTo(Ljava/nio/file/Path;)I", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static int compareTo(Tag tag, Path unixPath, Path other)
	{
		return PathBackend.compareTo(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
		                             UnixFileSystemHooks.lookupHostPathSecurityWrapper(other));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.equals(Ljava/lang/Object;)Z", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean equals(Tag tag, Path unixPath, Object obj)
	{
		// The exact-class test means `null`, any subclass, or a path from another provider gives
		// `false` without touching the backend. Only two guest Unix paths are ever compared
		// through their host wrappers.
		if(obj != null && obj.getClass() == UnixFileSystemHooks.UNIX_PATH_TYPE)
			return PathBackend.equals(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath),
			                          UnixFileSystemHooks.lookupHostPathSecurityWrapper((Path) obj));
		else
			return false;
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.hashCode()I", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static int hashCode(Tag tag, Path unixPath)
	{
		// The hash comes from the same host wrapper that `equals` compares, not from any state
		// held on the guest object.
		return PathBackend.hashCode(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.toString()Ljava/lang/String;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static String toString(Tag tag, Path unixPath)
	{
		return PathBackend.toString(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.toAbsolutePath()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path toAbsolutePath(Tag tag, Path unixPath)
	{
		// An absolute path is returned as the very same instance, with no permission check. Only
		// relative paths need `user.dir`, because resolving them reveals the working directory.
		if(isAbsolute(tag, unixPath))
			return unixPath;

		SecurityManager sm = System.getSecurityManager();
		if(sm != null)
			sm.checkPropertyAccess("user.dir");

		// For example, a relative `a/b` is first resolved against the default directory into a
		// guest path. That result is looked up again and rewrapped on the receiver's file system.
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(),
		                                       UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(unixPath)));
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.toUri()Ljava/net/URI;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static URI toUri(Tag tag, Path unixPath)
	{
		SecurityManager sm = System.getSecurityManager();
		if(sm != null)
		{
			// A URI for a relative path must embed the working directory, so `user.dir` is checked
			// only in that case. Absolute paths need no permission here.
			if(!isAbsolute(tag, unixPath))
				sm.checkPropertyAccess("user.dir");
		}

		String hostUri = PathBackend.toUri(UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath));
		// A `null` from the backend is passed through as a `null` URI rather than raising an
		// error.
		if(hostUri == null)
			return null;

		// The backend's string is expected to be well formed, so a `URISyntaxException` is treated
		// as an internal failure, not a checked error for the caller.
		try{ return new URI(hostUri); }
		catch(URISyntaxException e){ throw new AssertionError(e); }
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.register(Ljava/nio/file/WatchService;[Ljava/nio/file/WatchEvent$Kind;[Ljava/nio/file/WatchEvent$Modifier;)Ljava/nio/file/WatchKey;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static WatchKey register(Tag tag, Path unixPath, WatchService unixWatchService, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers)
	    throws IOException
	{
		// The explicit `NullPointerException` makes a `null` service fail before the backend
		// lookup and before any security check.
		if(unixWatchService == null)
			throw new NullPointerException();

		Object hostWatchService = UnixFileSystemHooks.getBackend(unixWatchService);
		SecurityManager sm = System.getSecurityManager();
		// The check string comes from `unixPath.toString()`, which is itself served by the
		// `toString` hook above.
		if(sm != null)
			sm.checkRead(unixPath.toString());
		FileEntitySecurityWrapper hostPath = UnixFileSystemHooks.lookupHostPathSecurityWrapper(unixPath);
		// Event kinds and modifiers cross to the host as names, not as guest objects, via
		// `GuestNioFileUtils`.
		Object hostWatchKey = UnixFileSystemBackend.register(hostPath,
		                                                     hostWatchService,
		                                                     GuestNioFileUtils.toWatchEventKindNames(events),
		                                                     GuestNioFileUtils.toWatchEventModifierNames(modifiers));
		// Passing `true` lets `getGuestWatchKey` report "no guest key yet" as `null` instead of
		// failing. A host key that already has a guest key, for example from an earlier
		// registration, gets that key back. Otherwise a new guest key is bound to this service,
		// path and host key.
		boolean guestKeyCanBeNull = true;
		WatchKey guestWatchKey = UnixFileSystemHooks.getGuestWatchKey(hostWatchKey, guestKeyCanBeNull);
		if(guestWatchKey != null)
			return guestWatchKey;

		return UnixFileSystemHooks.newWatchKey(unixWatchService, unixPath, hostWatchKey);
	}

	@MethodHookFor(override=false, method="sun/nio/fs/UnixPath.toRealPath([Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os={OSInfo.LINUX, OSInfo.SOLARIS})
	public static Path toRealPath(Tag tag, Path unixPath, LinkOption... options)
		throws IOException
	{
		// Unlike `toAbsolutePath`, both checks run even for absolute paths, since the real path is
		// resolved against the default directory regardless.
		SecurityManager sm = System.getSecurityManager();
		if(sm != null)
		{
			sm.checkRead(unixPath.toString());
			sm.checkPropertyAccess("user.dir");
		}
		// The relative-path case is resolved against the default directory before the host
		// real-path call, so the backend always sees the resolved form. Link options are passed as
		// names.
		FileEntitySecurityWrapper hostPath = UnixFileSystemHooks.lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(unixPath));
		FileEntitySecurityWrapper hostRealPath = PathBackend.toRealPath(hostPath, GuestNioFileUtils.toFileOptionNames(options));
		return UnixFileSystemHooks.newUnixPath(unixPath.getFileSystem(), hostRealPath);
	}
}
