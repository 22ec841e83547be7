/*
 * Replaces FileHandler.isSetUID() with the answer from FileHandlerBackend, for the listed Oracle
 * JREs on Linux, Solaris and Windows; the Tag and Class arguments are not read.
 */
package valvirel.handle.util.logging;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.FileHandlerBackend;

@Inaccessible
public class FileHandlerHandle {

  @MethodHookFor(override = false,
                 method = "java/util/logging/FileHandler.isSetUID()Z",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean isSetUID(Tag tag, Class<?> ignore) {
    return FileHandlerBackend.isSetUID();
  }
}
