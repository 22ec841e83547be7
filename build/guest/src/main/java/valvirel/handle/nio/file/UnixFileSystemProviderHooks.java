/*
 * Replaces operations of the JDK's Unix file system provider with versions that run the guest's
 * SecurityManager checks and then forward the work to one host-side backend shared by the whole
 * class. Each annotated method targets the JDK method named in its MethodHookFor annotation. It
 * receives a Tag and the original receiver ahead of the original arguments. Guest paths are
 * usually resolved against the default directory and turned into host security wrappers, then
 * passed to attachedBackend; the host results are wrapped back into guest channels, paths, views
 * or stores. The default directory is recorded when a UnixFileSystem is initialised, and falls
 * back to the user.dir property until then. File and byte channels share a local open routine that
 * parses the options, checks permissions and builds a FileChannel over a host RandomAccessFile
 * backend.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.LinkPermission;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.spi.FileSystemProvider;
import java.nio.file.spi.FileTypeDetector;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.io.RandomAccessFileHandle;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.nio.channels.AsynchronousFileChannelHooks;
import valvirel.handle.nio.channels.ExecutorServiceGuestAccessorImpl;
import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;
import valvirel.host.nio.channels.FileChannelBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.HostNioFileUtils;
import valvirel.host.nio.file.HostNioFileUtils.AttributeValueStruct;
import valvirel.host.nio.file.UnixDirectoryStreamBackend;
import valvirel.host.nio.file.UnixFileSystemProviderBackend;

import sun.nio.fs.AbstractFileSystemProvider;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.Paths.get;
import static java.nio.file.StandardOpenOption.DELETE_ON_CLOSE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.AIX;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;
import static valvirel.handle.nio.file.GuestNioFileUtils.fileAttributesToHost;
import static valvirel.handle.nio.file.GuestNioFileUtils.fromAttributeValueStructs;
import static valvirel.handle.nio.file.GuestNioFileUtils.toAccessModeNames;
import static valvirel.handle.nio.file.GuestNioFileUtils.toAttributeValueStruct;
import static valvirel.handle.nio.file.GuestNioFileUtils.toFileOptionNames;
import static valvirel.handle.nio.file.UnixFileSystemHooks.lookupHostPathSecurityWrapper;

/**
 * Holds only static members, shared by the methods below: the attached backend, the default
 * directory set in newUnixFileSystem, and lazily created reflective handles.
 */
@Inaccessible
public final class UnixFileSystemProviderHooks {

    /**
     * Attached once, when the class initialises, and shared by every method that delegates to the
     * host. An exception from attachToDefault therefore surfaces as a class initialisation failure
     * on first use of the class.
     */
    private final static UnixFileSystemProviderBackend attachedBackend;

