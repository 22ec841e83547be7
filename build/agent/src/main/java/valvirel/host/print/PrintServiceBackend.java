/*
 * Gives the host side direct access to the non-public printer queries of the JDK's Windows print
 * service, which it reaches through reflection. A static initializer resolves the class, its
 * String constructor and twelve declared methods once, and makes each accessible. newBackend
 * builds one service instance per printer name, and every query method then invokes the matching
 * handle on that instance. On non-Windows hosts nothing is resolved, and each method reports
 * through VMLog.__assert. If that call returns, the method returns null or -1. Reflection failures
 * at call time are rethrown wrapped in RuntimeException.
 */
package valvirel.host.print;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.print.PrintService;

import valvirel.core.config.VMLog;
import valvirel.host.io.FileBackend;

// Reaches the non-public members of sun.print.Win32PrintService through reflection.
@Inaccessible
public class PrintServiceBackend
{
    /**
     * Service instance created by newBackend and used as the receiver for every reflective call;
     * it is null on non-Windows hosts.
     */
    private PrintService printService;

    /**
     * The handles below are shared by all instances and filled in only when isWindows is true;
     * otherwise they stay null.
     */
    private static Class<?> windowsPrintServiceClass;
    private static Constructor windowsPrintServiceConstructor;
    private static Method methodGetAllMediaIDs;
    private static Method methodGetAllMediaSizes;
    private static Method methodGetAllMediaTrays;
    private static Method methodGetMediaPrintableArea;
    private static Method methodGetAllMediaNames;
    private static Method methodGetAllMediaTrayNames;
    private static Method methodGetCopiesSupported;
    private static Method methodGetAllResolutions;
    private static Method methodGetCapabilities;
    private static Method methodGetDefaultSettings;
    private static Method methodGetJobStatus;
    private static Method methodGetPrinterPort;

