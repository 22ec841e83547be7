package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;

import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * Wraps one host DirectoryStream. A DirectoryStream hands out its iterator only once, so it is
 * fetched lazily and cached.
 */
@Inaccessible
public class UnixDirectoryStreamBackend
{
    // TODO: manage streams with counter-based blocking on thread

    private final DirectoryStream<Path> hostStream;

    private final Path directory;
    private Iterator<Path> hostIterator;

    UnixDirectoryStreamBackend(DirectoryStream<Path> stream, Path directory)
    {
        this.hostStream = stream;
        this.directory = directory;
    }

    // closes the stream to disallow further iteration
    public void close() throws IOException
    {
        if (hostStream != null)
        {
            hostStream.close();
        }
    }

    // returns the next readable entry relative to the directory, or null when there is none
    public FileEntitySecurityWrapper<Path> iteratorNext()
    {
        if (hostStream == null) return null;

        try
        {
            if (hostIterator == null)
            {
                hostIterator = hostStream.iterator();
            }

            // loop to check access as not to have to make guest return null if entry is inaccessible
            while (hostIterator.hasNext())
            {
                // first get relative path, which is the dir stream entry
                FileEntitySecurityWrapper<Path> dirEntrySecurityWrapper;

                Path relativePath = hostIterator.next();
                // The read check uses the entry resolved against the directory. The caller
                // receives the entry exactly as the stream produced it.
                Path absolutePath = directory.resolve(relativePath);

                FileEntitySecurityWrapper<Path> absoluteDirEntrySecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(absolutePath);
                // Unreadable entries are skipped here so the guest never sees them. Iteration
                // continues with the next entry.
                if (!absoluteDirEntrySecurityWrapper.canRead()) continue;

                dirEntrySecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(relativePath);
                return dirEntrySecurityWrapper;
            }
            // if hasNext failed, exit loop and return null
        }
        // if we happen to call next() on an iterator which has been terminated due to a subsequent call of close(), we may encounter IllegalStateException
        catch (IllegalStateException e)
        {
            return null;
        }

        return null;
    }

}