    static {

        attachedBackend = UnixFileSystemProviderBackend.attachToDefault();
    }

/**
 * Opens a FileChannel for unixPath over a host RandomAccessFile backend, and serves both
 * newByteChannel and newFileChannel. The steps run in a fixed order: validate initial attributes,
 * parse options into flags, reject conflicting combinations, probe existence, run SecurityManager
 * checks, refuse symbolic links when links are not followed, open the file, apply attributes,
 * truncate or seek, and finally wrap the open backend as a channel.
 */
static FileChannel openLegacyValvirelFileChannel(Path unixPath, Set<OpenOption> options,
                                                  FileAttribute... attrs)
        throws IOException {


    // Only the posix:permissions and unix:permissions attribute names are accepted. Any other name
    // fails with UnsupportedOperationException before the options are looked at, so a bad
    // attribute is reported ahead of a bad option.
    for (FileAttribute<?> attr : attrs) {

        String attrName = attr.name();

        if (!(attrName.equals("posix:permissions") || attrName.equals("unix:permissions"))) {

            throw new UnsupportedOperationException("'" + attrName + "' not supported as initial attribute");
        }
    }

    // The wrapper is looked up for unixPath as given, without resolving it against the default
    // directory. It is used for the existence probe and for the symbolic link test below.
    FileEntitySecurityWrapper hostPathSecurityWrapper = lookupHostPathSecurityWrapper(unixPath);

    // Each flag stays false unless its option appears; a repeated option just sets the same flag
    // again.
    boolean read = false;
    boolean write = false;
    boolean append = false;
    boolean truncate = false;
    boolean create = false;
    boolean createNew = false;
    boolean deleteOnClose = false;
    boolean sync = false;
    boolean dsync = false;
    boolean noFollowLinks = false;

    // SPARSE is accepted and ignored, NOFOLLOW_LINKS is the only LinkOption honoured, and any
    // other option fails. A null element is neither a StandardOpenOption nor NOFOLLOW_LINKS, so it
    // reaches the explicit NullPointerException rather than the generic unsupported error.
    for (OpenOption option : options) {

        if (option instanceof StandardOpenOption) {

            switch ((StandardOpenOption) option) {

                case READ:
                    read = true;
                    continue;

                case WRITE:
                    write = true;
                    continue;

                case APPEND:
                    append = true;
                    continue;

                case TRUNCATE_EXISTING:
                    truncate = true;
                    continue;

                case CREATE:
                    create = true;
                    continue;

                case CREATE_NEW:
                    createNew = true;
                    continue;

                case DELETE_ON_CLOSE:
                    deleteOnClose = true;
                    continue;

                case SPARSE:
                    continue;

                case SYNC:
                    sync = true;
                    continue;

                case DSYNC:
                    dsync = true;
                    continue;

                default:
                    throw new UnsupportedOperationException();
            }
        }

        if (option == LinkOption.NOFOLLOW_LINKS) {

            noFollowLinks = true;
            continue;
        }

        if (option == null) {

            throw new NullPointerException();
        }

        throw new UnsupportedOperationException(option + " not supported");
    }

    // Conflicts are rejected before the read default is applied, so an explicit READ together with
    // APPEND fails here.
    if (read && append)
        throw new IllegalArgumentException("READ + APPEND not allowed");

    if (append && truncate)
        throw new IllegalArgumentException("APPEND + TRUNCATE_EXISTING not allowed");

    // When none of READ, WRITE or APPEND is given, the channel is read-only; an empty option set
    // therefore opens with mode r.
    if (!read && !write && !append)
        read = true;

    if (read && !write) {

        // these options are ignored when not writing

        createNew = false;
        truncate = false;
        create = false;
    }

    // Links are followed unless NOFOLLOW_LINKS or DELETE_ON_CLOSE is given, and CREATE_NEW
    // overrides both. For example, {WRITE, DELETE_ON_CLOSE} clears followLinks, while {WRITE,
    // CREATE_NEW, DELETE_ON_CLOSE} keeps it true.
    boolean followLinks = true;

    if (!createNew && (noFollowLinks || deleteOnClose)) {

        // When the no-follow constant is zero, the entry is inspected without following links, and
        // DELETE_ON_CLOSE on a symbolic link is refused. getFileAttributes returns null for a
        // missing file only when CREATE is set, so a missing file without CREATE raises
        // IOException at this point.
        if (deleteOnClose && !supportsNoFollowLinks()) {

            PosixFileAttributes posixAttr = getFileAttributes(unixPath, false, create);

            if (posixAttr != null && posixAttr.isSymbolicLink())
                throw new IOException("DELETE_ON_CLOSE specified and file is a symbolic link");
        }

        followLinks = false;
    }

    boolean existsBefore = false;

    // The probe view is always built with NOFOLLOW_LINKS, so it reads the entry at the path itself
    // rather than a link's target.
    String[] fileOptions = toFileOptionNames(new LinkOption[]{NOFOLLOW_LINKS});

    AttributeViewBackend fileViewBackend =
            attachedBackend.getFileAttributeViewByGuestClass(hostPathSecurityWrapper,
                    BasicFileAttributeView.class, fileOptions);

    // Existence is probed only when CREATE_NEW, CREATE or TRUNCATE_EXISTING needs it. Any
    // IOException from the read is taken to mean the file is absent.
    if (createNew || create || truncate) {

        try {

            fileViewBackend.readAttributes();
            existsBefore = true;

        } catch (IOException ignored) { }

        // already exists
        if (existsBefore && createNew)
            throw new FileAlreadyExistsException(unixPath.toString());
    }

    // Permission checks come after the existence probe and before the open. APPEND alone needs
    // write permission, and DELETE_ON_CLOSE adds a delete check.
    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        if (read) sm.checkRead(unixPath.toString());
        if (write || append) sm.checkWrite(unixPath.toString());
        if (deleteOnClose) sm.checkDelete(unixPath.toString());
    }

    // Whenever followLinks was cleared above, a symbolic link at the path is refused, even for
    // read-only access.
    if (HostNioFileUtils.isSymbolicLink(hostPathSecurityWrapper) && !followLinks)
        throw new IOException("Too many levels of symbolic links" +
                " (NOFOLLOW_LINKS specified)");

    // The mode is built from the flags: r for reading, then w for any write-type flag, then s for
    // SYNC or else d for DSYNC. For example, {READ, WRITE, SYNC} gives rws and {READ, WRITE,
    // CREATE} gives rw.
    String mode = (read ? "r" : "") +
            ((write || append || create || createNew || truncate) ? "w" : "") +
            (sync ? "s" : dsync ? "d" : "");

    // A placeholder RandomAccessFile is created first and then attached to a host backend opened
    // on unixPath with the mode above. The same raf object is later passed to newFileChannelImpl
    // together with the backend.
    RandomAccessFile raf = RandomAccessFileHandle.createDummyRandomAccessFile();
    RandomAccessFileBackend rafBackend = RandomAccessFileHandle.createAttachRAF(raf, unixPath.toFile(), mode);

