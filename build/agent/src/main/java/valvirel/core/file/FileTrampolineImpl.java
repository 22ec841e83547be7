/*
 * Implements the FileTrampoline checks for file reads and writes, path traversal, native library
 * loads, class loader resource lookups and process execution. Reads and writes are checked against
 * the FILESYSTEM rule storage by absolute path. Traversal is checked through a shared
 * PathTraversalBackend. Exec requests pass a deserialization access check and then the
 * FileRuleExecUtils rules. Until the environment reports it is booted, File traversal, read and
 * write checks allow everything. The File permission and disk space overrides call the real
 * java.io.File method through MethodAccess only after their checks pass, and otherwise return
 * false or 0.
 */
package valvirel.core.file;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.deserial.DeserialHandle;
import valvirel.core.env.Environment;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class FileTrampolineImpl extends FileTrampoline
{
  private final static boolean ALLOWED = true;
  private final static boolean DENIED = false;
  private final static boolean IS_JAVA7_PLUS = JREInfo.getHostInfo().isJava7Plus();
  private final static PathTraversalBackend PATH_TRAVERSAL_BACKEND = new PathTraversalBackend();
  /**
   * Created on the first denied findResources call and then shared by every later denial.
   */
  private static Enumeration EMPTY_ENUMERATION;
  /**
   * These ProcessBuilder redirect accessors are used only when IS_JAVA7_PLUS holds.
   */
  private final static MethodAccess redirectInput = new MethodAccess("java/lang/ProcessBuilder.redirectInput()Ljava/lang/ProcessBuilder$Redirect;");
  private final static MethodAccess redirectOutput = new MethodAccess("java/lang/ProcessBuilder.redirectOutput()Ljava/lang/ProcessBuilder$Redirect;");
  private final static MethodAccess redirectError = new MethodAccess("java/lang/ProcessBuilder.redirectError()Ljava/lang/ProcessBuilder$Redirect;");
  private final static MethodAccess redirectFile = new MethodAccess("java/lang/ProcessBuilder$Redirect.file()Ljava/io/File;");
  private final static MethodAccess redirectType = new MethodAccess("java/lang/ProcessBuilder$Redirect.type()Ljava/lang/ProcessBuilder$Redirect$Type;");

  /*
   * isBooted cache
   */
  private static boolean booted = false;

  private static boolean refreshIsBooted() {
    if (Environment.getEnvironment().isBooted()) {
      booted = true;
    }
    return booted;
  }
  
  private static String getAbsolutePath(File file) {
    return file.getAbsolutePath();
  }
  
  @Override
  protected String[] toCommandArray(String command) {
    // Splitting on whitespace matches how Runtime.exec(String) tokenizes. For example, "ls -l
    // /tmp" becomes {"ls", "-l", "/tmp"} before the Windows space-in-folder adjustment.
    StringTokenizer st = new StringTokenizer(command);
    String[] cmdarray = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); i++) 
      cmdarray[i] = st.nextToken();
    return FileRuleExecUtils.workaroundForSpaceInWindowsFolderName(cmdarray);
  }

  @Override
  protected final boolean pathTraversalEvent(File file) {
    // Before boot, the traversal check allows every path. After boot, the path is checked as given
    // by getPath, not made absolute.
    if (!booted) {
      if (!refreshIsBooted())
        return ALLOWED;
    }
    return PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(file.getPath());
  }

  @Override
  protected final boolean loadLibraryEvent(String filename) {
    // Library rules name the canonical path, as the container's loader checks it.
    try {
      return UncachedNativeSecurityInterceptor.isAllowed(new File(filename).getCanonicalPath());
    }
    catch (IOException unresolved) {
      return ALLOWED;
    }
  }

  @Override
  protected final Object findResourceImpl(ClassLoader loader, String path) {
    if (!PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(path, "/")) {
      return ReturnAction.RETURN_NULL;
    }
    return Action.NOP;
  }

  @Override
  protected final Object findResourcesImpl(ClassLoader loader, String path) {
    // A denial yields an empty enumeration instead of null, so callers can still iterate the
    // result.
    if (!PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(path, "/")) {
      if (EMPTY_ENUMERATION == null) {
        EMPTY_ENUMERATION = new Vector().elements();
      }
      return new ReturnAction(EMPTY_ENUMERATION);
    }
    return Action.NOP;
  }
  
  @Override
  protected final boolean readEvent(File file) {
    // A read is checked only once booted and only when FILESYSTEM rules exist; otherwise it is
    // allowed.
    if (booted || refreshIsBooted()) {
      FileSystemRuleStorage ruleStorage = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
      if (ruleStorage != null) {
        return ruleStorage.canReadFrom(getAbsolutePath(file));
      }
    }
    return ALLOWED;
  }

  @Override
  protected final boolean writeEvent(File file) {
    // Same gating as readEvent, but it asks the rule storage about writing.
    if (booted || refreshIsBooted()) {
      FileSystemRuleStorage ruleStorage = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
      if (ruleStorage != null) {
        return ruleStorage.canWriteTo(getAbsolutePath(file));
      }
    }
    return ALLOWED;
  }
  
  @Override
  protected final boolean execEvent(String[] cmd, String[] env, File dir) {
    // An IOException thrown by any of these checks means denial.
    try {
      DeserialHandle.checkAccess("java.lang.Runtime.exec()");
      final EnvironmentPropertiesContainer epc;
      // A null env means the child process inherits the system environment, so the system
      // environment is what gets checked.
      if (env == null) {
        epc = EnvironmentPropertiesContainer.system();
      }
      else {
        epc = EnvironmentPropertiesContainer.from(env);
      }
      FileRuleExecUtils.checkExecRule(cmd, epc, dir);
    }
    catch (IOException denied) {
      return false;
    }
    return ALLOWED;
  }

  @Override
  protected final boolean execEvent(File file) {
    return FileRuleExecUtils.checkCanExecRule(file);
  }

  @Override
  protected final boolean execEvent(ProcessBuilder builder) {
    try {
      // The command, environment and working directory are checked first. On Java 7 and later, the
      // redirect targets are then checked as read or write paths.
      DeserialHandle.checkAccess("java.lang.ProcessBuilder.start()");
      File dir = builder.directory();
      FileRuleExecUtils.checkExecRule(builder.command(), EnvironmentPropertiesContainer.from(builder.environment()), dir);
      if (IS_JAVA7_PLUS) {
        ArrayList<String> readPaths = new ArrayList<>(3);
        ArrayList<String> writePaths = new ArrayList<>(3);
        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectInput.invoke(builder));
        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectOutput.invoke(builder));
        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectError.invoke(builder));
        FileRuleExecUtils.checkFileReadAndWriteRule(readPaths, writePaths);
      }
    }
    catch (IOException denied) {
      return false;
    }
    return ALLOWED;
  }

  /**
   * The checks short-circuit, so a traversal denial skips the read and write checks.
   */
  private final boolean isPathTraversalReadWriteAllowed(File file) {
    return pathTraversalEvent(file) && readEvent(file) && writeEvent(file);
  }

  private static void addRedirectFilePathToReadOrWritePaths(
      ArrayList<String> readPaths,
      ArrayList<String> writePaths,
      Object /*ProcessBuilder.Redirect*/ redirect) {
    // Redirects such as PIPE or INHERIT have no file and add nothing.
    File file = (File)redirectFile.invoke(redirect);
    if (file == null) {
      return;
    }
    Object type = redirectType.invoke(redirect);
    if (type != null) {
      String typeName = type.toString();
      // An input redirect reads its file. WRITE and APPEND redirects write to it, so the file goes
      // to the write list.
      if (typeName.equals("READ")) {
        readPaths.add(getAbsolutePath(file));
      }
      else if (typeName.equals("WRITE") || typeName.equals("APPEND")) {
        writePaths.add(getAbsolutePath(file));
      }
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_WRITEABLE_ZZ_Z = new MethodAccess("java/io/File.setWritable(ZZ)Z");

  @Override
  protected boolean setWritableImpl(File file, boolean writable, boolean ownerOnly) {
    // Changing a permission needs traversal, read and write all allowed, whichever flag value is
    // requested. A denial returns false, the same value File gives for a failed change.
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_WRITEABLE_ZZ_Z.invoke(file, writable, ownerOnly);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_WRITEABLE_Z_Z = new MethodAccess("java/io/File.setWritable(Z)Z");

  @Override
  protected boolean setWritableImpl(File file, boolean writable) {
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_WRITEABLE_Z_Z.invoke(file, writable);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_READABLE_ZZ_Z = new MethodAccess("java/io/File.setReadable(ZZ)Z");

  @Override
  protected boolean setReadableImpl(File file, boolean readable, boolean ownerOnly) {
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_READABLE_ZZ_Z.invoke(file, readable, ownerOnly);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_READABLE_Z_Z = new MethodAccess("java/io/File.setReadable(Z)Z");

  @Override
  protected boolean setReadableImpl(File file, boolean readable) {
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_READABLE_Z_Z.invoke(file, readable);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_EXECUTABLE_ZZ_Z = new MethodAccess("java/io/File.setExecutable(ZZ)Z");

  @Override
  protected boolean setExecutableImpl(File file, boolean executable, boolean ownerOnly) {
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_EXECUTABLE_ZZ_Z.invoke(file, executable, ownerOnly);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_SET_EXECUTABLE_Z_Z = new MethodAccess("java/io/File.setExecutable(Z)Z");

  @Override
  protected boolean setExecutableImpl(File file, boolean executable) {
    if (isPathTraversalReadWriteAllowed(file)) {
      return FILE_SET_EXECUTABLE_Z_Z.invoke(file, executable);
    }
    else {
      return DENIED;
    }
  }

  private final static MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess("java/io/File.canExecute()Z");

  @Override
  protected boolean canExecuteImpl(File file) {
    // Every file needs traversal and read access. A file that is not a directory must also pass
    // the exec rule.
    if (!pathTraversalEvent(file) || !readEvent(file)) {
      return DENIED;
    }
    if (!file.isDirectory() && !execEvent(file)) {
      return DENIED;
    }
    return FILE_CAN_EXECUTE.invoke(file);
  }

  private final static MethodAccess<Long> FILE_GET_TOTAL_SPACE = new MethodAccess("java/io/File.getTotalSpace()J");

  @Override
  protected long getTotalSpaceImpl(File file) {
    // A denial returns 0L, which callers cannot tell apart from a partition that reports no space.
    if (pathTraversalEvent(file) && readEvent(file)) {
      return FILE_GET_TOTAL_SPACE.invoke(file);
    }
    else {
      return 0L;
    }
  }

  private final static MethodAccess<Long> FILE_GET_FREE_SPACE = new MethodAccess("java/io/File.getFreeSpace()J");

  @Override
  protected long getFreeSpaceImpl(File file) {
    // Same checks and 0L result as getTotalSpaceImpl.
    if (pathTraversalEvent(file) && readEvent(file)) {
      return FILE_GET_FREE_SPACE.invoke(file);
    }
    else {
      return 0L;
    }
  }

  private final static MethodAccess<Long> FILE_GET_USABLE_SPACE = new MethodAccess("java/io/File.getUsableSpace()J");

  @Override
  protected long getUsableSpaceImpl(File file) {
    // Same checks and 0L result as getTotalSpaceImpl.
    if (pathTraversalEvent(file) && readEvent(file)) {
      return FILE_GET_USABLE_SPACE.invoke(file);
    }
    else {
      return 0L;
    }
  }
}
