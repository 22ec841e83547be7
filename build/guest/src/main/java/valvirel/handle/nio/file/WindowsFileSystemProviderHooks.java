/*
 * Replaces methods of the JDK's Windows file system provider, its abstract base class, the native
 * dispatcher setup and the registry content-type detector with static hooks, each tied by a
 * MethodHookFor annotation to a target method, JRE and OS. Most hooks follow the same path: they
 * run the SecurityManager checks the replaced method would make, turn each guest Path into a host
 * FileEntitySecurityWrapper through WindowsFileSystemHooks, usually after resolving it against the
 * default directory, and pass the call to one shared backend. Results coming back are wrapped as
 * guest objects such as Windows paths, file stores, attribute views, directory streams and
 * channels. The default directory is static state that the create hook records when it
 * instantiates the provider; until then the user.dir property is used.
 */
package valvirel.handle.nio.file;

import com.sun.nio.file.ExtendedOpenOption;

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
import java.nio.file.Paths;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.nio.file.spi.FileTypeDetector;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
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
import valvirel.host.nio.file.WindowsDirectoryStreamBackend;
import valvirel.host.nio.file.WindowsFileSystemProviderBackend;

import sun.nio.fs.AbstractFileSystemProvider;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardOpenOption.DELETE_ON_CLOSE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

/**
 * Holds only static hooks and helpers, plus the state they share: the attached backend, the
 * recorded default directory and lazily built reflective field handles.
 */
@Inaccessible
public final class WindowsFileSystemProviderHooks {
  /**
   * One backend, attached to the default host provider when the class is initialized, serves every
   * hook in this class.
   */
  private static final WindowsFileSystemProviderBackend attachedBackend = WindowsFileSystemProviderBackend.attachToDefault();

  /**
   * Opens a FileChannel for a Windows path by applying the Windows open-option rules in guest
   * code. It validates the initial attributes, turns the options into flags, applies defaults and
   * conflict rules, probes whether the file exists and checks permissions. It then opens a host
   * RandomAccessFile backend in a mode string built from the flags and wraps that backend's
   * random-access channel as a guest FileChannelImpl. Both newByteChannel and newFileChannel use
   * it. The path is looked up as given, without resolving it against the default directory.
   */
  static FileChannel openLegacyValvirelFileChannel(Path winPath, Set<OpenOption> options, FileAttribute<?>... attrs) throws IOException {
    // process arguments
    //
    for (FileAttribute<?> attr : attrs) {
      // Only acl:acl is accepted as an initial attribute. A null entry raises NullPointerException
      // before any file is touched.
      String attrName;
      if (attr == null) throw new NullPointerException();
      attrName = attr.name();
      if (!attrName.equals("acl:acl")) {
        throw new UnsupportedOperationException("'" + attrName + "' not supported as initial attribute");
      }
    }

    // get the host path wrapper for the file
    //
    FileEntitySecurityWrapper<Path> hostPathSecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath);

    // check for OpenOptions
    //
    boolean read = false;
    boolean write = false;
    boolean append = false;
    boolean truncate = false;
    boolean create = false;
    boolean createNew = false;
    boolean deleteOnClose = false;
    boolean overlapped = false;
    boolean sync = false;
    boolean dsync = false;
    boolean shareRead = true;
    boolean shareWrite = true;
    boolean shareDelete = true;

    boolean noFollowLinks = false;
    boolean openReparsePoint = false;
    // Each option is classified by its type. Values of StandardOpenOption or ExtendedOpenOption
    // outside the handled cases raise UnsupportedOperationException. In the last branch, null
    // gives NullPointerException and any other unrecognised option gives
    // UnsupportedOperationException.
    for (OpenOption option : options) {
      if (option instanceof StandardOpenOption) {
        switch ((StandardOpenOption) option) {
          case READ:
            read = true;
            break;
          case WRITE:
            write = true;
            break;
          case APPEND:
            append = true;
            break;
          case TRUNCATE_EXISTING:
            truncate = true;
            break;
          case CREATE:
            create = true;
            break;
          case CREATE_NEW:
            createNew = true;
            break;
          case DELETE_ON_CLOSE:
            deleteOnClose = true;
            break;
          // SPARSE is accepted and has no effect here.
          case SPARSE:
            break;
          case SYNC:
            sync = true;
            break;
          case DSYNC:
            dsync = true;
            break;
          default:
            throw new UnsupportedOperationException();
        }
      } else if (option instanceof ExtendedOpenOption) {
        switch ((ExtendedOpenOption) option) {
          case NOSHARE_READ:
            shareRead = false;
            break;
          case NOSHARE_WRITE:
            shareWrite = false;
            break;
          case NOSHARE_DELETE:
            shareDelete = false;
            break;
          default:
            throw new UnsupportedOperationException();
        }
      } else if (option == LinkOption.NOFOLLOW_LINKS) {
        noFollowLinks = true;
      } else if (isOpenReparsePointOption(option)) {
        openReparsePoint = true;
      } else {
        if (option == null) throw new NullPointerException();
        throw new UnsupportedOperationException(option + " not supported");
      }
    }

