package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;

import valvirel.core.config.VMLog;
import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * Wraps a host directory stream together with the guest file system
 * and the guest filter it belongs to.
 */
@Inaccessible
public class WindowsDirectoryStreamBackend {

	private final DirectoryStream hostStream;

	private final Object guestFileSystem;
	private final Object guestFilter;

	private Iterator singletonIterator;

	private FileEntitySecurityWrapper peekedPath; // Having a non-null value means there is a next entry.

	WindowsDirectoryStreamBackend( DirectoryStream stream, Object guestFS, Object guestDirFilter ) {

		this.hostStream = stream;
		if( guestFS == null ) {
			VMLog.__assert( false, "should not be null" );
			throw new InternalError( "Directory stream error" );
		}
		guestFileSystem = guestFS;
		guestFilter = guestDirFilter;
	}

	public Object getGuestFilter() { return guestFilter; }

	public Object getGuestFileSystem() { return guestFileSystem; }

	public void close() throws IOException {

		if( hostStream != null ) hostStream.close();
	}

	public void cacheSingletonIterator() { singletonIterator = hostStream.iterator(); }

	public boolean hasPeekedNext() { return peekedPath != null; }

	public FileEntitySecurityWrapper<Path> peekNext() {

		if( peekedPath != null ) return peekedPath; // Notice that hasPeekedNext() doesn't check hasNext().
		if( singletonIterator.hasNext() ) {  // Nothing peeked yet: wrap the next host entry.
			Path hostPath = (Path)singletonIterator.next();
			peekedPath = HostNioFileUtils.getPathSecurityWrapper( hostPath );
		}
		return peekedPath; // null when there is no next entry.
	}

	public FileEntitySecurityWrapper<Path> consumeNext() {

		FileEntitySecurityWrapper<Path> result = peekedPath;
		skipNext();
		return result; // Returns the peeked entry, or null if none was peeked.
	}

	public void skipNext() { peekedPath = null; } // Same effect as consumeNext(), without returning the entry.
}
