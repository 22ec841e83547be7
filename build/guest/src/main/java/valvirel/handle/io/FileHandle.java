/*
 * Runs java.io.File and related file-system operations through static hooks that delegate to a
 * FileBackend kept for each File object. When a File is constructed, the exit hooks store a
 * FileHandle in the File's Tag. The handle holds a backend and a path string used for taint
 * checks. Later hooks find that handle through the Tag, or build one on demand from
 * file.getPath(). Most query and mutation hooks use the same order: null check, SecurityManager
 * check, taint check through the shared static PathTraversalBackend, then the backend call, with
 * any Throwable turned into a neutral result. Platform hooks create the guest java.io.FileSystem
 * by reflection, replace native setup with empty bodies, list roots and generate temporary files.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.security.AccessControlException;
import java.util.ArrayList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.net.URIHandle;
import valvirel.host.io.FileBackend;
import valvirel.utils.FileUtils;

/**
 * Instances are made only through the private constructors and live in a Tag's reference field.
 * Each one pairs an immutable backend with the taint path recorded when its File was built.
 */
@Inaccessible
public final class FileHandle {

  /**
   * Used by the info and error logs in DefaultFileSystem_getFileSystem and by the debug warning in
   * exists.
   */
  private static final LogCategory LOG_CATEGORY = LogCategory.FILE_HANDLE;
  /**
   * Read once during class initialisation, so changing the debug option later has no effect on the
   * warning logged by exists.
   */
  private static final boolean IS_DEBUG = DebugOptions.isDebug();
  /**
   * Every taint check in this class calls verifyAndApplyAction on this one instance. The field is
   * package-private and not final, so code in the same package can reassign it.
   */
  static PathTraversalBackend pathTraversalBackend = new PathTraversalBackend();

  /**
   * Target of every delegated file operation for this File. It is fixed when the handle is
   * created.
   */
  private final FileBackend backend;
  /**
   * Path string passed to verifyAndApplyAction. It is null for handles created on demand from a
   * File, and a null value makes the hooks skip the taint check.
   */
  private final String pathRefForTaint;

  /**
   * Only setHandle calls this form. setHandle runs from the File constructor exit hooks, which
   * supply both the backend and the taint path.
   */
  private FileHandle(FileBackend backend, String pathRefForTaint) {
    this.backend = backend;
    this.pathRefForTaint = pathRefForTaint;
  }

  /**
   * Fallback for a File whose Tag has no handle yet. The backend is built from the File's current
   * path and no taint path is recorded, so taint checks are skipped for that file.
   */
  private FileHandle(File file) {
    this(new FileBackend(file.getPath()), null);
  }

  /**
   * Replaces any handle already stored in the tag. If more than one constructor hook fires for the
   * same File, the last one decides the backend and the taint path.
   */
  private static void setHandle(Tag tag, FileBackend backend, String pathRefForTaint){
    tag.reference = new FileHandle(backend, pathRefForTaint);
  }

  /**
   * A null file returns null rather than throwing. The parent-taking constructor hooks rely on
   * this when they pass a null parent.
   */
  static FileBackend getBackend(File file){
    return file == null ? null : getBackend(file, TagAccessor.getTag(file));
  }
  /**
   * With no Tag the result is null. Callers then call a method on null inside their try blocks,
   * and the catch-all turns that into their neutral result. With a Tag but no handle, a handle is
   * created and cached so later calls reuse the same backend.
   */
  private static FileBackend getBackend(File file, Tag tag){
    if (tag == null)
      return null;
    FileHandle handle = (FileHandle)tag.reference;
    if (handle == null)
      tag.reference = handle = new FileHandle(file);
    return handle.backend;
  }

  /**
   * Only reads the handle and never creates one. A missing tag or handle yields null, which means
   * no taint check.
   */
  private static final String getPathRefForTaint(Tag tag){
    if (tag == null || tag.reference == null)
      return null;
    return ((FileHandle)tag.reference).pathRefForTaint;
  }