    // default is reading; append => writing
    if (!read && !write) {
      if (append) {
        write = true;
      } else {
        read = true;
      }
    }

    // Conflicts are checked after the defaults are applied. APPEND with an explicit READ fails,
    // while APPEND alone has already turned into a write.
    if (read && append) throw new IllegalArgumentException("READ + APPEND not allowed");
    if (append && truncate) throw new IllegalArgumentException("APPEND + TRUNCATE_EXISTING not allowed");
    // A read-only open never creates or truncates, so those flags are cleared. This also keeps a w
    // out of the mode string below.
    if (read && !write) {
      createNew = false;
      truncate = false;
      create = false;
    }

    // whether the final file may be a symbolic link that gets followed
    boolean okToFollowLinks = true;
    // The condition reduces to !createNew && (noFollowLinks || deleteOnClose), because the second
    // group implies the first. For example, DELETE_ON_CLOSE without CREATE_NEW refuses a final
    // symbolic link, and CREATE_NEW lifts that restriction.
    if (!createNew && (noFollowLinks || openReparsePoint || deleteOnClose) && (noFollowLinks || deleteOnClose)) {
      okToFollowLinks = false;
    }

    // check whether the file exists when it must be created or truncated
    boolean existsBefore = false;
    // The existence probe reads a basic attribute view requested with NOFOLLOW_LINKS. The view is
    // fetched even when no probe is needed.
    String[] fileOptions = GuestNioFileUtils.toFileOptionNames(new LinkOption[]{NOFOLLOW_LINKS});
    AttributeViewBackend fileViewBackend = attachedBackend.getFileAttributeViewByGuestClass(hostPathSecurityWrapper, BasicFileAttributeView.class, fileOptions);

    // Existence matters only for CREATE_NEW, which must fail on an existing file, and for
    // TRUNCATE_EXISTING, which below truncates only an existing regular file. Any IOException from
    // reading attributes is taken to mean the file is absent.
    if (createNew || truncate) {
      try {
        fileViewBackend.readAttributes();
        existsBefore = true;
      } catch (IOException ignore) {
      }
      if (existsBefore && createNew) {
        throw new FileAlreadyExistsException(winPath.toString());
      }
    }

    // security manager checks
    SecurityManager sm = System.getSecurityManager();
    // The checks use the final read/write flags, so an open that defaulted to reading still needs
    // read permission. They run after the existence probe and before the file is opened.
    if (sm != null) {
      if (read) sm.checkRead(winPath.toString());
      if (write) sm.checkWrite(winPath.toString());
      if (deleteOnClose) sm.checkDelete(winPath.toString());
    }

    // open file
    String mode = (read) ? "r" : "";
    mode += ((write || append | create | createNew | truncate)) ? "w" : "";
    mode += (sync) ? "s" : (dsync) ? "d" : "";
    // placeholder RandomAccessFile that the host backend is attached to
    RandomAccessFile raf = RandomAccessFileHandle.createDummyRandomAccessFile();

    // The host backend opens winPath.toFile() in the computed mode and is bound to the
    // placeholder, which is later handed to the channel.
    RandomAccessFileBackend rafBackend = RandomAccessFileHandle.createAttachRAF(raf, winPath.toFile(), mode);

    // The link test runs after the open, so the backend is closed before failing. This keeps a
    // refused open from leaving a host file open.
    if (HostNioFileUtils.isSymbolicLink(hostPathSecurityWrapper) && !okToFollowLinks) {
      rafBackend.close();
      throw new IOException("File is symbolic link");
    }

