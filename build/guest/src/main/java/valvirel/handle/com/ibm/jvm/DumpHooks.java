/*
 * Forwards calls made to the JRE's com/ibm/jvm Log and Dump methods to DumpBackend, with one
 * static hook per method. Each hook is annotated with the JRE method it stands in for and the JRE
 * lines it covers. Every hook receives a Tag and an ignored Class argument ahead of the original
 * parameters, and returns the backend's result unchanged. Hooks whose backend call can fail
 * translate the exception: a class that KernelClassVerifier reports as non-kernel is replaced by
 * InvalidDumpOptionException or DumpConfigurationUnavailableException carrying the same message,
 * and a kernel-class exception is rethrown as it is.
 */
package valvirel.handle.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.com.ibm.jvm.DumpBackend;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Holds only static hooks and two constructor handles that the static initializer sets once, so no
 * per-instance state exists.
 */
public class DumpHooks {

  // exception constructors used to rethrow backend failures as the JRE's own types:
  private static final ConstructorAccess INVALID_DUMP_OPTION_EXCEPTION;
  /**
   * Used by setDumpOptions only for failures that are not named InvalidDumpOptionException, and by
   * resetDumpOptions for every non-kernel failure.
   */
  private static final ConstructorAccess DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION;

  static {
    String _exClass;
    _exClass = "com/ibm/jvm/InvalidDumpOptionException";
    // Each handle names a constructor by class and JVM descriptor, where (Ljava/lang/String;)V
    // means a single String argument; that argument receives the caught exception's message.
    INVALID_DUMP_OPTION_EXCEPTION = new ConstructorAccess(BuiltInSelfTest.IO, _exClass + ".<init>(Ljava/lang/String;)V");
    _exClass = "com/ibm/jvm/DumpConfigurationUnavailableException";
    DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION = new ConstructorAccess(BuiltInSelfTest.IO, _exClass + ".<init>(Ljava/lang/String;)V");
  }

  @MethodHookFor(method = "com/ibm/jvm/Log.QueryOptions()Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String QueryOptions(Tag tag, Class<?> ignore) {
    // QueryOptions and SetOptions have no try block, so any backend exception reaches the caller
    // untranslated.
    return DumpBackend.queryOptions();
  }

  @MethodHookFor(method = "com/ibm/jvm/Log.SetOptions(Ljava/lang/String;)I", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static int SetOptions(Tag tag, Class<?> ignore, String options) {
    return DumpBackend.setOptions(options);
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.JavaDump()V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void JavaDump(Tag tag, Class<?> ignore) {
    DumpBackend.JavaDump();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.HeapDump()V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void HeapDump(Tag tag, Class<?> ignore) {
    DumpBackend.HeapDump();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.SystemDump()V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void SystemDump(Tag tag, Class<?> ignore) {
    DumpBackend.SystemDump();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.SnapDump()V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void SnapDump(Tag tag, Class<?> ignore) {
    DumpBackend.SnapDump();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.javaDumpToFile(Ljava/lang/String;)Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String javaDumpToFile(Tag tag, Class<?> ignore, String fileNamePattern) throws Exception {
    try {
      return DumpBackend.javaDumpToFile(fileNamePattern);
    }
    catch (Exception e) {
      // Only the message is handed on, not the exception object, so the original stack and cause
      // are not passed to the new exception; kernel-class exceptions skip this branch and reach
      // the rethrow below.
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        // A null message from getMessage is passed through as the constructor's String argument.
        throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.javaDumpToFile()Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String javaDumpToFile(Tag tag, Class<?> ignore) {
    // The no-argument variant has no translation step, unlike the pattern overload above it.
    return DumpBackend.javaDumpToFile();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.heapDumpToFile(Ljava/lang/String;)Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String heapDumpToFile(Tag tag, Class<?> ignore, String fileNamePattern) throws Exception {
    try {
      return DumpBackend.heapDumpToFile(fileNamePattern);
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.heapDumpToFile()Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String heapDumpToFile(Tag tag, Class<?> ignore) {
    return DumpBackend.heapDumpToFile();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.systemDumpToFile(Ljava/lang/String;)Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String systemDumpToFile(Tag tag, Class<?> ignore, String fileNamePattern) throws Exception {
    try {
      return DumpBackend.systemDumpToFile(fileNamePattern);
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.systemDumpToFile()Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String systemDumpToFile(Tag tag, Class<?> ignore) {
    return DumpBackend.systemDumpToFile();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.snapDumpToFile(Ljava/lang/String;)Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String snapDumpToFile(Tag tag, Class<?> ignore, String fileNamePattern) throws Exception {
    try {
      return DumpBackend.snapDumpToFile(fileNamePattern);
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.snapDumpToFile()Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String snapDumpToFile(Tag tag, Class<?> ignore) {
    return DumpBackend.snapDumpToFile();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.triggerDump(Ljava/lang/String;)Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String triggerDump(Tag tag, Class<?> ignore, String dumpOptions) throws Exception {
    try {
      // Uses the same translation as the file-pattern hooks, so a non-kernel failure caused by a
      // bad option string also surfaces as InvalidDumpOptionException.
      return DumpBackend.triggerDump(dumpOptions);
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.setDumpOptions(Ljava/lang/String;)V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void setDumpOptions(Tag tag, Class<?> ignore, String dumpOptions) throws Exception {
    try {
      DumpBackend.setDumpOptions(dumpOptions);
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        // The match is by exact class name. For example, a subclass with a different name fails
        // this test and becomes DumpConfigurationUnavailableException instead.
        if(e.getClass().getName().equals("com.ibm.jvm.InvalidDumpOptionException")){
          throw (Exception) INVALID_DUMP_OPTION_EXCEPTION.newInstance(e.getMessage());
        } else {
          // Any other non-kernel failure class lands here.
          throw (Exception) DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION.newInstance(e.getMessage());
        }
      }
      throw e;
    }
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.queryDumpOptions()[Ljava/lang/String;", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static String[] queryDumpOptions(Tag tag, Class<?> ignore) {
    // Returns the backend's array as it is; this method makes no copy.
    return DumpBackend.queryDumpOptions();
  }

  @MethodHookFor(method = "com/ibm/jvm/Dump.resetDumpOptions()V", jre = { JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
  public static void resetDumpOptions(Tag tag, Class<?> ignore) throws Exception {
    try {
      DumpBackend.resetDumpOptions();
    }
    catch (Exception e) {
      if (!KernelClassVerifier.isKernelClass(e.getClass())) {
        // Unlike the other translating hooks, a reset failure maps to
        // DumpConfigurationUnavailableException rather than InvalidDumpOptionException; reset
        // takes no option string.
        throw (Exception) DUMP_CONFIGURATION_UNAVAILABLE_EXCEPTION.newInstance(e.getMessage());
      }
      throw e;
    }
  }

}
