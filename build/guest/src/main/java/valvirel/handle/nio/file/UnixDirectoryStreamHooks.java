/*
 * Backs the JDK's Unix directory stream with a host-side backend instead of a native directory
 * handle. newDirectoryStream builds the stream through its internal constructor and stores the
 * backend in the stream's tag. The closeImpl and readNextEntry hooks replace the JDK methods and
 * recover the backend through that tag. Reading pulls one host entry at a time under the stream's
 * read lock, turns it into a guest path and applies the stream's filter, while closing marks the
 * stream closed once and closes the backend. The private constructor, method and fields are
 * reached through access objects resolved once in static initializers.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.UnixDirectoryStreamBackend;

@Inaccessible
public final class UnixDirectoryStreamHooks {

    /**
     * Resolved by its internal descriptor: the stream is built from a UnixPath, a long directory
     * handle and a filter.
     */
    private static final ConstructorAccess<DirectoryStream> DIRECTORY_STREAM_CONSTRUCTOR;

    static {
        DIRECTORY_STREAM_CONSTRUCTOR = new ConstructorAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.<init>(Lsun/nio/fs/UnixPath;JLjava/nio/file/DirectoryStream$Filter;)V"
        );
    }

    private static final MethodAccess IS_OPEN_METHOD;

    static {
        IS_OPEN_METHOD = new MethodAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.isOpen()Z"
        );
    }

    /**
     * isClosed, streamLock, filter and dir are fields of the stream itself, while atEof and stream
     * below belong to its iterator.
     */
    private static final FieldAccess IS_CLOSED_FIELD;

    static {
        IS_CLOSED_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.isClosed"
        );
    }

    private static final FieldAccess<ReentrantReadWriteLock> STREAM_LOCK_FIELD;

    static {
        STREAM_LOCK_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.streamLock"
        );
    }

    private static final FieldAccess<DirectoryStream.Filter> FILTER_FIELD;

    static {
        FILTER_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.filter"
        );
    }

    private static final FieldAccess<Path> DIR_FIELD;

    static {
        DIR_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream.dir"
        );
    }

    private static final FieldAccess EOF_FIELD;

    static {
        EOF_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.atEof"
        );
    }

    private static final FieldAccess<DirectoryStream> STREAM_FIELD;

    static {
        STREAM_FIELD = new FieldAccess(
            BuiltInSelfTest.IO,
            "sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.stream"
        );
    }

    /**
     * The tag's reference slot holds the backend; newDirectoryStream is what stores it there.
     */
    private static UnixDirectoryStreamBackend getBackend(final Tag tag) {
        return (UnixDirectoryStreamBackend)tag.reference;
    }

    private static void setBackend(final Tag tag, final UnixDirectoryStreamBackend backend) {
        tag.reference = backend;
    }

    static DirectoryStream newDirectoryStream(final UnixDirectoryStreamBackend backend , final Path unixPath , final DirectoryStream.Filter<? super Path> filter) {
        DirectoryStream unixStream = DIRECTORY_STREAM_CONSTRUCTOR.newInstance(unixPath, -1, filter); //-1: no native directory handle, reading goes through the backend
        // The backend must be in the tag before the stream is returned, since both hooks look it
        // up through the tag.
        setBackend(TagAccessor.getTag(unixStream), backend);
        return unixStream;
    }

    /**
     * Signature: ()Z
     */
    @MethodHookFor(override = false,                               method="sun/nio/fs/UnixDirectoryStream.closeImpl()Z", jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os={OSInfo.LINUX,OSInfo.SOLARIS})
    public static boolean closeImpl(final Tag tstream , final DirectoryStream _this) throws IOException {
        // Only the call that flips isClosed from false to true returns true and closes the
        // backend, so backend.close runs at most once per stream. A tag with no backend is only
        // marked closed.
        if (!IS_CLOSED_FIELD.getBoolean(_this)) {
            IS_CLOSED_FIELD.setBoolean(_this, true);
            UnixDirectoryStreamBackend backend = getBackend(tstream);
            if (backend != null) {
                backend.close();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Signature: ()Ljava/nio/file/Path;
     */
    @MethodHookFor(override = false,                                                           method="sun/nio/fs/UnixDirectoryStream$UnixDirectoryIterator.readNextEntry()Ljava/nio/file/Path;", jre={JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os={OSInfo.LINUX,OSInfo.SOLARIS})
    public static Path readNextEntry(final Tag tag , final Iterator unixDirectoryIterator) {

        // The iterator reaches its stream through the private stream field; the directory path is
        // needed only for its file system.
        DirectoryStream unixDirectoryStream = STREAM_FIELD.getObject(unixDirectoryIterator); // stream
        Path guestDir = DIR_FIELD.getObject(unixDirectoryStream);                             // dir
        UnixDirectoryStreamBackend backend = (UnixDirectoryStreamBackend)TagAccessor.getTag(unixDirectoryStream).reference;

        // Repeats until an entry passes the filter or the backend has nothing more to give.
        for (;;) {

            FileEntitySecurityWrapper hostEntity = null;

            // hold the stream's read lock so a concurrent close cannot race the read
            ReentrantReadWriteLock streamLock = STREAM_LOCK_FIELD.getObject(unixDirectoryStream);

            streamLock.readLock().lock();
            try {
                // On a closed stream the backend is not called and hostEntity stays null, which
                // ends the iteration just like exhaustion.
                if (IS_OPEN_METHOD.invokeBoolean(unixDirectoryStream)) {    // isClosed() == !isOpen()

                    hostEntity = backend.iteratorNext();
                }
            } finally {
                streamLock.readLock().unlock();
            }

            if (hostEntity == null) {
                // Setting atEof makes the iterator report no further elements instead of asking
                // the backend again.
                EOF_FIELD.setBoolean(unixDirectoryIterator, true);    // atEof = true;
                return null;
            }

            // The host entry becomes a guest path on the same file system as the directory,
            // outside the lock.
            Path guestEntity = UnixFileSystemHooks.newUnixPath(guestDir.getFileSystem(), hostEntity);

            DirectoryStream.Filter<? super Path> f = (DirectoryStream.Filter<? super Path>)FILTER_FIELD.getObject(unixDirectoryStream);

            try {
                // A null filter accepts every entry; a rejected entry sends the loop on to the
                // next one.
                if ((f == null) || f.accept(guestEntity)) {
                    return guestEntity;
                }
            } catch (IOException ioe) {
                // The iterator cannot throw checked exceptions, so an IOException from the filter
                // is wrapped in the unchecked DirectoryIteratorException.
                throw new DirectoryIteratorException(ioe);
            }
        }
    }
}