    // apply the initial attributes to a newly created file
    try {
    // Initial attributes are applied only for CREATE_NEW. With CREATE on a file that turns out to
    // be new, they are validated above but never set.
    if (createNew) {
      for (FileAttribute<?> attr : attrs) {
        Files.setAttribute(winPath, attr.name(), attr.value());
      }
    }

    // Truncation relies on the existence result from before the open and touches only regular
    // files. The file is writable here, because truncate put w into the mode.
    if (existsBefore && truncate && Files.isRegularFile(winPath)) {
      rafBackend.setLength(0L);
    }
    } catch (IOException | RuntimeException e) {
      rafBackend.close();
      throw e;
    }

    // create the file channel
    FileChannelBackend fileChannelBackend = rafBackend.openRandomChannel(append, deleteOnClose);
    FileDescriptor fd = PrivilegedAccessor.newFileDescriptor(fileChannelBackend.getFdValue());
    return FileChannelHooks.newFileChannelImpl(fileChannelBackend, fd, winPath.toString(), read, write, append, raf);
  }

  /**
   * Reflective handle on the static OPEN_REPARSE_POINT constant of the JDK's Windows channel
   * factory. It is read with a null receiver.
   */
  private static final FieldAccess<OpenOption> OPEN_REPARSE_POINT_FIELD
      = new FieldAccess<>(REFLECTION, "sun/nio/fs/WindowsChannelFactory.OPEN_REPARSE_POINT");

  /**
   * Checks whether the option is the JDK's internal OPEN_REPARSE_POINT option.
   *
   * @param option the option
   * @return true, if is open reparse point option
   */
  private static boolean isOpenReparsePointOption(OpenOption option) {
    return option == OPEN_REPARSE_POINT_FIELD.getObject(null);
  }

  /**
   * With no modes, checkAccess is an existence check and needs read permission. Each given mode
   * maps to a read, write or exec check on the path string. The backend then checks the path
   * resolved against the default directory, receiving the modes as names.
   */
  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.checkAccess(Ljava/nio/file/Path;[Ljava/nio/file/AccessMode;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void checkAccess(Tag tag, FileSystemProvider provider, Path winPath, AccessMode... modes) throws IOException {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      if (modes.length == 0) {
        sm.checkRead(winPath.toString());
      } else {
        for (AccessMode mode : modes) {
          switch (mode) {
            case READ:
                  sm.checkRead(winPath.toString());
                  break;

            case WRITE:
                  sm.checkWrite(winPath.toString());
                  break;

            case EXECUTE:
                  sm.checkExec(winPath.toString());
                  break;

            default:

                  // should not get here
                  throw new AssertionError("Should not get here");
          }
        }
      }
    }

    FileEntitySecurityWrapper hostPathSecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(winPath));

    attachedBackend.checkAccess(hostPathSecurityWrapper, GuestNioFileUtils.toAccessModeNames(modes));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.copy(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void copy(Tag tag, FileSystemProvider winProvider, final Path source, final Path target, CopyOption... options) throws IOException {
    // Under a SecurityManager, copying needs read permission on the source and write permission on
    // the target. If the source, as seen with the given link option, is a symbolic link,
    // LinkPermission "symbolic" is also needed. The source attributes are read through the
    // provider itself, so a missing source fails with IOException before the backend is called.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkRead(source.toString());
      sm.checkWrite(target.toString());

      // copying a symbolic link itself (NOFOLLOW_LINKS) needs LinkPermission
      boolean followLinks = true;
      // Only identity with NOFOLLOW_LINKS is tested; any other option leaves links followed.
      for (CopyOption option : options) {
        if (option == NOFOLLOW_LINKS) {
          followLinks = false;
          break;
        }
      }

      BasicFileAttributes attrs = null;

      if (followLinks) {
        attrs = winProvider.getFileAttributeView(source,
            BasicFileAttributeView.class)
          .readAttributes();
      } else {
        attrs = winProvider.getFileAttributeView(source,
            BasicFileAttributeView.class,
            NOFOLLOW_LINKS)
          .readAttributes();
      }

      if (attrs.isSymbolicLink()) {
        sm.checkPermission(new LinkPermission("symbolic"));
      }
    }
    // Both paths are resolved against the default directory before lookup, and the copy options
    // reach the backend as names.
    FileEntitySecurityWrapper hostSource = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source));
    FileEntitySecurityWrapper hostTarget = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target));
    attachedBackend.copy(hostSource, hostTarget, GuestNioFileUtils.toFileOptionNames(options));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.getPath(Ljava/net/URI;)Ljava/nio/file/Path;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static Path getPath(Tag tag, FileSystemProvider winProvider, URI uri) {
    // The URI goes to the host as a string, and the returned wrapper becomes a new WindowsPath in
    // the guest default file system. No scheme check is made here, unlike getFileSystem.
    FileEntitySecurityWrapper hostPathSecurityWrapper = attachedBackend.getPath(uri.toString());

    return WindowsFileSystemHooks.newWindowsPath(WindowsFileSystemHooks.getDefault(winProvider), hostPathSecurityWrapper);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.createDirectory(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void createDirectory(Tag tag, FileSystemProvider winProvider, Path winPath, FileAttribute<?>... attrs) throws IOException {

    SecurityManager sm = System.getSecurityManager();

    // Only write permission on the unresolved path string is checked. The initial attributes are
    // converted to host form for the backend.
    if (sm != null) sm.checkWrite(winPath.toString());

    FileEntitySecurityWrapper hostPathSecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(winPath));

    attachedBackend.createDirectory(hostPathSecurityWrapper, GuestNioFileUtils.fileAttributesToHost(attrs));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.createLink(Ljava/nio/file/Path;Ljava/nio/file/Path;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void createLink(Tag tag, FileSystemProvider winProvider, final Path link, final Path existing) throws IOException {
    // A hard link needs LinkPermission "hard" plus write permission on both the new link and the
    // existing file.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new LinkPermission("hard"));
      sm.checkWrite(link.toString());
      sm.checkWrite(existing.toString());
    }

    attachedBackend.createLink(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(link)),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(existing)));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.createSymbolicLink(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void createSymbolicLink(Tag tag, FileSystemProvider winProvider, Path link, Path target, FileAttribute<?>... attrs) throws IOException {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new LinkPermission("symbolic"));
      sm.checkWrite(link.toString());
    }

    // Link and target are looked up without resolving against the default directory, and the
    // default directory is passed to the backend alongside them.
    attachedBackend.createSymbolicLink(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(link),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(target),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(getDefaultDirectory()),
        GuestNioFileUtils.fileAttributesToHost(attrs));
  }

  /**
   * Hooked on the abstract base class for three OSes. The path is still looked up through the
   * Windows file system hooks and resolved against the default directory.
   */
  @MethodHookFor(override = false,
      method = "sun/nio/fs/AbstractFileSystemProvider.delete(Ljava/nio/file/Path;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = {LINUX, SOLARIS, WINDOWS})
  public static void delete(Tag tag, FileSystemProvider provider, Path file) throws IOException {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkDelete(file.toString());
    attachedBackend.delete(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/AbstractFileSystemProvider.deleteIfExists(Ljava/nio/file/Path;)Z",
      jre = {ORACLE_7, ORACLE_8},
      os = {LINUX, SOLARIS, WINDOWS})
  public static boolean deleteIfExists(Tag tag, FileSystemProvider provider, Path file) throws IOException {
    // Needs the same delete permission as delete. The backend reports whether a file was removed.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkDelete(file.toString());
    return attachedBackend.deleteIfExists(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.getFileAttributeView(Ljava/nio/file/Path;Ljava/lang/Class;[Ljava/nio/file/LinkOption;)Ljava/nio/file/attribute/FileAttributeView;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileAttributeView getFileAttributeView(Tag tag, FileSystemProvider winProvider, final Path path, Class type, LinkOption... options) {

    // A class that is not a FileAttributeView yields null, as the provider contract allows for
    // unavailable views; a null type raises NullPointerException from isAssignableFrom. No
    // permission check is made here, and the path is not resolved against the default directory.
    if (!(FileAttributeView.class.isAssignableFrom(type))) return null;

    AttributeViewBackend backend = attachedBackend.getFileAttributeViewByGuestClass(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(path),
        type, GuestNioFileUtils.toFileOptionNames(options));
    return (FileAttributeView) WindowsAttributeViewHooks.newAttributeView(backend, type);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.getFileStore(Ljava/nio/file/Path;)Ljava/nio/file/FileStore;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileStore getFileStore(Tag tag, FileSystemProvider winProvider, Path path) throws IOException {
    // Needs RuntimePermission getFileStoreAttributes and read permission. The host store is
    // wrapped as a guest FileStore.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new RuntimePermission("getFileStoreAttributes"));
      sm.checkRead(path.toString());
    }

    return WindowsFileStoreHooks.newFileStore(attachedBackend.getFileStore(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path))));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.getFileSystem(Ljava/net/URI;)Ljava/nio/file/FileSystem;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileSystem getFileSystem(Tag tag, FileSystemProvider provider, URI uri) {
    checkUri(uri);
    return WindowsFileSystemHooks.getDefault(provider);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.create()Ljava/nio/file/spi/FileSystemProvider;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileSystemProvider create(Tag tag, @SuppressWarnings("unused") Class<?> ignore) {
    // The provider is instantiated reflectively, which also records the default directory used
    // later for path resolution.
    return instantiateFileSystemProvider("sun.nio.fs.WindowsFileSystemProvider");
  }

  /**
   * Reflective call to WindowsFileSystem.defaultDirectory on the provider's default file system.
   */
  private final static MethodAccess<String> DEFAULT_DIRECTORY_METHOD
      = new MethodAccess<>(REFLECTION, "sun.nio.fs.WindowsFileSystem.defaultDirectory()Ljava/lang/String;");

  /**
   * Instantiates the file system provider and records the default directory
   * of its file system.
   *
   * @param className the fully qualified class name
   * @return the file system provider
   */
  private static FileSystemProvider instantiateFileSystemProvider(String className) {
    // Failure to load the class, construct the provider or read its default directory becomes an
    // AssertionError, so create never returns null.
    Class<?> c = null;

    try {
      c = Class.forName(className);
    } catch (Exception x) {
      throw new AssertionError(x);
    }
    try {
      Constructor<?> con = c.getDeclaredConstructor();
      con.setAccessible(true);

      FileSystemProvider provider = (FileSystemProvider) con.newInstance();

      // defaultDirectory is set as a side effect of instantiation. A later create replaces it with
      // the directory of the newer provider.
      defaultDirectory = DEFAULT_DIRECTORY_METHOD.invoke(WindowsFileSystemHooks.getDefault(provider));

      return provider;

    } catch (Exception x) {
      throw new AssertionError(x);
    }
  }

  /** The default directory. */
  private static String defaultDirectory;

  /**
   * Throws an exception if the given URI is not the root "file" URI.
   *
   * @param uri the uri
   */
  private static void checkUri(URI uri) {
    if (!uri.getScheme().equalsIgnoreCase("file"))
      throw new IllegalArgumentException("URI does not match this provider");
    if (uri.getAuthority() != null)
      throw new IllegalArgumentException("Authority component present");
    if (uri.getPath() == null)
      throw new IllegalArgumentException("Path component is undefined");
    if (!uri.getPath().equals("/"))
      throw new IllegalArgumentException("Path component should be '/'");
    if (uri.getQuery() != null)
      throw new IllegalArgumentException("Query component present");
    if (uri.getFragment() != null)
      throw new IllegalArgumentException("Fragment component present");
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.isHidden(Ljava/nio/file/Path;)Z",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static boolean isHidden(Tag tag, FileSystemProvider provider, Path path) throws IOException {
    // No permission check is made here; the backend answers for the resolved path.
    return attachedBackend.isHidden(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path)));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.isSameFile(Ljava/nio/file/Path;Ljava/nio/file/Path;)Z",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static boolean isSameFile(Tag tag, FileSystemProvider provider, final Path path1, final Path path2) throws IOException {
    // Equal string forms return true before any permission check or file access, so two identical
    // paths compare equal even if no such file exists. Otherwise both paths need read permission.
    String file1 = path1.toString();
    String file2 = path2.toString();

    if (file1.equals(file2)) return true;

    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkRead(file1);
      sm.checkRead(file2);
    }

    return attachedBackend.isSameFile(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path1)),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(path2)));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.move(Ljava/nio/file/Path;Ljava/nio/file/Path;[Ljava/nio/file/CopyOption;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void move(Tag tag, FileSystemProvider provider, final Path source, final Path target, CopyOption... options) throws IOException {
    // Moving needs write permission on both source and target, and the copy options reach the
    // backend as names.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkWrite(source.toString());
      sm.checkWrite(target.toString());
    }

    attachedBackend.move(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(source)),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(target)),
        GuestNioFileUtils.toFileOptionNames(options));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.readSymbolicLink(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static Path readSymbolicLink(Tag tag, FileSystemProvider provider, Path link) throws IOException {
    // Needs FilePermission "readlink" on the link. The link is not resolved, and the default
    // directory is passed to the backend alongside it.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new FilePermission(link.toString(), "readlink"));
    }

    // security wrapper for the link target
    FileEntitySecurityWrapper hostPathSecurityWrapper = attachedBackend.readSymbolicLink(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(link),
        WindowsFileSystemHooks.lookupHostPathSecurityWrapper(getDefaultDirectory()));

    return WindowsFileSystemHooks.newWindowsPath(WindowsFileSystemHooks.getDefault(provider), hostPathSecurityWrapper);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.newAsynchronousFileChannel(Ljava/nio/file/Path;Ljava/util/Set;Ljava/util/concurrent/ExecutorService;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/AsynchronousFileChannel;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static AsynchronousFileChannel newAsynchronousFileChannel(Tag tag, FileSystemProvider provider, Path file, Set<OpenOption> options, ExecutorService executor, FileAttribute<?>... attrs) throws IOException {
    // Permissions follow the option identities: READ, WRITE and DELETE_ON_CLOSE each add their own
    // check. When neither READ nor WRITE is present, read permission is checked, matching the read
    // default. For example, {WRITE, DELETE_ON_CLOSE} checks only write and delete.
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
      if (noReadNoWrite) {
        sm.checkRead(path);
      }
    }

    // The guest executor is wrapped by ExecutorServiceGuestAccessorImpl before it reaches the
    // backend, and the options and attributes are converted to host form.
    AsynchronousFileChannelBackend backend = attachedBackend.newAsynchronousFileChannel(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)), GuestNioFileUtils.toFileOptionNames(options), ExecutorServiceGuestAccessorImpl.getGuestAccessor(executor), GuestNioFileUtils.fileAttributesToHost(attrs));
    return AsynchronousFileChannelHooks.newAsynchronousFileChannel(backend);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static SeekableByteChannel newByteChannel(Tag tag, FileSystemProvider provider, Path winPath, Set<OpenOption> options, FileAttribute<?>... attrs) throws IOException {
    // A null path or a path that is not a WindowsPath is rejected before option parsing. The
    // returned SeekableByteChannel is the FileChannel from the shared open routine.
    if (winPath==null) throw new NullPointerException();
    if (!instanceofWindowsPath(winPath)) throw new ProviderMismatchException();
    return openLegacyValvirelFileChannel(winPath, options, attrs);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.newDirectoryStream(Ljava/nio/file/Path;Ljava/nio/file/DirectoryStream$Filter;)Ljava/nio/file/DirectoryStream;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static DirectoryStream<Path> newDirectoryStream(Tag tag, FileSystemProvider provider, Path winPath, DirectoryStream.Filter<Path> filter) throws IOException {
    // Security check
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // The path string for the check comes from the WindowsPath toString hook, using the path's
      // tag. A null filter is rejected only after the permission check.
      sm.checkRead(WindowsPathHooks.toString(TagAccessor.getTag(winPath), winPath));
    }

    if (filter==null) throw new NullPointerException();

    FileEntitySecurityWrapper hostPathSecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(winPath);
    FileEntitySecurityWrapper defaultDirectorySecurityWrapper = WindowsFileSystemHooks.lookupHostPathSecurityWrapper(getDefaultDirectory());

    // The guest file system and filter go to the host backend together with the path and
    // default-directory wrappers.
    WindowsDirectoryStreamBackend backend = attachedBackend.newDirectoryStreamWithFilter(hostPathSecurityWrapper, defaultDirectorySecurityWrapper, winPath.getFileSystem(), filter);
    return WindowsDirectoryStreamHooks.newDirectoryStream(backend);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.newFileChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileChannel newFileChannel(Tag tag, FileSystemProvider provider, Path winPath, Set<OpenOption> options, FileAttribute<?>... attrs) throws IOException {
    // Same argument checks and open routine as newByteChannel.
    if (winPath==null) throw new NullPointerException();
    if (!instanceofWindowsPath(winPath)) throw new ProviderMismatchException();
    return openLegacyValvirelFileChannel(winPath, options, attrs);
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsFileSystemProvider.newFileSystem(Ljava/net/URI;Ljava/util/Map;)Ljava/nio/file/FileSystem;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static FileSystem newFileSystem(Tag tag, FileSystemProvider provider, URI uri, Map<String,?> env) {
    // After the URI check, the default file system already exists, so creating another one always
    // fails.
    checkUri(uri);
    throw new FileSystemAlreadyExistsException();
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/AbstractFileSystemProvider.setAttribute(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/Object;[Ljava/nio/file/LinkOption;)V",
      jre = {ORACLE_7, ORACLE_8},
      os = {LINUX, SOLARIS, WINDOWS})
  public static void setAttribute(Tag tag, FileSystemProvider provider, Path file, String attribute, Object value, LinkOption... options) throws IOException {
    // "view-name:attribute-name"
    String[] s = PrivilegedAccessor.split(attribute);

    // split separates the view prefix from the attribute name at the first colon and uses view
    // "basic" when there is no colon. For example, "size" becomes basic and size, while ":size"
    // leaves an empty view and is rejected here. An empty string is rejected by the isEmpty test.
    if (attribute.isEmpty() || s[0].length() == 0) throw new IllegalArgumentException(attribute);

    String viewName = s[0];
    String attrName = s[1];

    // get the set of names for validation purposes
    Set<String> validAttributeNames = getAttributeNameSet(viewName);

    // The user view takes any name and skips validation. Other views must be known and must list
    // the name. For example, acl:acl passes, acl:foo raises IllegalArgumentException and
    // posix:permissions raises UnsupportedOperationException.
    if (!viewName.equals("user")) {
      if (validAttributeNames == null) {
        throw new UnsupportedOperationException("View '" + viewName + "' not available");
      }
      if (!validAttributeNames.contains(attrName)) {
        throw new IllegalArgumentException("'" + viewName + ":" + attrName + "' not recognized");
      }
    }

    // Write permission is checked only after validation, so a malformed name fails without a
    // permission check. The full attribute string and a converted value go to the backend.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkWrite(file.toString());

    // do the set operation
    attachedBackend.setAttribute(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(file),
        attribute, GuestNioFileUtils.toAttributeValueStruct(attribute, value), GuestNioFileUtils.toFileOptionNames(options));
  }

  @MethodHookFor(override = false,
      method = "sun/nio/fs/AbstractFileSystemProvider.readAttributes(Ljava/nio/file/Path;Ljava/lang/String;[Ljava/nio/file/LinkOption;)Ljava/util/Map;",
      jre = {ORACLE_7, ORACLE_8},
      os = {LINUX, SOLARIS, WINDOWS})
  public static Map<String,Object> readAttributes(Tag tag, FileSystemProvider provider, Path file, String attributes, LinkOption... options) throws IOException {
    // Only read permission is needed. The attribute string reaches the backend unparsed, and the
    // returned structs become the result map.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) sm.checkRead(file.toString());
    HostNioFileUtils.AttributeValueStruct[] structs = attachedBackend.readAttributes(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(file)), attributes, GuestNioFileUtils.toFileOptionNames(options));

    return GuestNioFileUtils.fromAttributeValueStructs(structs);
  }

  /**
   * Resolves the path against the default directory.
   *
   * @param winPath the path
   * @return the resolved path
   */
  static Path resolveWithDefaultDirectory(Path winPath) {
    // resolve returns an absolute argument unchanged, so only relative paths gain the default
    // directory. For example, foo\bar with default C:\work becomes C:\work\foo\bar.
    return getDefaultDirectory().resolve(winPath);
  }

  /**
   * Returns the default directory in which file paths are resolved.
   *
   * @return the default directory
   */
  static Path getDefaultDirectory() {
    // Before create has recorded a directory, user.dir is read through SystemHooks. A new Path is
    // built on each call.
    if (defaultDirectory == null) return Paths.get(SystemHooks.getPropertyUnsafe("user.dir", null));
    return Paths.get(defaultDirectory);
  }

  /**
   * The native dispatcher's ID initialization is replaced with an empty body.
   */
  @MethodHookFor(override = false,
      method = "sun/nio/fs/WindowsNativeDispatcher.initIDs()V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void initIDs(Tag tag, @SuppressWarnings("unused") Class<?> ignore) { }

  /**
   * The registry detector's constructor is replaced with an empty body; probeContentType below
   * answers through the backend instead.
   */
  @MethodHookFor(override = false,
      method = "sun/nio/fs/RegistryFileTypeDetector.<init>()V",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static void setup(Tag tag, @SuppressWarnings("unused") Object ignore) { }

  /**
   * The content type comes from the host backend for the resolved path.
   */
  @MethodHookFor(override = false,
      method = "sun/nio/fs/RegistryFileTypeDetector.implProbeContentType(Ljava/nio/file/Path;)Ljava/lang/String;",
      jre = {ORACLE_7, ORACLE_8},
      os = WINDOWS)
  public static String probeContentType(Tag tag, @SuppressWarnings("unused") FileTypeDetector detector, Path winPath) throws IOException {
    return attachedBackend.probeContentType(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(resolveWithDefaultDirectory(winPath)));
  }

  /**
   * Field handles built on the first request for the matching view in getAttributeNameSet and
   * reused afterwards.
   */
  private static FieldAccess<Set<String>> basicAttributeNamesField;
  private static FieldAccess<Set<String>> dosAttributeNamesField;
  private static FieldAccess<String> windowsAclFileAttributeViewOwnerNameField;
  private static FieldAccess<String> fileOwnerAttributeViewImplOwnerNameField;

  /**
   * Returns the set of attribute names supported by the given view.
   *
   * @param viewName the view name is treated case sensitive.
   *
   * @return the attribute set or null
   */
  private static Set<String> getAttributeNameSet(String viewName) {
    Set<String> set;

    // The view name is matched case-sensitively. basic and dos return the JDK's own static name
    // sets, while acl and owner build sets around the JDK owner-name constants.
    switch (viewName) {
      case "basic": {
          if (basicAttributeNamesField==null) {
            basicAttributeNamesField = new FieldAccess<>(IO, "sun/nio/fs/WindowsFileAttributeViews$Basic.basicAttributeNames");
          }
          return basicAttributeNamesField.getObject(null);
        }

      case "dos": {
          if (dosAttributeNamesField==null) {
            dosAttributeNamesField = new FieldAccess<>(IO, "sun/nio/fs/WindowsFileAttributeViews$Dos.dosAttributeNames");
          }
          return dosAttributeNamesField.getObject(null);
        }

      case "acl": {
          if (windowsAclFileAttributeViewOwnerNameField==null) {
            windowsAclFileAttributeViewOwnerNameField = new FieldAccess<>(IO, "sun/nio/fs/WindowsAclFileAttributeView.OWNER_NAME");
          }
          // A fresh set is built on each call, holding the owner and acl attribute names.
          set = new HashSet<>();
          set.add(windowsAclFileAttributeViewOwnerNameField.getString(null));
          set.add("acl");
          return set;
        }

      case "owner": {
          if (fileOwnerAttributeViewImplOwnerNameField==null) {
            fileOwnerAttributeViewImplOwnerNameField = new FieldAccess<>(IO, "sun/nio/fs/FileOwnerAttributeViewImpl.OWNER_NAME");
          }
          set = new HashSet<>();
          set.add(fileOwnerAttributeViewImplOwnerNameField.getString(null));
          return set;
        }

      // Any other view, including posix and user, yields null. setAttribute treats null as an
      // unavailable view except for user.
      default: {
          return null;
        }
    }
  }

  /**
   * Reflective handle on sun.nio.fs.WindowsPath.
   */
  private final static ObjectAccess WINDOWS_PATH
      = new ObjectAccess(REFLECTION, "sun.nio.fs.WindowsPath");

  /**
   * Checks whether the path is a sun.nio.fs.WindowsPath.
   *
   * @param winPath the win path
   * @return true, if the path is a windows path
   */
  static boolean instanceofWindowsPath(Path winPath) {
    // The check is reflective by class name because the type is JDK-internal, so a Path from any
    // other provider fails.
    return WINDOWS_PATH.isInstanceOf(winPath);
  }

  /**
   * Gives the hooks access to JDK internals: the provider's attribute-name splitter and the fd
   * field of FileDescriptor.
   */
  @Inaccessible
  final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    /** Splits the attribute into prefix (view name) and attribute name. */
    static String[] split(String attribute) {
      return AbstractFileSystemProvider.split(attribute);
    }

    /**
     * Builds a guest FileDescriptor that carries a host descriptor number by assigning the private
     * fd field directly, which the public API does not allow.
     */
    static FileDescriptor newFileDescriptor(int fdVal) {
      FileDescriptor fileDesc = new FileDescriptor();
      fileDesc.fd = fdVal;
      return fileDesc;
    }
  }
}
