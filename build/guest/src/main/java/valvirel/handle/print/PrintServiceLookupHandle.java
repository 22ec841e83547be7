/*
 * Forwards the printer lookup and change-notification calls that
 * `sun.print.Win32PrintServiceLookup` declares to a `PrintServiceLookupBackend` stored in the
 * lookup's `Tag`. The backend is created lazily on first use with no arguments. Every hook,
 * limited to the listed JRE constants and Windows, ignores its `impl` argument and returns the
 * backend's result unchanged.
 */
package valvirel.handle.print;

import sylara.unsafe.Inaccessible;

import javax.print.PrintServiceLookup;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.print.PrintServiceLookupBackend;

@Inaccessible
public final class PrintServiceLookupHandle
{
    /**
     * Same double-checked creation as the print service handle, locking on the tag. Unlike that
     * one it needs no `impl`, because `newBackend()` takes no arguments.
     */
    private static PrintServiceLookupBackend getBackend(Tag tag)
    {
        Object instance = tag.reference;
        if (instance != null)
        {
            return (PrintServiceLookupBackend) instance;
        }
        synchronized (tag)
        {
            if (tag.reference == null)
            {
                tag.reference = PrintServiceLookupBackend.newBackend();
            }
        }
        return (PrintServiceLookupBackend) tag.reference;
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintServiceLookup.getDefaultPrinterName()Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String Win32PrintServiceLookup_getDefaultPrinterName(Tag tag, PrintServiceLookup impl)
    {
        return getBackend(tag).getDefaultPrinterName();
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintServiceLookup.getAllPrinterNames()[Ljava/lang/String;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static String[] Win32PrintServiceLookup_getAllPrinterNames(Tag tag, PrintServiceLookup impl)
    {
        return getBackend(tag).getAllPrinterNames();
    }

    /**
     * The `long` returned here comes from the backend unchanged and is opaque to this class. The
     * two notify hooks below take a `long chgObj` that they likewise hand to the backend without
     * looking at it.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintServiceLookup.notifyFirstPrinterChange(Ljava/lang/String;)J",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static long Win32PrintServiceLookup_notifyFirstPrinterChange(Tag tag, PrintServiceLookup impl, String printer)
    {
        return getBackend(tag).notifyFirstPrinterChange(printer);
    }

    @MethodHookFor(override = false, method = "sun/print/Win32PrintServiceLookup.notifyClosePrinterChange(J)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static void Win32PrintServiceLookup_notifyClosePrinterChange(Tag tag, PrintServiceLookup impl, long chgObj)
    {
         // The target's descriptor ends in `V`, so the backend call's result, if any, is
         // discarded.
         getBackend(tag).notifyClosePrinterChange(chgObj);
    }

    /**
     * Returns the backend's `int` for the given change object as is; this class gives the value no
     * meaning.
     */
    @MethodHookFor(override = false, method = "sun/print/Win32PrintServiceLookup.notifyPrinterChange(J)I",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, os = OSInfo.WINDOWS)
    public static int Win32PrintServiceLookup_notifyPrinterChange(Tag tag, PrintServiceLookup impl, long chgObj)
    {
        return getBackend(tag).notifyPrinterChange(chgObj);
    }
}