    // Initial attributes are applied only when CREATE_NEW or CREATE made a fresh file, after the
    // open has created it. For a file that already existed they are validated above but not applied.
    try {
    if (createNew || (create && !existsBefore)) {

        for (FileAttribute<?> attr : attrs)
            Files.setAttribute(unixPath, attr.name(), attr.value());
    }

    // Truncation happens only for a file that existed before the open and is a regular file; a
    // file created by this call skips it.
    if (existsBefore && truncate && Files.isRegularFile(unixPath))
        rafBackend.setLength(0);

    // For APPEND the position starts at the current length, so writing into a 120-byte file begins
    // at offset 120.
    if (append)
        rafBackend.seek(rafBackend.length());
    } catch (IOException | RuntimeException e) {
        // If any step after the open fails, the backend is closed before the exception is
        // rethrown. Without this, an error while setting attributes, truncating or seeking would
        // leave the host file open with no channel owning it.
        rafBackend.close();
        throw e;
    }

    // The append and delete-on-close behaviour is passed to the host channel. Its numeric
    // descriptor is then copied into a new FileDescriptor through PrivilegedAccessor, because
    // FileDescriptor's fd field is not public.
    FileChannelBackend fileChannelBackend = rafBackend.openRandomChannel(append, deleteOnClose);
    FileDescriptor fd = PrivilegedAccessor.newFileDescriptor(fileChannelBackend.getFdValue());

    // The channel receives the read and write flags as computed above, so APPEND without WRITE
    // passes write as false and append as true.
    return FileChannelHooks.newFileChannelImpl(fileChannelBackend, fd, unixPath.toString(), read, write, append, raf);
}

/**
 * Reads the JDK's O_NOFOLLOW constant reflectively; supportsNoFollowLinks treats zero as meaning
 * the flag is unavailable.
 */
private final static FieldAccess UNIX_CONSTANTS_NO_FOLLOW_FIELD =
        new FieldAccess(IO, "sun/nio/fs/UnixConstants.O_NOFOLLOW");

private static boolean supportsNoFollowLinks() {

    return UNIX_CONSTANTS_NO_FOLLOW_FIELD.getInt(null) != 0;
}

/**
 * Compared with a UnixException's errno so that a missing file can be told apart from other
 * failures.
 */
private final static FieldAccess UNIX_CONSTANTS_ENOENT_FIELD =
        new FieldAccess(IO, "sun/nio/fs/UnixConstants.ENOENT");

/**
 * Reflective handles on UnixFileAttributes.get, on UnixException and on its errno accessor;
 * getFileAttributes is their only user.
 */
private final static MethodAccess<PosixFileAttributes> UNIX_FILE_ATTRIBUTES_GET_METHOD =
        new MethodAccess(REFLECTION, "sun/nio/fs/UnixFileAttributes" +
                ".get(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributes;");

private final static ObjectAccess UNIX_EXCEPTION =
        new ObjectAccess(REFLECTION, "sun/nio/fs/UnixException");

private final static MethodAccess UNIX_EXCEPTION_ERROR_NO_METHOD =
        new MethodAccess(REFLECTION, "sun/nio/fs/UnixException.errno()I");

/**
 * Reads POSIX attributes through the JDK's UnixFileAttributes.get. A UnixException with errno
 * ENOENT yields null when create is true, so an open with CREATE can continue on a missing file.
 * Any other UnixException, or ENOENT without create, is wrapped in IOException. Exceptions of
 * other types are rethrown unchanged.
 */
@SuppressWarnings("unchecked")
private static PosixFileAttributes getFileAttributes(Path unixPath, boolean followLinks, boolean create)
    throws IOException {

    try {

        return UNIX_FILE_ATTRIBUTES_GET_METHOD.invoke(null, unixPath, followLinks);
    }
    catch (Exception x) {

        if (UNIX_EXCEPTION.isInstanceOf(x))

            if (!create || UNIX_EXCEPTION_ERROR_NO_METHOD.invokeInt(x) !=
                    UNIX_CONSTANTS_ENOENT_FIELD.getInt(null))
                throw new IOException(x);

            else
                return null;
        else
            throw x;
    }
}

