/*
 * Wraps the JDK's Windows print service lookup so the host can list printers, read the default one
 * and use the lookup's printer change notification calls, all through reflection on non-public
 * methods. The class and five method handles are resolved once in a static initializer and shared
 * by all instances. newBackend creates the lookup object, and each public method invokes one
 * handle on it. Non-Windows hosts skip resolution and fall back to null or -1 after
 * VMLog.__assert.
 */
package valvirel.host.print;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.print.PrintServiceLookup;

import valvirel.core.config.VMLog;
import valvirel.host.io.FileBackend;

@Inaccessible
public class PrintServiceLookupBackend
{
    /**
     * Package-private receiver for all reflective calls; null when created on a non-Windows host.
     */
    PrintServiceLookup printServiceLookup;

    private static Class<?> windowsPrintServiceLookupClass;
    private static Method methodGetDefaultPrinterName;
    private static Method methodGetAllPrinterNames;
    private static Method methodNotifyFirstPrinterChange;
    private static Method methodNotifyClosePrinterChange;
    private static Method methodNotifyPrinterChange;

    /**
     * Same platform test as PrintServiceBackend, evaluated independently during this class's
     * initialization.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    /**
     * Errors become ExceptionInInitializerError, so on Windows the class either has every handle
     * or fails to load.
     */
    static
    {
        if (isWindows) {
            try {
                windowsPrintServiceLookupClass = Class.forName("sun.print.Win32PrintServiceLookup");
            }
            catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }

            try {
                // The two name queries take no parameters, so invoke later passes only the
                // receiver.
                methodGetDefaultPrinterName = windowsPrintServiceLookupClass.getDeclaredMethod("getDefaultPrinterName");
                methodGetDefaultPrinterName.setAccessible(true);
                methodGetAllPrinterNames = windowsPrintServiceLookupClass.getDeclaredMethod("getAllPrinterNames");
                methodGetAllPrinterNames.setAccessible(true);
                methodNotifyFirstPrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyFirstPrinterChange", String.class);
                methodNotifyFirstPrinterChange.setAccessible(true);
                // Both close and change calls take the long value returned by
                // notifyFirstPrinterChange.
                methodNotifyClosePrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyClosePrinterChange", long.class);
                methodNotifyClosePrinterChange.setAccessible(true);
                methodNotifyPrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyPrinterChange", long.class);
                methodNotifyPrinterChange.setAccessible(true);
            }
            catch (NoSuchMethodException | SecurityException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private PrintServiceLookupBackend(PrintServiceLookup printServiceLookup)
    {
        this.printServiceLookup = printServiceLookup;
    }

    /**
     * Builds the lookup through its no-argument constructor; on other hosts it returns a wrapper
     * whose methods all exit early.
     */
    public static PrintServiceLookupBackend newBackend()
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return new PrintServiceLookupBackend(null);
        }

        PrintServiceLookup printServiceLookup = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; the two checked
            // failures it declares are wrapped in RuntimeException.
            printServiceLookup = (PrintServiceLookup)windowsPrintServiceLookupClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return new PrintServiceLookupBackend(printServiceLookup);
    }

    public String getDefaultPrinterName()
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (String)methodGetDefaultPrinterName.invoke(printServiceLookup);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getAllPrinterNames()
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (String[])methodGetAllPrinterNames.invoke(printServiceLookup);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the long value to pass to notifyPrinterChange and notifyClosePrinterChange, or -1 on
     * non-Windows hosts.
     */
    public long notifyFirstPrinterChange(String printer)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        try {
            return (long)methodNotifyFirstPrinterChange.invoke(printServiceLookup, printer);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a value from notifyFirstPrinterChange and returns nothing; on non-Windows hosts it
     * does nothing after the assertion.
     */
    public void notifyClosePrinterChange(long chgObj)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return;
        }
        try {
            methodNotifyClosePrinterChange.invoke(printServiceLookup, chgObj);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The int result is unboxed from the reflective call. On non-Windows hosts -1 is returned
     * after the assertion.
     */
    public int notifyPrinterChange(long chgObj)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        try {
            return (int)methodNotifyPrinterChange.invoke(printServiceLookup, chgObj);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