  /**
   * Same as the Tag form, but fetches the Tag from the File first. The constructor hooks use it to
   * inherit a parent's taint path.
   */
  static final String getPathRefForTaint(File file){
    return file == null ? null : getPathRefForTaint(TagAccessor.getTag(file));
  }

  /**
   * The receiver is ignored and the call goes straight to File.createTempFile with the same
   * prefix, suffix and directory.
   */
  @InvokeHookFor(method = "sun/misc/JavaIOFileAccess.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;")
  public static File JavaIOFileAccess_createTempFile(Object thisRef, String prefix, String suffix, File dir) throws IOException {
    return File.createTempFile(prefix, suffix, dir);
  }

  /**
   * Empty body, so the native initIDs of UnixFileSystem does nothing on the listed JREs. The
   * Windows variants below have empty bodies in the same way.
   */
  @MethodHookFor(override = false, method="java/io/UnixFileSystem.initIDs()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void initIDs(Tag tag, Class<?> ignore) {}

  @MethodHookFor(override = false, method="java/io/WinNTFileSystem.initIDs()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static void WinNT_initIDs(Tag tag, Class<?> ignore) {}

  @MethodHookFor(override = false, method="java/io/Win32FileSystem.initIDs()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7}, os = OSInfo.WINDOWS)
  public static void Win32_initIDs(Tag tag, Class<?> ignore) {}

  /**
   * Both Windows resolve hooks share Windows_resolve, so Win32 and WinNT behave the same.
   */
  @MethodHookFor(override = false, method="java/io/Win32FileSystem.resolve(Ljava/io/File;)Ljava/lang/String;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static String Win32_resolve(Tag tag, Object win32FileSystem, File file) throws IOException {
    return Windows_resolve(file);
  }

  @MethodHookFor(override = false, method="java/io/WinNTFileSystem.resolve(Ljava/io/File;)Ljava/lang/String;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static String WinNT_resolve(Tag tag, Object winNTFileSystem, File file) throws IOException {
    return Windows_resolve(file);
  }

  /**
   * The backend resolves the path. The File's own path then decides whether a trailing separator
   * is added back. A null file makes getBackend return null, and the next call throws
   * NullPointerException.
   */
  private static String Windows_resolve(File file) throws IOException {
    String resolvedPath = getBackend(file).resolve();
    return addTrailingSlashToResolvedPathIfRequired(file.getPath(), resolvedPath);
  }
  /**
   * A separator is appended only when the original path ends with one and the non-empty resolved
   * path does not. Example on Windows: path "C:\dir\" with resolved "C:\dir" returns "C:\dir\".
   * Path "C:\dir" with resolved "C:\dir" is returned unchanged. Null or empty inputs leave
   * resolvedPath untouched, and a null resolvedPath comes back as null.
   */
  private static String addTrailingSlashToResolvedPathIfRequired(String path, String resolvedPath){
    if (resolvedPath != null && path != null &&
        path.length() != 0 && path.charAt(path.length()-1) == File.separatorChar &&
        resolvedPath.length() != 0 && resolvedPath.charAt(resolvedPath.length()-1) != File.separatorChar){
      // need to add separator char
      resolvedPath += File.separator;
    }
    return resolvedPath;
  }
  /**
   * Counterpart for getCanonicalFile. A path ending in the separator is passed as parent with the
   * separator as child. Any other path, including null, goes to the single-string File
   * constructor, which throws NullPointerException for null. getCanonicalFile rewraps that as an
   * IOException.
   */
  private static File createNewFileWithTrailingSlashIfRequired(String resolvedPath){
    if (resolvedPath != null && resolvedPath.length() != 0 && resolvedPath.charAt(resolvedPath.length()-1) == File.separatorChar){
      // need to create new File with slash
      return new File(resolvedPath, File.separator);
    } else {
      return new File(resolvedPath);
    }
  }

  /**
   * The three createFileExclusively hooks forward the raw path to the static FileBackend method.
   * They make no taint or SecurityManager check and ignore the receiver.
   */
  @MethodHookFor(override = false, method="java/io/Win32FileSystem.createFileExclusively(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static boolean Win32_createFileExclusively(Tag tag, Object win32FileSystem, String path) throws IOException {
    return FileBackend.createFileExclusively(path);
  }

  @MethodHookFor(override = false, method="java/io/WinNTFileSystem.createFileExclusively(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static boolean WinNT_createFileExclusively(Tag tag, Object winNTFileSystem, String path) throws IOException {
    return FileBackend.createFileExclusively(path);
  }

  @MethodHookFor(override = false, method="java/io/UnixFileSystem.createFileExclusively(Ljava/lang/String;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static boolean Unix_createFileExclusively(Tag tag, Object unixFileSystem, String path) throws IOException {
    return FileBackend.createFileExclusively(path);
  }

  /**
   * Pre-Java 8 FileSystem.getFileSystem uses the same reflective creation as the Java 8
   * DefaultFileSystem hook.
   */
  @MethodHookFor(override = false, method="java/io/FileSystem.getFileSystem()Ljava/io/FileSystem;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static Object FileSystem_getFileSystem(Tag tag, Class<?> ignore){
    return DefaultFileSystem_getFileSystem(tag, ignore);
  }

  @MethodHookFor(override = false, method="java/io/DefaultFileSystem.getFileSystem()Ljava/io/FileSystem;", jre = JREInfo.ORACLE_8, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static Object DefaultFileSystem_getFileSystem(Tag tag, Class<?> ignore){
    // The probes run in the order Unix, Win32, WinNT, and the first one that answers true picks
    // the class name.
    try {
      String fileSystem = null;
      if (FileBackend.isUnixFileSystem())
        fileSystem = "java.io.UnixFileSystem";
      else if (FileBackend.isWin32FileSystem())
        fileSystem = "java.io.Win32FileSystem";
      else if (FileBackend.isWinNTFileSystem())
        fileSystem = "java.io.WinNTFileSystem";
      else {
        // No match triggers an assertion and then an exception. The catch below turns that into an
        // Error.
        VMLog.__assert(false, "unknown FS");
        throw new UnsupportedOperationException();
      }
      // A null loader means the bootstrap loader, and false means the class is not initialised by
      // this lookup. The no-argument constructor is made accessible before use.
      Class fileSystemClass = Class.forName(fileSystem, false, null);
      Constructor constructor = fileSystemClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      // A new instance is created on every call. Nothing is cached here.
      Object newFS = constructor.newInstance();
      VMLog.info(LOG_CATEGORY, "Created guest java.io.FileSystem instance="+newFS);
      return newFS;
    } catch (Exception e){
      // Every failure, whether lookup, access or construction, is logged and raised as an Error
      // that wraps an IOException. Callers therefore get an unchecked failure, not a checked one.
      VMLog.error(LOG_CATEGORY, e);
      throw new Error(new IOException("FileSystem error"));
    }
  }

  /**
   * Built once during class initialisation for the CanonicalPath(String, boolean) constructor and
   * registered under the IO self-test group.
   */
  private static final ConstructorAccess CANONICAL_PATH_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.IO, "java/io/CanonicalPath.<init>(Ljava/lang/String;Z)V");

  @MethodHookFor(override = false, method="java/io/Win32FileSystem.getCanonicalPath(Ljava/lang/String;Z)Ljava/io/CanonicalPath;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7}, os = OSInfo.WINDOWS)
  public static Object Win32FileSystem_getCanonicalPath(Tag tag, Object win32FileSystem, String path, boolean directory) {
    // The path and directory flag are wrapped unchanged in a CanonicalPath object. No
    // canonicalisation happens in this hook.
    return CANONICAL_PATH_CONSTRUCTOR.newInstance(new Object[]{path, directory});
  }

  /**
   * Empty static initialiser for FileSystemImpl on Windows, so its original class setup does not
   * run.
   */
  @MethodHookFor(override = false, method="sun/management/FileSystemImpl.<clinit>()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
  public static void sun_fs_init(Tag tag, Class<?> ignore) throws IOException {
    // nothing
  }

  @MethodHookFor(override = false, method="sun/management/FileSystemImpl.supportsFileSecurity(Ljava/io/File;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean supportsFileSecurity(Tag tag, Object impl, File file) throws IOException {
    // Delegates straight to the backend with no SecurityManager or taint check. A file with no tag
    // makes getBackend return null, and the call then throws NullPointerException.
    return getBackend(file).supportsFileSecurity();
  }

  @MethodHookFor(override = false, method="sun/management/FileSystemImpl.isAccessUserOnly(Ljava/io/File;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean isAccessUserOnly(Tag tag, Object impl, File file) throws IOException {
    return getBackend(file).isAccessUserOnly();
  }

  //
  // EXIT JAF
  //

  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/lang/String;I)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, Object ignore, String pathname, int prefixLength){
    // This constructor receives an already normalised path and its prefix length. Both go to the
    // backend, and the pathname also becomes the taint path.
    setHandle(tag, new FileBackend(pathname, prefixLength), pathname);
  }
  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/lang/String;Ljava/io/File;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, Object ignore, String child, File parent){
    // The parent's recorded taint path is joined with the child, so traversal segments in either
    // part reach verifyAndApplyAction. A parent with no taint path contributes null to the join.
    String parentPath = parent != null ? getPathRefForTaint(parent) : null;
    String path = FileUtils.joinFilePaths(parentPath, child);
    // This FileBackend constructor takes the child first and the parent backend second. The
    // File-parent hook below uses the opposite order, a separate constructor. A null parent
    // supplies a null backend.
    setHandle(tag, new FileBackend(child, getBackend(parent)), path);
  }
  /**
   * The raw argument is both the backend input and the taint path, so a path such as "../x"
   * reaches the traversal check exactly as given.
   */
  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, Object ignore, String path){
    // TODO Remove . and .. from path?
    setHandle(tag, new FileBackend(path), path);
  }
  /**
   * Here the File being constructed arrives as a parameter and is already initialised. Its path
   * feeds the backend, while the taint path comes from the URI through URIHandle and may be null.
   */
  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/net/URI;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, File file, URI uri){
    String path = URIHandle.getPathRefForTaint(uri);
    setHandle(tag, new FileBackend(file.getPath()), path);
  }
  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/io/File;Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, Object ignore, File parent, String child){
    // Taint path is built as in the String-child-plus-File-parent hook. The parent's recorded path
    // is joined with the child, and a null parent yields null before joining.
    String parentPath = parent != null ? getPathRefForTaint(parent) : null;
    String path = FileUtils.joinFilePaths(parentPath, child);
    // Parent backend comes first here, the reverse of the String-parent-File hook.
    // getBackend(parent) returns null when parent is null.
    setHandle(tag, new FileBackend(getBackend(parent), child), path);
  }
  @ExitHookFor(override = false, method="java/io/File.<init>(Ljava/lang/String;Ljava/lang/String;)V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void init(Tag tag, Object ignore, String parent, String child){
    // Both parts are plain strings, so the taint path is their join and no parent handle is
    // consulted.
    String path = FileUtils.joinFilePaths(parent, child);
    setHandle(tag, new FileBackend(parent, child), path);
  }

  // File canonicalization
  @MethodHookFor(override = false, method="java/io/File.getCanonicalPath()Ljava/lang/String;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static String getCanonicalPath(Tag tag, File file) throws IOException {
    // No SecurityManager or taint check runs on this path. Canonicalisation goes straight to the
    // backend.
    if (file == null)
      throw new NullPointerException();
    try {
      String path = file.getPath();
      // The backend's canonical path gets the original path's trailing separator restored. Example
      // on Unix: "/tmp/a/" whose canonical form is "/tmp/a" returns "/tmp/a/".
      String canonPath = getBackend(file).getCanonicalPath();
      return addTrailingSlashToResolvedPathIfRequired(path, canonPath);
    } catch (IOException e){
      throw e;
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }
  }

  @MethodHookFor(override = false, method="java/io/File.getCanonicalFile()Ljava/io/File;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static File getCanonicalFile(Tag tag, File file) throws IOException {
    if (file == null)
      throw new NullPointerException();
    try {
      // Calls the hooked getCanonicalPath with the same tag, so the trailing-separator rule
      // applies before the File is built.
      String canonPath = getCanonicalPath(tag, file);
      return createNewFileWithTrailingSlashIfRequired(canonPath);
    } catch (IOException e) {
      throw e;
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }
  }


  //
  // Taint analysis
  //

  @MethodHookFor(override = false, method="java/io/File.canRead()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean canRead(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    // Order matters in these hooks. The SecurityManager sees the real path first and may throw
    // SecurityException, which is not caught. The taint check runs only after that passes.
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    // The taint path comes from the hook's tag argument, not from file. A null value means no
    // taint was recorded and the check is skipped.
    String path = getPathRefForTaint(tag);
    // When verifyAndApplyAction rejects the path, the method reports false without touching the
    // backend.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).canRead();
    } catch(Throwable e){
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.canWrite()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean canWrite(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    // Same taint rule as canRead. A rejected path reads as not writable.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).canWrite();
    } catch(Throwable e){
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.exists()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean exists(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    // exists checks read permission, matching the other query hooks.
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).exists();
    } catch(Throwable t){
      if (IS_DEBUG)
        VMLog.warn(LOG_CATEGORY, t);
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.isDirectory()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean isDirectory(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    // A rejected taint path reports false, the same answer as for a path that is not a directory.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).isDirectory();
    } catch(Throwable e){
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.isFile()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean isFile(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    // Taint rejection and backend failure both report false, the same answer as for a path that is
    // not a plain file.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).isFile();
    } catch(Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.isHidden()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean isHidden(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    // Taint rejection and backend failure report the file as not hidden.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).isHidden();
    } catch(Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.lastModified()J", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static long lastModified(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    // Rejection and failure both return 0, the same value as for a file whose modification time is
    // unknown.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return 0l;
    try {
      return getBackend(file).lastModified();
    } catch(Throwable e){
      // FIXME Make sure it is ok to catch all here
      return 0l;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.length()J", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static long length(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    String path = getPathRefForTaint(tag);
    // Rejection and failure both return 0, indistinguishable from an empty file.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return 0l;
    try {
      return getBackend(file).length();
    } catch (Throwable e) {
      // FIXME Make sure it is ok to catch all here
      return 0l;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.createNewFile()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean createNewFile(Tag tag, File file) throws IOException {
    // No explicit null check here. A null file throws NullPointerException from getPath when a
    // SecurityManager is present. Otherwise the null backend fails inside the try and comes out as
    // an IOException.
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    // Unlike the boolean query hooks, a taint rejection throws an IOException here rather than
    // returning false.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      throw new IOException("Permission denied");
    try {
      // The backend receives the File's path string as well as being bound to this File's handle.
      return getBackend(file).createNewFile(file.getPath());
    } catch (IOException e){
      throw e;
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }
  }

  @MethodHookFor(override = false, method="java/io/File.delete()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean delete(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Deletion requires delete permission, and a taint rejection returns false without deleting
    // anything.
    if (security != null)
      security.checkDelete(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).delete();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.deleteOnExit()V", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static void deleteOnExit(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkDelete(file.getPath());
    String path = getPathRefForTaint(tag);
    // A taint rejection returns silently, so no deletion is registered and the caller gets no
    // signal.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return;
    try {
      // Backend failures are swallowed as well, so deleteOnExit never reports an error after the
      // checks pass.
      getBackend(file).deleteOnExit();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
    }
  }

  @MethodHookFor(override = false, method="java/io/File.list(Ljava/io/FilenameFilter;)[Ljava/lang/String;")
  public static String[] list(Tag tag, File file, FilenameFilter filter){
    // Uses the hooked list, so its SecurityManager and taint checks apply before any filtering.
    String[] names = list(tag, file);
    // With no filter, the unfiltered array is returned as is. list returns an empty array on a
    // taint rejection and null when the backend fails or returns null.
    if (names == null || filter == null)
      return names;
    // Each name is offered to the filter with the directory File as its first argument. Accepted
    // names keep their original order.
    ArrayList resultList = new ArrayList();
    for (int i = 0 ; i < names.length ; i++) {
      if (filter.accept(file, names[i])) {
        resultList.add(names[i]);
      }
    }
    return (String[])resultList.toArray(new String[0]);
  }

  @MethodHookFor(override = false, method="java/io/File.listFiles()[Ljava/io/File;")
  public static File[] listFiles(Tag tag, File file){
    // A null array, meaning a backend failure, passes through as null. A taint rejection gives an
    // empty array, so the result is an empty File array.
    String[] names = list(tag, file);
    if (names == null) return null;
    int count = names.length;
    File[] files = new File[count];
    for (int i = 0; i < count; i++) {
      // Each child is created from the parent's path string rather than the parent File. Its
      // handle therefore comes from the String-String constructor path.
      files[i] = new File(file.getPath(), names[i]);
    }
    return files;
  }

  @MethodHookFor(override = false, method="java/io/File.listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;")
  public static File[] listFiles(Tag tag, File file, FilenameFilter filter){
    String[] names = list(tag, file);
    if (names == null) return null;
    ArrayList resultList = new ArrayList();
    for (String str : names) {
      // A null filter accepts every name. The filter sees the parent File and the bare name.
      if ((filter == null) || filter.accept(file, str)) {
        resultList.add(new File(file.getPath(), str));
      }
    }
    return (File[])resultList.toArray(new File[0]);
  }

  @MethodHookFor(override = false, method="java/io/File.listFiles(Ljava/io/FileFilter;)[Ljava/io/File;")
  public static File[] listFiles(Tag tag, File file, FileFilter filter){
    String[] names = list(tag, file);
    if (names == null) return null;
    ArrayList resultList = new ArrayList();
    for (String str : names) {
      // The child File is built before filtering because a FileFilter receives a File, not a name.
      // Rejected children are discarded.
      File child = new File(file.getPath(), str);
      if ((filter == null) || filter.accept(child)) {
        resultList.add(child);
      }
    }
    return (File[])resultList.toArray(new File[0]);
  }

  @MethodHookFor(override = false, method="java/io/File.list()[Ljava/lang/String;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static String[] list(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkRead(file.getPath());
    // This is the single place where all listing variants apply the taint check.
    String path = getPathRefForTaint(tag);
    // A taint rejection returns an empty array, which differs from the null returned on a backend
    // failure.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return new String[0];
    try {
      // The backend's array is returned directly. A null from the backend stays null.
      return getBackend(file).list();
    } catch (Throwable e) {
      // FIXME Make sure it is ok to catch all here
      return null;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.mkdir()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean mkdir(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Creating a directory needs write permission on its path. A rejection or failure returns
    // false.
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).mkdir();
    } catch (Throwable e) {
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.renameTo(Ljava/io/File;)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean renameTo(Tag tag, File file, File dest){
    if (file == null || dest == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Both the source and destination paths need write permission.
    if (security != null){
      security.checkWrite(file.getPath());
      security.checkWrite(dest.getPath());
    }
    // The taint check covers only the source tag's path. dest is checked only by the
    // SecurityManager.
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      // The destination is handed over as its backend, which may be created on demand, or null if
      // dest has no tag.
      return getBackend(file).renameTo(getBackend(dest));
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.setLastModified(J)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean setLastModified(Tag tag, File file, long time){
    if (file == null)
      throw new NullPointerException();
    // Negative times are rejected before any permission or taint check runs.
    if (time < 0)
      throw new IllegalArgumentException("Negative time");
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).setLastModified(time);
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.setReadOnly()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean setReadOnly(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Changing the read-only state needs write permission on the path. A rejection or failure
    // returns false.
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).setReadOnly();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.setWritable(ZZ)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean setWritable(Tag tag, File file, boolean writable, boolean ownerOnly){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // setWritable, setReadable and setExecutable all require write permission, since each one
    // changes attributes.
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).setWritable(writable, ownerOnly);
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.setReadable(ZZ)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean setReadable(Tag tag, File file, boolean readable, boolean ownerOnly){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Write permission is checked even for setReadable, because the call changes permissions
    // rather than reading data.
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).setReadable(readable, ownerOnly);
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.setExecutable(ZZ)Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean setExecutable(Tag tag, File file, boolean executable, boolean ownerOnly){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    if (security != null)
      security.checkWrite(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).setExecutable(executable, ownerOnly);
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.canExecute()Z", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean canExecute(Tag tag, File file){
    if (file == null)
      throw new NullPointerException();
    SecurityManager security = System.getSecurityManager();
    // Uses checkExec, unlike the read-style checks in the other query hooks.
    if (security != null)
      security.checkExec(file.getPath());
    String path = getPathRefForTaint(tag);
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return false;
    try {
      return getBackend(file).canExecute();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.listRoots()[Ljava/io/File;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static File[] listRoots(Tag tag, Class<?> ignore){
    try {
      // Anything that is not the Unix file system is listed the Windows way. Any failure,
      // including a SecurityException, yields an empty array.
      if (FileBackend.isUnixFileSystem())
        return listRootsUnix();
      else
        return listRootsWindows();
    } catch(Throwable e){
      return new File[0];
    }
  }

  private static File[] listRootsUnix(){
    SecurityManager security = System.getSecurityManager();
    // A SecurityException here propagates to listRoots, which turns it into an empty array.
    if (security != null)
      security.checkRead(File.separator);
    // Each returned root string becomes a File in the same order.
    String[] rootsList = FileBackend.listRoots();
    File[] result = new File[rootsList.length];
    for (int i = 0 ; i < rootsList.length ; i++)
      result[i] = new File(rootsList[i]);
    return result;
  }

  // The backend returns a bitmap of drive letters; drives that cannot be read are dropped.
  private static File[] listRootsWindows(){
    // Bit i stands for the drive letter 'A' + i, and only bits 0 to 25 are examined.
    int drives = FileBackend.listRootsWindows();
    int count = 0;
    char slash = File.separatorChar;
    // The first pass clears the bit of each drive the SecurityManager refuses to read and counts
    // the rest. Example: drives 0b1100 is C and D. If D is refused, drives becomes 0b0100 and
    // count becomes 1, so the result is just "C:\".
    for (int i = 0 ; i < 26 ; i++) {
      if (((drives >> i) & 1) != 0) {
        if (!access((char)('A' + i) + ":" + slash))
          drives &= ~(1 << i);
        else
          count++;
      }
    }
    // The array is sized from count, and the second pass walks the updated bitmap, so both passes
    // agree on which drives remain.
    File[] fs = new File[count];
    int j = 0;
    for (int i = 0 ; i < 26 ; i++) {
      if (((drives >> i) & 1) != 0)
        fs[j++] = new File((char)('A' + i) + ":" + slash);
    }
    return fs;
  }
  /**
   * Returns true when there is no SecurityManager. A read refusal becomes false instead of an
   * exception.
   */
  private static boolean access(String path) {
    try {
      SecurityManager security = System.getSecurityManager();
      if (security != null)
        security.checkRead(path);
      return true;
    } catch (SecurityException x) {
      return false;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.getTotalSpace()J", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static long getTotalSpace(Tag tag, File file) {
    if (file == null)
      throw new NullPointerException();
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // Besides read permission, the getFileSystemAttributes runtime permission is required,
      // matching the other two space hooks.
      sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
      sm.checkRead(file.getPath());
    }
    String path = getPathRefForTaint(tag);
    // Rejection and backend failure both give 0, so the caller cannot tell them from a volume of
    // size zero.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return 0l;
    try {
      return getBackend(file).getTotalSpace();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return 0;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.getFreeSpace()J", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static long getFreeSpace(Tag tag, File file) {
    if (file == null)
      throw new NullPointerException();
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // Same permission pair as getTotalSpace.
      sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
      sm.checkRead(file.getPath());
    }
    String path = getPathRefForTaint(tag);
    // Rejection and backend failure both report 0 free bytes.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return 0l;
    try {
      return getBackend(file).getFreeSpace();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return 0;
    }
  }

  @MethodHookFor(override = false, method="java/io/File.getUsableSpace()J", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static long getUsableSpace(Tag tag, File file) {
    if (file == null)
      throw new NullPointerException();
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // Same permission pair as getTotalSpace.
      sm.checkPermission(new RuntimePermission("getFileSystemAttributes"));
      sm.checkRead(file.getPath());
    }
    String path = getPathRefForTaint(tag);
    // Rejection and backend failure both report 0 usable bytes.
    if (path != null && !pathTraversalBackend.verifyAndApplyAction(path))
      return 0l;
    try {
      return getBackend(file).getUsableSpace();
    } catch (Throwable e){
      // FIXME Make sure it is ok to catch all here
      return 0;
    }
  }


  //
  // File.createTempFile
  //

  @MethodHookFor(override = false, method="java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;)Ljava/io/File;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static File createTempFile(Tag tag, Class<?> ignore, String prefix, String suffix) throws IOException {
    // A null directory makes the five-argument form fall back to the java.io.tmpdir property.
    return createTempFile(tag, ignore, prefix, suffix, null);
  }

  @MethodHookFor(override = false, method="java/io/File.createTempFile(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Ljava/io/File;", jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static File createTempFile(Tag tag, Class<?> ignore, String prefix, String suffix, File directory) throws IOException {
    // Force a prefix null check first
    if (prefix == null)
      throw new NullPointerException();
    // Prefixes shorter than three characters are rejected. For example, "ab" throws, while "abc"
    // is accepted.
    if (prefix.length() < 3)
      throw new IllegalArgumentException("Prefix string too short");
    if (suffix == null)
      suffix = ".tmp";

    // The directory comes from the property lookup with a null default. If that yields null, new
    // File(null) throws NullPointerException before the try block, so it is not rewrapped.
    File tmpdir = (directory != null) ? directory
        : new File(SystemHooks.getPropertyUnsafe("java.io.tmpdir", null));

    // Get the SecurityManager, in order to check that we will be
    // allowed to write the file in the directory
    SecurityManager sm = System.getSecurityManager();

    // Retry until a generated name can be created exclusively
    try {
      File result;
      do {
        String tempPath = null;
        // Each attempt asks the backend for a new candidate name in the directory's backend. The
        // loop repeats while exclusive creation reports false and has no attempt limit.
        tempPath = FileBackend.generateTempFile(prefix, suffix, getBackend(tmpdir));
        result =  new File(tempPath);
      } while (!checkAndCreate(result, sm));
      return result;
    } catch (SecurityException e){
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }
  }

  /**
   * Only an AccessControlException from checkWrite is replaced by a SecurityException with a fixed
   * message. Other SecurityExceptions propagate as they are.
   */
  private static final boolean checkAndCreate(File f, SecurityManager sm)
      throws IOException
  {
    String path = f.getPath();
    if (sm != null) {
      try {
        sm.checkWrite(path);
      } catch (AccessControlException e) {
        throw new SecurityException("Unable to create temporary file");
      }
    }
    // A false result means the name could not be created exclusively, which sends createTempFile
    // round its loop again.
    return FileBackend.createFileExclusively(path);
  }

}
