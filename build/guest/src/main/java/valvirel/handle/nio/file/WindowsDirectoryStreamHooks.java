/*
 * Implements the Oracle 7 and 8 Windows directory stream and its iterator as hooks over a
 * `WindowsDirectoryStreamBackend`. Guest objects are created through
 * `ObjectAccess.allocateInstance`, and their state lives only in their `Tag`: a stream's tag holds
 * its backend and an iterator's tag holds its stream. `hasNext` peeks host entries and applies the
 * guest filter, leaving the first accepted entry peeked. `next` then consumes that entry and wraps
 * it as a guest Windows path.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.WindowsDirectoryStreamBackend;

@Inaccessible
public final class WindowsDirectoryStreamHooks
{
	/**
	 * Both accessors are created lazily on the first call that needs them and reused afterwards.
	 */
	private static ObjectAccess<Iterator> iteratorAccess;
	private static ObjectAccess<DirectoryStream> directoryStreamAccess;

	static Iterator newWindowsIterator(DirectoryStream winStream)
	{
		if(winStream == null)
			return null;

		if(iteratorAccess == null)
			iteratorAccess = new ObjectAccess<Iterator>(BuiltInSelfTest.IO, "sun.nio.fs.WindowsDirectoryStream$WindowsDirectoryIterator");
		Iterator windowsIterator = iteratorAccess.allocateInstance();
		Tag tag = TagAccessor.getTag(windowsIterator);
		// This link is the iterator's only route to its data. `next` and `hasNext` read the stream
		// back from here and then the backend from the stream's tag.
		tag.reference = winStream;
		return windowsIterator;
	}

	static DirectoryStream newDirectoryStream(WindowsDirectoryStreamBackend backend)
	{
		if(backend == null)
			return null;

		if(directoryStreamAccess == null)
			directoryStreamAccess = new ObjectAccess<DirectoryStream>(BuiltInSelfTest.IO, "sun.nio.fs.WindowsDirectoryStream");
		DirectoryStream guestDirectoryStream = directoryStreamAccess.allocateInstance();
		Tag tag = TagAccessor.getTag(guestDirectoryStream);
		tag.reference = backend;
		return guestDirectoryStream;
	}

	private static WindowsDirectoryStreamBackend getBackend(Tag tag)
	{
		return (WindowsDirectoryStreamBackend) tag.reference;
	}

	@MethodHookFor(override=false, method="sun/nio/fs/WindowsDirectoryStream.close()V", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os=OSInfo.WINDOWS)
	public static void close(Tag tag, DirectoryStream winStream)
		throws IOException
	{
		WindowsDirectoryStreamBackend backend = getBackend(tag);
		// A stream whose tag has no backend is closed as a no-op instead of throwing.
		if(backend != null)
			backend.close();
	}

	@MethodHookFor(override=false, method="sun/nio/fs/WindowsDirectoryStream.iterator()Ljava/util/Iterator;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os=OSInfo.WINDOWS)
	public static Iterator<Path> iterator(Tag tag, DirectoryStream winStream)
	{
		WindowsDirectoryStreamBackend backend = getBackend(tag);
		if(backend == null)
			throw new IllegalStateException();
		// The backend is told an iterator is being handed out before the guest iterator object is
		// built, so any one-iterator rule is enforced in the backend.
		backend.cacheSingletonIterator();
		Iterator<Path> iterator = newWindowsIterator(winStream);
		return iterator;
	}

	@MethodHookFor(override=false, method="sun/nio/fs/WindowsDirectoryStream$WindowsDirectoryIterator.next()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os=OSInfo.WINDOWS)
	public static Path next(Tag tag, Iterator winIterator)
	{
		DirectoryStream winStream = (DirectoryStream) tag.reference;
		WindowsDirectoryStreamBackend backend = getBackend(TagAccessor.getTag(winStream));
		// A missing backend and an exhausted or fully filtered stream both surface as
		// `NoSuchElementException`.
		if(backend == null)
			throw new NoSuchElementException();
		// Calling `hasNext` first runs the filter and leaves an accepted entry peeked, so
		// `consumeNext` takes exactly the entry the caller was promised.
		if(!hasNext(tag, winIterator))
			throw new NoSuchElementException();
		FileEntitySecurityWrapper hostPathSecurityWrapper = backend.consumeNext();
		if(hostPathSecurityWrapper == null)
			VMLog.__assert(false, "should not be null");
		Path nextPath = WindowsFileSystemHooks.newWindowsPath((FileSystem) backend.getGuestFileSystem(), hostPathSecurityWrapper);
		return nextPath;
	}

	@MethodHookFor(override=false, method="sun/nio/fs/WindowsDirectoryStream$WindowsDirectoryIterator.hasNext()Z", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os=OSInfo.WINDOWS)
	public static boolean hasNext(Tag tag, Iterator winIterator)
	{
		DirectoryStream winStream = (DirectoryStream) tag.reference;
		WindowsDirectoryStreamBackend backend = getBackend(TagAccessor.getTag(winStream));
		if(backend == null)
			return false;
		// An entry that is already peeked has already passed the filter. Returning `true` here
		// makes repeated `hasNext` calls idempotent and keeps them from advancing the stream.
		if(backend.hasPeekedNext())
			return true;
		DirectoryStream.Filter filter = (DirectoryStream.Filter) backend.getGuestFilter();
		// This loop repeats peek, wrap, then test until an entry is accepted or the backend
		// returns `null` at the end. For example, with entries `a` and `b` and a filter that
		// rejects `a`: `a` is peeked, rejected and skipped, then `b` is peeked and accepted. `b`
		// is left peeked for `next`.
		for(;;){
			FileEntitySecurityWrapper hostPathSecurityWrapper = backend.peekNext();
			if(hostPathSecurityWrapper == null)
				return false;
			Path nextPath = WindowsFileSystemHooks.newWindowsPath((FileSystem) backend.getGuestFileSystem(), hostPathSecurityWrapper);
			try{
				if(filter == null || filter.accept(nextPath))
					return true;
			}
			catch(IOException e){
				// `Iterator` methods cannot throw checked exceptions, so a filter's `IOException`
				// is wrapped in the unchecked `DirectoryIteratorException` that `DirectoryStream`
				// iterators use.
				throw new DirectoryIteratorException(e);
			}
			backend.skipNext(); // not accepted by filter
		}
	}

	@MethodHookFor(override=false, method="sun/nio/fs/WindowsDirectoryStream$WindowsDirectoryIterator.remove()V", jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os=OSInfo.WINDOWS)
	public static void remove(Tag tag, Iterator winIterator)
	{
		// Entries can never be removed through the iterator.
		throw new UnsupportedOperationException();
	}
}