/**
 * Under a SecurityManager, an empty modes array gets a read check, as for a plain existence test;
 * otherwise each mode maps to its own check. The path is then resolved against the default
 * directory, and the modes go to the backend by name, where the access test itself happens.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.checkAccess(Ljava/nio/file/Path;[Ljava/nio/file/AccessMode;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void checkAccess(
        final Tag tag,
        final FileSystemProvider provider,
        Path unixPath,
        AccessMode... modes) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        if (modes.length == 0) {

            sm.checkRead(unixPath.toString());

        }
        else for (AccessMode mode : modes) {

            switch (mode) {

                case READ:
                    sm.checkRead(unixPath.toString());
                    break;

                case WRITE:
                    sm.checkWrite(unixPath.toString());
                    break;

                case EXECUTE:
                    sm.checkExec(unixPath.toString());
                    break;

                default:
                    throw new AssertionError("Should not get here");
            }
        }
    }

    FileEntitySecurityWrapper hostPathSecurityWrapper =
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(unixPath));

    String[] modeNames = toAccessModeNames(modes);
    attachedBackend.checkAccess(hostPathSecurityWrapper, modeNames);
}

/**
 * Under a SecurityManager, the source needs read permission, the target needs write permission,
 * and copying a symbolic link also needs LinkPermission symbolic. Source attributes are read
 * through the provider, following links unless NOFOLLOW_LINKS is among the options. With links
 * followed, isSymbolicLink is false and that permission is not checked. The copy itself runs on
 * the host with both paths resolved and the options passed by name.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void copy(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path source,
        Path target,
        CopyOption... options)
            throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        sm.checkRead(source.toString());
        sm.checkWrite(target.toString());

        boolean followLinks = true;

        for (CopyOption option : options)
            if (option == LinkOption.NOFOLLOW_LINKS) {

                followLinks = false;
                break;
            }

        BasicFileAttributes attrs = null;

        if (followLinks) attrs =
                unixProvider.getFileAttributeView(source, BasicFileAttributeView.class).readAttributes();

        else attrs =
                unixProvider.getFileAttributeView(source, BasicFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS).readAttributes();

        if (attrs.isSymbolicLink())
            sm.checkPermission(new LinkPermission("symbolic"));
    }

    FileEntitySecurityWrapper hostSource =
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source));

    FileEntitySecurityWrapper hostTarget =
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target));

    attachedBackend.copy(hostSource, hostTarget, toFileOptionNames(options));
}

/**
 * The backend parses the URI text, and the host wrapper it returns becomes a UnixPath in this
 * provider's default file system.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.getPath(Ljava/net/URI;)Ljava/nio/file/Path;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static Path getPath(
        final Tag tag,
        final FileSystemProvider unixProvider,
        URI uri) {

    FileEntitySecurityWrapper hostPathSecurityWrapper = attachedBackend.getPath(uri.toString());
    return UnixFileSystemHooks.newUnixPath(UnixFileSystemHooks.getDefault(unixProvider), hostPathSecurityWrapper);
}

/**
 * Needs write permission on the path as given. The attributes are converted to host form, and the
 * backend creates the directory at the resolved path.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void createDirectory(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path unixPath,
        FileAttribute... attrs) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkWrite(unixPath.toString());

    FileEntitySecurityWrapper hostPathSecurityWrapper =
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(unixPath));

    attachedBackend.createDirectory(hostPathSecurityWrapper, fileAttributesToHost(attrs));
}

/**
 * A hard link needs LinkPermission hard plus write permission on both the new link and the
 * existing file. Both paths are resolved against the default directory before the backend links
 * them.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void createLink(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path link,
        Path existing) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        sm.checkPermission(new LinkPermission("hard"));
        sm.checkWrite(link.toString());
        sm.checkWrite(existing.toString());
    }

    attachedBackend.createLink(
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(link)),
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(existing)));
}

/**
 * Needs LinkPermission symbolic and write permission on the link only. Unlike most methods here,
 * link and target are passed unresolved, and the default directory goes to the backend as a
 * separate argument.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void createSymbolicLink(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path link,
        Path target,
        FileAttribute<?>... attrs) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {
        sm.checkPermission(new LinkPermission("symbolic"));
        sm.checkWrite(link.toString());
    }

    attachedBackend.createSymbolicLink(
            lookupHostPathSecurityWrapper(link),
            lookupHostPathSecurityWrapper(target),
            lookupHostPathSecurityWrapper(getDefaultDirectory()),
            fileAttributesToHost(attrs));
}

/**
 * Targets the shared AbstractFileSystemProvider method, which is why the annotation also lists
 * WINDOWS. Needs delete permission; the host then deletes the resolved path.
 */
@MethodHookFor(override = false,
        method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, WINDOWS})
public static void delete(
        final Tag tag,
        final FileSystemProvider provider,
        Path file) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkDelete(file.toString());

    attachedBackend.delete(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)));
}

/**
 * Runs the same checks as delete, and the boolean result comes straight from the backend.
 */
@MethodHookFor(override = false,
        method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, WINDOWS})
public static boolean deleteIfExists(
        final Tag tag,
        final FileSystemProvider provider,
        Path file) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkDelete(file.toString());

    return attachedBackend.deleteIfExists(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)));
}

