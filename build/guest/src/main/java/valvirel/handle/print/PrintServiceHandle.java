/*
 * Forwards the printer queries that `sun.print.Win32PrintService` declares to a
 * `PrintServiceBackend`. The backend is tied to one print service through its `Tag`. Each public
 * method is bound by its annotation to one target method, given by internal class name and JVM
 * descriptor, and limited to the listed JRE constants and the Windows OS constant. Each one gets
 * the backend lazily through `getBackend`, then passes its remaining arguments to the backend
 * method of the same name and returns that result unchanged. The `Tag` is the only state shared
 * between calls.
 */
package valvirel.handle.print;

import sylara.unsafe.Inaccessible;

import javax.print.PrintService;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.print.PrintServiceBackend;

@Inaccessible
public final class PrintServiceHandle
{
    /**
     * Returns the backend stored in `tag.reference`, creating it on the first call for that tag,
     * so every hook called with the same tag shares one backend. Creation happens once per tag,
     * under the tag's monitor. Later calls return the stored object whatever `impl` they pass. A
     * non-null reference that is not a `PrintServiceBackend` fails here with a
     * `ClassCastException`.
     */
    private static PrintServiceBackend getBackend(Tag tag, PrintService impl)
    {
        // The field is read once into a local, so the null check and the cast below use the same
        // value on the fast path that skips locking.
        Object instance = tag.reference;
        if (instance != null)
        {
            return (PrintServiceBackend) instance;
        }
        // Two threads can both see null above; checking again inside the lock lets only the first
        // of them create a backend, and the second then reads that one.
        synchronized (tag)
        {
            if (tag.reference == null)
            {
                // The backend is keyed by the service name from the first `impl` seen for this
                // tag. The hooks still pass `printerName` explicitly on each call.
                tag.reference = PrintServiceBackend.newBackend(impl.getName());
            }
        }
        return (PrintServiceBackend) tag.reference;
    }

    /**
     * `override = false` and the descriptor string come straight from the annotation. The `Tag`
     * and `impl` parameters come before the target method's own parameters, which follow in
     * descriptor order: here two `String`s returning `int[]`.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllMediaIDs(Ljava/lang/String;Ljava/lang/String;)[I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int[] Win32PrintService_getAllMediaIDs(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllMediaIDs(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllMediaSizes(Ljava/lang/String;Ljava/lang/String;)[I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int[] Win32PrintService_getAllMediaSizes(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllMediaSizes(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllMediaTrays(Ljava/lang/String;Ljava/lang/String;)[I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int[] Win32PrintService_getAllMediaTrays(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllMediaTrays(printerName, port);
    }

    /**
     * This target takes an `int` paper size in place of the port string and returns `float[]`, as
     * its descriptor `(Ljava/lang/String;I)[F` shows; both values go to the backend as given.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getMediaPrintableArea(Ljava/lang/String;I)[F",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static float[] Win32PrintService_getMediaPrintableArea(Tag tag, PrintService impl, String printerName, int paperSize)
    {
        return getBackend(tag, impl).getMediaPrintableArea(printerName, paperSize);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllMediaNames(Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String[] Win32PrintService_getAllMediaNames(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllMediaNames(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllMediaTrayNames(Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String[] Win32PrintService_getAllMediaTrayNames(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllMediaTrayNames(printerName, port);
    }

    /**
     * The target returns a plain `int` (descriptor ending in `)I`), so the backend result is
     * returned with no array wrapping.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getCopiesSupported(Ljava/lang/String;Ljava/lang/String;)I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int Win32PrintService_getCopiesSupported(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getCopiesSupported(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getAllResolutions(Ljava/lang/String;Ljava/lang/String;)[I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int[] Win32PrintService_getAllResolutions(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getAllResolutions(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getCapabilities(Ljava/lang/String;Ljava/lang/String;)I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int Win32PrintService_getCapabilities(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getCapabilities(printerName, port);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getDefaultSettings(Ljava/lang/String;Ljava/lang/String;)[I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int[] Win32PrintService_getDefaultSettings(Tag tag, PrintService impl, String printerName, String port)
    {
        return getBackend(tag, impl).getDefaultSettings(printerName, port);
    }

    /**
     * The `type` argument is passed through unchanged; what each value selects is up to the
     * backend.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getJobStatus(Ljava/lang/String;I)I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int getJobStatus(Tag tag, PrintService impl, String printerName, int type)
    {
        return getBackend(tag, impl).getJobStatus(printerName, type);
    }

    private native String getPrinterPort(String printerName);

    /**
     * Same delegation pattern as the other hooks, taking only the printer name, as the descriptor
     * `(Ljava/lang/String;)Ljava/lang/String;` shows.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintService.getPrinterPort(Ljava/lang/String;)Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String getPrinterPort(Tag tag, PrintService impl, String printerName)
    {
        return getBackend(tag, impl).getPrinterPort(printerName);
    }
}
