/*
 * Supplies replacement bodies for the no-argument VMSupportsCS8 query of two AtomicLong classes,
 * each named in its MethodHookFor annotation by internal class name and descriptor. The
 * java.util.concurrent version takes its answer from AtomicLongBackend. Neither method reads its
 * Tag or Class argument.
 */
package valvirel.handle.util.concurrent.atomic;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.AtomicLongBackend;

@Inaccessible
public final class AtomicLongHandle {

  @MethodHookFor(override = false,
                 method = "java/util/concurrent/atomic/AtomicLong.VMSupportsCS8()Z",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean VMSupportsCS8(Tag tag, Class<?> ignore) {
    return AtomicLongBackend.VMSupportsCS8();
  }

  @MethodHookFor(override = false,
                 method = "sun/misc/AtomicLong.VMSupportsCS8()Z",
                 jre = JREInfo.ORACLE_4,
                 os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
  public static boolean sun_misc_AtomicLong_VMSupportsCS8(Tag tag, Class<?> ignore) {
    // Returns a constant false without consulting AtomicLongBackend; this hook is listed only for
    // ORACLE_4.
    return false;
  }
}