/**
 * Returns null, without asking the backend, for a class that is not a FileAttributeView subtype.
 * Otherwise the backend chooses a view by the guest class and the options by name, and
 * UnixAttributeViewHooks wraps it as that type. The path is looked up as given, without
 * resolution.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
@SuppressWarnings("unchecked")
public static FileAttributeView UnixFileSystemProvider_getFileAttributeView(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path path,
        Class type,
        LinkOption... options) {


    if (!(FileAttributeView.class.isAssignableFrom(type)))
        return null;

    AttributeViewBackend backend = attachedBackend.getFileAttributeViewByGuestClass(
            lookupHostPathSecurityWrapper(path), type, toFileOptionNames(options));

    return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(backend, type);
}

/**
 * Same logic as the UnixFileSystemProvider variant, but aimed at the Linux provider class's own
 * method and listed for Linux only.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/LinuxFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX})
@SuppressWarnings("unchecked")
public static FileAttributeView LinuxFileSystemProvider_getFileAttributeView(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path path,
        Class type,
        LinkOption... options) {


    if (!(FileAttributeView.class.isAssignableFrom(type)))
        return null;

    AttributeViewBackend backend = attachedBackend.getFileAttributeViewByGuestClass(
            lookupHostPathSecurityWrapper(path), type, toFileOptionNames(options));

    return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(backend, type);
}

/**
 * Same logic again, for the Solaris provider class and listed for Solaris only.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/SolarisFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
        jre = {ORACLE_7, ORACLE_8},
        os = {SOLARIS})
@SuppressWarnings("unchecked")
public static FileAttributeView SolarisFileSystemProvider_getFileAttributeView(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path path,
        Class type,
        LinkOption... options) {


    if (!(FileAttributeView.class.isAssignableFrom(type)))
        return null;

    AttributeViewBackend backend = attachedBackend.getFileAttributeViewByGuestClass(
            lookupHostPathSecurityWrapper(path), type, toFileOptionNames(options));

    return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(backend, type);
}

/**
 * Same logic again, for the AIX provider class and listed for AIX only.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/AixFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
        jre = {ORACLE_7, ORACLE_8},
        os = {AIX})
@SuppressWarnings("unchecked")
public static FileAttributeView AixFileSystemProvider_getFileAttributeView(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path path,
        Class type,
        LinkOption... options) {


    if (!(FileAttributeView.class.isAssignableFrom(type)))
        return null;

    AttributeViewBackend backend = attachedBackend.getFileAttributeViewByGuestClass(
            lookupHostPathSecurityWrapper(path), type, toFileOptionNames(options));

    return (FileAttributeView) UnixAttributeViewHooks.newAttributeView(backend, type);
}

/**
 * Needs RuntimePermission getFileStoreAttributes plus read permission. The backend's store for the
 * resolved path is wrapped by UnixFileStoreHooks.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.getFileStore(Ljava/nio/file/Path;)Ljava/nio/file/FileStore;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static FileStore getFileStore(
        final Tag tag,
        final FileSystemProvider unixProvider,
        Path path)
            throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {
        sm.checkPermission(new RuntimePermission("getFileStoreAttributes"));
        sm.checkRead(path.toString());
    }

    return UnixFileStoreHooks.newFileStore(attachedBackend.getFileStore(
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path))));
}

/**
 * Only URIs accepted by checkUri get through, and each of them maps to the single default file
 * system of this provider.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.getFileSystem(Ljava/net/URI;)Ljava/nio/file/FileSystem;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static FileSystem getFileSystem(
        final Tag tag,
        final FileSystemProvider provider,
        URI uri) {

    checkUri(uri);

    return UnixFileSystemHooks.getDefault(provider);
}

/**
 * Chooses the concrete provider class from the host OS as reported by OSInfo; any host other than
 * Linux, Solaris or AIX yields null.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/DefaultFileSystemProvider.create()Ljava/nio/file/spi/FileSystemProvider;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, AIX})
public static FileSystemProvider create(
        final Tag tag,
        final Class<?> ignore) {

    if (OSInfo.getHostInfo().equals(OSInfo.LINUX))

        return instantiateFileSystemProvider("sun.nio.fs.LinuxFileSystemProvider");

    else if (OSInfo.getHostInfo().equals(OSInfo.SOLARIS))

        return instantiateFileSystemProvider("sun.nio.fs.SolarisFileSystemProvider");

    else if (OSInfo.getHostInfo().equals(OSInfo.AIX))

        return instantiateFileSystemProvider("sun.nio.fs.AixFileSystemProvider");

    else
        return null;
}

/**
 * Loads the class by name and calls its no-argument constructor after setAccessible, which lets a
 * non-public constructor run. A failure in either step becomes an AssertionError that carries the
 * cause.
 */
@SuppressWarnings("unchecked")
private static FileSystemProvider instantiateFileSystemProvider(String className) {

    Class c;

    try {

        c = Class.forName(className);
    }
    catch (Exception x) {

        throw new AssertionError(x);
    }

    try {

        Constructor con = c.getDeclaredConstructor();
        con.setAccessible(true);

        return (FileSystemProvider) con.newInstance();
    }
    catch (Exception x) {

        throw new AssertionError(x);
    }
}

private static void checkUri(URI uri) {

    // check scheme
    if (!uri.getScheme().equalsIgnoreCase("file"))
        throw new IllegalArgumentException("URI does not match this provider");

    // no authority
    if (uri.getAuthority() != null)
        throw new IllegalArgumentException("Authority component present");

    // check for undefined path
    if (uri.getPath() == null)
        throw new IllegalArgumentException("Path component is undefined");

    // check path is "/" and no query or fragment
    if (!uri.getPath().equals("/"))
        throw new IllegalArgumentException("Path component should be '/'");

    if (uri.getQuery() != null)
        throw new IllegalArgumentException("Query component present");

    if (uri.getFragment() != null)
        throw new IllegalArgumentException("Fragment component present");
}

