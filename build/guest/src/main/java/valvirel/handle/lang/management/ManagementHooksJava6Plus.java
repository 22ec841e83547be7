/*
 * Registers hooks for the four sun.management.HotSpotDiagnostic operations on the ORACLE_4 through
 * ORACLE_8 JREs on Linux, Solaris and Windows. Each hook passes the bean receiver and the call's
 * arguments to HotSpotDiagnosticMXBeanHandle. The Tag parameter is not read, and the hooks add no
 * behaviour of their own, so results and exceptions are those of the handle.
 */
package valvirel.handle.lang.management;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

@Inaccessible
public final class ManagementHooksJava6Plus
{
    /**
     * The list is raw-typed because its elements are VMOption objects built reflectively; it is
     * fixed-size, or null when the backend returns no array.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.getDiagnosticOptions()Ljava/util/List;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static List getDiagnosticOptions(Tag tag, Object/*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean) {
        return HotSpotDiagnosticMXBeanHandle.getDiagnosticOptions(hotSpotDiagnosticMXBean);
    }

    /**
     * Yields null when the backend has no option of that name.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.getVMOption(Ljava/lang/String;)Lcom/sun/management/VMOption;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Object/*com.sun.management.VMOption*/getVMOption(Tag tag, Object/*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String name) {
        return HotSpotDiagnosticMXBeanHandle.getVMOption(hotSpotDiagnosticMXBean, name);
    }

    /**
     * The name and value go straight to the backend, which decides whether the option may be
     * changed.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.setVMOption(Ljava/lang/String;Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void setVMOption(Tag tag, Object/*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String name, String value) {
        HotSpotDiagnosticMXBeanHandle.setVMOption(hotSpotDiagnosticMXBean, name, value);
    }

    /**
     * The IOException the handle raises when the file already exists or cannot be created reaches
     * the caller of HotSpotDiagnostic.dumpHeap.
     */
    @MethodHookFor(
            override = false,
            method = "sun/management/HotSpotDiagnostic.dumpHeap(Ljava/lang/String;Z)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void dumpHeap(Tag tag, Object/*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String outputFile, boolean live) throws IOException {
        HotSpotDiagnosticMXBeanHandle.dumpHeap(hotSpotDiagnosticMXBean, outputFile, live);
    }
}