    /**
     * Computed once during class initialization from the host file system type, so the platform
     * decision cannot change while the class is loaded.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    /**
     * Any failure here surfaces as ExceptionInInitializerError, so the class fails to initialize
     * rather than leaving a handle null on Windows.
     */
    static
    {
        // On other hosts no lookup happens at all, which is why every public method checks
        // isWindows before touching a handle.
        if (isWindows) {
            try {
                windowsPrintServiceClass = Class.forName("sun.print.Win32PrintService");
            }
            catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
            try {
                // The constructor taking a single String is the one newBackend later calls with
                // the printer name.
                windowsPrintServiceConstructor = windowsPrintServiceClass.getDeclaredConstructor(String.class);
                windowsPrintServiceConstructor.setAccessible(true);
                methodGetAllMediaIDs = windowsPrintServiceClass.getDeclaredMethod("getAllMediaIDs", String.class, String.class);
                methodGetAllMediaIDs.setAccessible(true);
                methodGetAllMediaSizes = windowsPrintServiceClass.getDeclaredMethod("getAllMediaSizes", String.class, String.class);
                methodGetAllMediaSizes.setAccessible(true);
                methodGetAllMediaTrays = windowsPrintServiceClass.getDeclaredMethod("getAllMediaTrays", String.class, String.class);
                methodGetAllMediaTrays.setAccessible(true);
                // Unlike most handles, this one and getJobStatus take an int as the second
                // parameter, so callers pass a numeric code instead of a port string.
                methodGetMediaPrintableArea = windowsPrintServiceClass.getDeclaredMethod("getMediaPrintableArea", String.class, int.class);
                methodGetMediaPrintableArea.setAccessible(true);
                methodGetAllMediaNames = windowsPrintServiceClass.getDeclaredMethod("getAllMediaNames", String.class, String.class);
                methodGetAllMediaNames.setAccessible(true);
                methodGetAllMediaTrayNames = windowsPrintServiceClass.getDeclaredMethod("getAllMediaTrayNames", String.class, String.class);
                methodGetAllMediaTrayNames.setAccessible(true);

                methodGetCopiesSupported = windowsPrintServiceClass.getDeclaredMethod("getCopiesSupported", String.class, String.class);
                methodGetCopiesSupported.setAccessible(true);

                methodGetAllResolutions = windowsPrintServiceClass.getDeclaredMethod("getAllResolutions", String.class, String.class);
                methodGetAllResolutions.setAccessible(true);
                methodGetCapabilities = windowsPrintServiceClass.getDeclaredMethod("getCapabilities", String.class, String.class);
                methodGetCapabilities.setAccessible(true);
                methodGetDefaultSettings = windowsPrintServiceClass.getDeclaredMethod("getDefaultSettings", String.class, String.class);
                methodGetDefaultSettings.setAccessible(true);
                methodGetJobStatus = windowsPrintServiceClass.getDeclaredMethod("getJobStatus", String.class, int.class);
                methodGetJobStatus.setAccessible(true);
                // getPrinterPort is the only handle that takes just the printer name.
                methodGetPrinterPort = windowsPrintServiceClass.getDeclaredMethod("getPrinterPort", String.class);
                methodGetPrinterPort.setAccessible(true);
            }
            catch (NoSuchMethodException | SecurityException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * Private so that instances come only from newBackend, after the static handles are known to
     * be resolved.
     */
    private PrintServiceBackend(PrintService printServiceLookup)
    {
        printService = printServiceLookup;
    }
    /**
     * Creates the underlying service for the given printer name through the reflected constructor,
     * then wraps it.
     */
    public static PrintServiceBackend newBackend(String name)
    {
        // No Windows service class exists here, so a wrapper around null is returned; its methods
        // all take the same early exit.
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return new PrintServiceBackend(null);
        }

        PrintService printServiceLookup = null;
        try {
            printServiceLookup = (PrintService)windowsPrintServiceConstructor.newInstance(name);
        }
        catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | SecurityException e) {
            // InvocationTargetException carries any exception thrown by the service constructor
            // itself; all causes are wrapped without distinction.
            throw new RuntimeException(e);
        }
        return new PrintServiceBackend(printServiceLookup);
    }

    /**
     * Pattern shared by the query methods: platform check, reflective invoke on printService with
     * the caller's arguments, then a cast of the returned Object to the expected array or boxed
     * type.
     */
    public int[] getAllMediaIDs(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (int[])methodGetAllMediaIDs.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int[] getAllMediaSizes(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (int[])methodGetAllMediaSizes.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int[] getAllMediaTrays(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (int[])methodGetAllMediaTrays.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * paperSize is passed as an int, and the reflective call boxes it to Integer.
     */
    public float[] getMediaPrintableArea(String printerName, int paperSize)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (float[])methodGetMediaPrintableArea.invoke(printService, printerName, paperSize);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getAllMediaNames(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (String[])methodGetAllMediaNames.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getAllMediaTrayNames(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (String[])methodGetAllMediaTrayNames.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int getCopiesSupported(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        try {
            // invoke returns a boxed Integer, and the (int) cast unboxes it; a null result would
            // raise NullPointerException here.
            return (int)methodGetCopiesSupported.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int[] getAllResolutions(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (int[])methodGetAllResolutions.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int getCapabilities(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        try {
            return (int)methodGetCapabilities.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public int[] getDefaultSettings(String printerName, String port)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            return (int[])methodGetDefaultSettings.invoke(printService, printerName, port);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns -1 on non-Windows hosts. Callers cannot tell that value apart from a real -1
     * returned by the service.
     */
    public int getJobStatus(String printerName, int type)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        try {
            return (int)methodGetJobStatus.invoke(printService, printerName, type);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public String getPrinterPort(String printerName)
    {
        if (!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        try {
            // One argument only, matching the single-String signature resolved in the static
            // initializer.
            return (String)methodGetPrinterPort.invoke(printService, printerName);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