/**
 * Decided entirely by the backend for the resolved path; no permission check is made here.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.isHidden(Ljava/nio/file/Path;)Z",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static boolean isHidden(
        final Tag tag,
        final FileSystemProvider provider,
        Path path) throws IOException {

    return attachedBackend.isHidden(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path)));
}

/**
 * Identical path strings return true before any permission check or host access, so comparing a
 * path with itself needs no read permission. Otherwise both paths must be readable, and the
 * backend compares the resolved host files.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.isSameFile(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static boolean isSameFile(
        final Tag tag,
        final FileSystemProvider provider,
        Path path1,
        Path path2) throws IOException {

    String file1 = path1.toString();
    String file2 = path2.toString();

    // Same string paths are same file
    if (file1.equals(file2))
        return true;

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {
        sm.checkRead(file1);
        sm.checkRead(file2);
    }

    // check if same host-level file
    return attachedBackend.isSameFile(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path1)),
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path2)));
}

/**
 * Both source and target need write permission. Unlike copy, there is no link permission check,
 * and the options go to the backend by name.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void move(
        final Tag tag,
        final FileSystemProvider provider,
        Path source,
        Path target,
        CopyOption... options)
            throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        sm.checkWrite(source.toString());
        sm.checkWrite(target.toString());
    }

    attachedBackend.move(
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source)),
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target)),
            toFileOptionNames(options));
}

/**
 * Needs FilePermission readlink on the link. The backend reads the link with the default directory
 * as an extra argument, and the returned wrapper becomes a UnixPath in the default file system.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.readSymbolicLink(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static Path readSymbolicLink(
        final Tag tag,
        final FileSystemProvider provider,
        Path link) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkPermission(new FilePermission(link.toString(), "readlink"));

    FileEntitySecurityWrapper hostPathSecurityWrapper = attachedBackend.readSymbolicLink(
            lookupHostPathSecurityWrapper(link), lookupHostPathSecurityWrapper(getDefaultDirectory()));

    return UnixFileSystemHooks.newUnixPath(UnixFileSystemHooks.getDefault(provider), hostPathSecurityWrapper);
}

/**
 * Checks READ, WRITE and DELETE_ON_CLOSE one by one, and falls back to a read check when neither
 * READ nor WRITE is present, so {APPEND} alone is checked as a read. Options are not parsed here
 * and go to the backend by name. The executor is passed through a guest accessor, and
 * AsynchronousFileChannelHooks wraps the host channel.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.newAsynchronousFileChannel(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static AsynchronousFileChannel newAsynchronousFileChannel(
        final Tag tag,
        final FileSystemProvider provider,
        Path file,
        Set<OpenOption> options,
        ExecutorService executor,
        FileAttribute... attrs) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null) {

        boolean noReadNoWrite = true;
        String path = file.toString();

        for (OpenOption option : options) {

            if (option == READ) {

                noReadNoWrite = false;
                sm.checkRead(path);

            } else if (option == WRITE) {

                noReadNoWrite = false;
                sm.checkWrite(path);

            } else if (option == DELETE_ON_CLOSE) {

                sm.checkDelete(path);
            }
        }

        if (noReadNoWrite)
            sm.checkRead(path);
    }

    AsynchronousFileChannelBackend backend = attachedBackend.newAsynchronousFileChannel(
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)),
            toFileOptionNames(options),
            ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor),
            fileAttributesToHost(attrs));

    return AsynchronousFileChannelHooks.newAsynchronousFileChannel(backend);
}

/**
 * Returns the same kind of FileChannel as newFileChannel, since both use
 * openLegacyValvirelFileChannel.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static SeekableByteChannel newByteChannel(
        final Tag tag,
        final FileSystemProvider provider,
        Path unixPath,
        Set<OpenOption> options,
        FileAttribute... attrs) throws IOException {

    return openLegacyValvirelFileChannel(unixPath, options, attrs);
}

/**
 * The read check runs before the null-filter test, so a null filter still triggers the permission
 * check first. The path is looked up unresolved, and the default directory goes to the backend
 * separately. The filter and the original path are handed to UnixDirectoryStreamHooks.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.newDirectoryStream(Ljava/nio/file/Path;Ljava/nio/file/DirectoryStream$Filter;)Ljava/nio/file/DirectoryStream;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static DirectoryStream<Path> newDirectoryStream(
        final Tag tag,
        final FileSystemProvider provider,
        Path unixPath,
        DirectoryStream.Filter<Path> filter) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkRead(unixPath.toString());

    if (filter == null)
        throw new NullPointerException();


    FileEntitySecurityWrapper hostPathSecurityWrapper = lookupHostPathSecurityWrapper(unixPath);
    FileEntitySecurityWrapper defaultDirectorySecurityWrapper = lookupHostPathSecurityWrapper(getDefaultDirectory());

    UnixDirectoryStreamBackend backend =
            attachedBackend.newDirectoryStreamWithFilter(hostPathSecurityWrapper, defaultDirectorySecurityWrapper);

    return UnixDirectoryStreamHooks.newDirectoryStream(backend, unixPath, filter);
}

@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.newFileChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static FileChannel newFileChannel(
        final Tag tag,
        final FileSystemProvider provider,
        Path unixPath,
        Set<OpenOption> options,
        FileAttribute... attrs) throws IOException {

    return openLegacyValvirelFileChannel(unixPath, options, attrs);
}

/**
 * A bad URI fails in checkUri with IllegalArgumentException. Any URI that passes still ends in
 * FileSystemAlreadyExistsException, so no new file system is ever created here.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystemProvider.newFileSystem(Ljava/net/URI;Ljava/util/Map;)Ljava/nio/file/FileSystem;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static FileSystem newFileSystem(
        final Tag tag,
        final FileSystemProvider provider,
        URI uri,
        Map<String, ?> env) {

    checkUri(uri);

    throw new FileSystemAlreadyExistsException();
}

/**
 * Validates the attribute string before any permission check. An empty string or empty view name
 * is an IllegalArgumentException, an unknown view is unsupported, and a name missing from the
 * view's set is rejected. The user view skips both set checks. The value is packed into a host
 * struct keyed by the full attribute string and applied by the backend on the unresolved path.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/AbstractFileSystemProvider.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, WINDOWS})
public static void setAttribute(
        final Tag tag,
        final FileSystemProvider provider,
        Path file,
        String attribute,
        Object value,
        LinkOption... options) throws IOException {

    // get view name and attribute name
    String[] s = PrivilegedAccessor.split(attribute);

    if (attribute.length() == 0 || s[0].length() == 0)
        throw new IllegalArgumentException(attribute);

    String viewName = s[0];
    String attrName = s[1];

    Set<String> validAttributeNames = getAttributeNameSet(viewName);

    if (!viewName.equals("user")) {

        if (validAttributeNames == null)
            throw new UnsupportedOperationException("View '" + viewName + "' not available");

        if (!validAttributeNames.contains(attrName))
            throw new IllegalArgumentException("'" + viewName + ":" + attrName + "' not recognized");
    }

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkWrite(file.toString());

    attachedBackend.setAttribute(lookupHostPathSecurityWrapper(file),
            attribute,
            toAttributeValueStruct(attribute, value),
            toFileOptionNames(options));
}

/**
 * Maps a view name to the JDK's static set of valid attribute names, read reflectively, and
 * creates each FieldAccess on first use. The owner view builds a new one-element set on every
 * call. The user view and any unrecognised view return null; setAttribute treats user as
 * unvalidated and all others as unsupported.
 */
private static Set<String> getAttributeNameSet(String viewName) {

    switch (viewName) {

        case "basic":

            if (basicAttributeNamesFieldAccess == null)
                basicAttributeNamesFieldAccess =
                        new FieldAccess<>(IO, "sun/nio/fs/UnixFileAttributeViews$Basic.basicAttributeNames");

            return basicAttributeNamesFieldAccess.getObject(null);

        case "posix":

            if (posixAttributeNamesFieldAccess == null)
                posixAttributeNamesFieldAccess =
                        new FieldAccess<>(IO, "sun/nio/fs/UnixFileAttributeViews$Posix.posixAttributeNames");

            return posixAttributeNamesFieldAccess.getObject(null);

        case "unix":

            if (unixAttributeNamesFieldAccess == null)
                unixAttributeNamesFieldAccess =
                        new FieldAccess<>(IO, "sun/nio/fs/UnixFileAttributeViews$Unix.unixAttributeNames");

            return unixAttributeNamesFieldAccess.getObject(null);

        case "user":

            return null;

        case "owner": {

            Set<String> set = new HashSet<>();

            if (ownerNameFieldAccess == null)
                ownerNameFieldAccess =
                        new FieldAccess<>(IO, "sun/nio/fs/FileOwnerAttributeViewImpl.OWNER_NAME");

            set.add(ownerNameFieldAccess.getString(null));

            return set;
        }

        case "dos":

            if (dosAttributeNamesFieldAccess == null)
                dosAttributeNamesFieldAccess =
                        new FieldAccess<>(IO, "sun/nio/fs/UnixFileAttributeViews.dosAttributeNames");

            return dosAttributeNamesFieldAccess.getObject(null);

        default:
            return null;
    }
}

/**
 * Reflective handles for getAttributeNameSet, each null until its view is first requested.
 */
private static FieldAccess<Set<String>> basicAttributeNamesFieldAccess;
private static FieldAccess<Set<String>> posixAttributeNamesFieldAccess;
private static FieldAccess<Set<String>> unixAttributeNamesFieldAccess;
private static FieldAccess<Set<String>> dosAttributeNamesFieldAccess;
private static FieldAccess<String> ownerNameFieldAccess;

/**
 * Needs read permission. The attribute string and options go to the backend unparsed, and the
 * returned structs are converted into the result map.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/AbstractFileSystemProvider.readAttributes(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/LinkOption;)Ljava/util/Map;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, WINDOWS})
public static Map<String, Object> readAttributes(
        final Tag tag,
        final FileSystemProvider provider,
        Path file,
        String attributes,
        LinkOption... options) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    if (sm != null)
        sm.checkRead(file.toString());

    AttributeValueStruct[] structs = attachedBackend.readAttributes(
            lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)),
            attributes,
            toFileOptionNames(options));

    return fromAttributeValueStructs(structs);
}

/**
 * Initialises a UnixFileSystem under construction by setting its provider and rootDirectory
 * fields. The provider is stored before the absolute-path check, so a relative dir throws
 * RuntimeException with the provider already set and defaultDirectory unchanged. An empty dir
 * fails in charAt with StringIndexOutOfBoundsException. An accepted dir becomes the static
 * defaultDirectory used by all later resolution, and the root is a UnixPath for / in this file
 * system.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixFileSystem.<init>(Lsun/nio/fs/UnixFileSystemProvider;Ljava/lang/String;)V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void newUnixFileSystem(
        final Tag tag,
        final FileSystem unixSystem,
        final FileSystemProvider provider,
        final String dir) {

    // Set provider field of UnixFileSystem
    if (providerFieldAccess == null)
        providerFieldAccess = new FieldAccess<>(IO, "sun/nio/fs/UnixFileSystem.provider");

    providerFieldAccess.setObject(unixSystem, provider);

    if (dir.charAt(0) != '/')
        throw new RuntimeException("default directory must be absolute");

    defaultDirectory = dir;

    if (rootDirectoryFieldAccess == null)
        rootDirectoryFieldAccess = new FieldAccess<>(IO, "sun/nio/fs/UnixFileSystem.rootDirectory");

    if (unixPathConstructor == null)
        unixPathConstructor = new ConstructorAccess(IO,
                "sun/nio/fs/UnixPath.<init>(Lsun/nio/fs/UnixFileSystem;Ljava/lang/String;)V");

    Object unixPath = unixPathConstructor.newInstance(unixSystem, "/");

    rootDirectoryFieldAccess.setObject(unixSystem, unixPath);
}

/**
 * Path.resolve returns an absolute argument unchanged and joins a relative one. With default
 * /home/u, the path a/b becomes /home/u/a/b, while /etc/x stays /etc/x.
 */
static Path resolveWithDefaultDirectory(Path unixPath) {

    return getDefaultDirectory().resolve(unixPath);
}

/**
 * Set by newUnixFileSystem and null until then; the three handles after it are created lazily in
 * that same method.
 */
private static String defaultDirectory;
private static FieldAccess providerFieldAccess;
private static FieldAccess rootDirectoryFieldAccess;
private static ConstructorAccess unixPathConstructor;

/**
 * Uses the recorded default directory once newUnixFileSystem has stored one, and the user.dir
 * property before that; each call builds a Path through Paths.get.
 */
static Path getDefaultDirectory() {

    if (defaultDirectory == null)

        return get(SystemHooks.getPropertyUnsafe("user.dir", null));

    else
        return get(defaultDirectory);
}

/**
 * Returns 0 without calling the native initialisation.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/UnixNativeDispatcher.init()I",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static int init(
        final Tag tag,
        final Class<?> ignore) {

    return 0;
}

/**
 * Empty body, so constructing a GnomeFileTypeDetector does no setup of its own.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/GnomeFileTypeDetector.<init>()V",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS})
public static void setup(
        final Tag tag,
        final Object ignore) { }

/**
 * The content type comes from the backend for the resolved path; this targets the shared abstract
 * detector on all three listed systems.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/AbstractFileTypeDetector.probeContentType(Ljava/nio/file/Path;)Ljava/lang/String;",
        jre = {ORACLE_7, ORACLE_8},
        os = {LINUX, SOLARIS, WINDOWS})
public static String AbstractFileTypeDetector_probeContentType(
        final Tag tag,
        final FileTypeDetector detector,
        Path unixPath)
            throws IOException {

    return attachedBackend.probeContentType(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(unixPath)));
}

/**
 * Same delegation for the Gnome detector's own method, listed for ORACLE_7 only.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/GnomeFileTypeDetector.implProbeContentType(Ljava/nio/file/Path;)Ljava/lang/String;",
        jre = {ORACLE_7},
        os = {LINUX, SOLARIS})
public static String GnomeFileTypeDetector_implProbeContentType(
        final Tag tag,
        final FileTypeDetector detector,
        Path unixPath)
            throws IOException {

    return attachedBackend.probeContentType(lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(unixPath)));
}

/**
 * Always reports false.
 */
@MethodHookFor(
        override = false,
        method = "sun/nio/fs/MagicFileTypeDetector.initialize0()Z",
        jre = {ORACLE_8},
        os = {LINUX, SOLARIS})
public static boolean initialize0(
        final Tag tag,
        final Class<?> ignore) {

    return false;
}

/**
 * Groups the two operations that reach JDK internals directly: splitting an attribute string and
 * writing a FileDescriptor's fd field.
 */
@sylara.unsafe.Inaccessible
static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    /**
     * Delegates to the JDK's AbstractFileSystemProvider.split; setAttribute reads element 0 as the
     * view name and element 1 as the attribute name.
     */
    static String[] split(String attribute) {

        return AbstractFileSystemProvider.split(attribute);
    }

    /**
     * Builds a FileDescriptor whose fd field holds the host descriptor number taken from the
     * channel backend.
     */
    static FileDescriptor newFileDescriptor(int fdVal) {

        FileDescriptor fileDesc = new FileDescriptor();
        fileDesc.fd = fdVal;

        return fileDesc;
    }
}
}
