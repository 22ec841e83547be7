/*
 * Serves system-level requests from hosted code. It forwards time, array copy, identity hash and
 * property lookups to the host System, reads properties and classpath from the current Container,
 * and filters the host environment. A fixed set of property names may be written through to the
 * host System properties. When the launcher pack flag is set, getenv hides the saved original
 * library-path variable and puts its value back into the platform's library-path variable. Static
 * initialization picks that variable name for the host platform and binds two System methods by
 * descriptor.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.jvc.Container;

/**
 * System-related native calls.
 *
 */
@Inaccessible
public final class SystemBackend {

    private SystemBackend() {
    }

    /**
     * Names of host System properties that setPropertyIfShared may write and
     * getSharedPropertyArray reports.
     */
    private static final ArrayList<String> sharedPropertyList = new ArrayList<String>();
    private static final String[] sharedPropertyArray;

    /**
     * True when the flag oceanic.LauncherPackPath has any value. It switches on the library-path
     * rewriting in getenv.
     */
    private static final boolean LAUNCHED_WITH_JLP = Flag.getValue("oceanic.LauncherPackPath") != null;

    private static final String OBNONEX_ORIGINAL_LIBRARY_PATH_VAR = "OBNONEX_ORIGINAL_LIBRARY_PATH";
    /**
     * Set once in the static block: LIBPATH on IBM JREs running on AIX, PATH on Windows-compatible
     * hosts, and LD_LIBRARY_PATH otherwise.
     */
    private static String LIBRARY_PATH_VAR;

    private static final MethodAccess SYSTEM_GET_ENCODING;
    private static final MethodAccess SYSTEM_GET_PROPERTY_LIST;

    /**
     * These can be shared between containers
     */
    static {

        sharedPropertyList.add("java.net.preferIPv4Stack");
        sharedPropertyList.add("java.net.preferIPv6Addresses");
        sharedPropertyList.add("java.security.krb5.conf");
        sharedPropertyList.add("java.security.krb5.kdc");
        sharedPropertyList.add("java.security.krb5.realm");
        sharedPropertyList.add("user.dir");
        sharedPropertyList.add("file.encoding");

        sharedPropertyList.add("javax.net.ssl.keyStore");
        sharedPropertyList.add("javax.net.ssl.keyStorePassword");
        sharedPropertyList.add("javax.net.ssl.trustStore");
        sharedPropertyList.add("javax.net.ssl.trustStorePassword");

        // Snapshot of the list taken after all entries are added, so it has the same names in the
        // same order.
        sharedPropertyArray = sharedPropertyList.toArray(new String[sharedPropertyList.size()]);

        if (JREInfo.getHostInfo().isIBM() && OSInfo.getHostInfo() == OSInfo.AIX) {
            // AIX uses LIBPATH instead
            LIBRARY_PATH_VAR = "LIBPATH";

        } else if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
            LIBRARY_PATH_VAR = "PATH";
        } else {
            LIBRARY_PATH_VAR = "LD_LIBRARY_PATH";
        }

        // Binds host System methods by their internal name and descriptor string, tagged with
        // BuiltInSelfTest.IO. Calls go through these handles rather than direct references.
        SYSTEM_GET_ENCODING = new MethodAccess(
                BuiltInSelfTest.IO, "java/lang/System.getEncoding(I)Ljava/lang/String;");
        SYSTEM_GET_PROPERTY_LIST = new MethodAccess(
                BuiltInSelfTest.IO, "java/lang/System.getPropertyList()[Ljava/lang/String;");

    }

    /**
     * Windows environment names are compared ignoring case, so "Path" matches "PATH" there. Other
     * hosts need an exact match.
     */
    private static boolean equalsEnvVarNames(String varName1, String varName2) {
        return OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)
                ? varName1.equalsIgnoreCase(varName2)
                : varName1.equals(varName2);
    }

    /**
     * Returns {name, value} rows, or null if the host map is null. Example with the flag set:
     * LD_LIBRARY_PATH=/a and OBNONEX_ORIGINAL_LIBRARY_PATH=/b produce a single row,
     * LD_LIBRARY_PATH=/b. An empty original value removes the library path row instead.
     */
    public static String[][] getenv() {
        Map<String, String> hostEnv = System.getenv();
        if (hostEnv == null) {
            return null;
        }
        // Sized for every host entry. Skipping the saved variable leaves the last slot null, and j
        // counts the rows actually filled.
        String[][] values = new String[hostEnv.size()][];
        Iterator<String> iterator = hostEnv.keySet().iterator();

        String obnonexOriginalLibraryPath = null;
        int i = 0, j = 0;
        // i counts entries read and j counts rows written. They differ by one once the saved
        // variable has been skipped.
        for (i = 0; iterator.hasNext() && i < values.length; i++) {
            String key = iterator.next();
            String value = hostEnv.get(key);
            if (LAUNCHED_WITH_JLP && equalsEnvVarNames(key, OBNONEX_ORIGINAL_LIBRARY_PATH_VAR)) {
                obnonexOriginalLibraryPath = value;
                continue;
            }
            values[j++] = new String[]{key, value};
        }
        if (LAUNCHED_WITH_JLP && obnonexOriginalLibraryPath != null) {
            // An empty saved value drops the library-path row, so one fewer slot is needed. For
            // example, j = 5 gives 4 rows. A non-empty value replaces the row in place.
            int numVars = obnonexOriginalLibraryPath.isEmpty() ? j - 1 : j;
            String[][] newValues = new String[numVars][];
            // k advances only when a row is written, so dropped rows leave no gaps. Reading only
            // up to j also trims the null slot left by the first loop.
            for (int k = 0, i2 = 0; i2 < j; i2++) {
                String key = values[i2][0];
                String value = values[i2][1];
                if (equalsEnvVarNames(key, LIBRARY_PATH_VAR)) {
                    if (obnonexOriginalLibraryPath.isEmpty()) {
                        continue;
                    }
                    value = obnonexOriginalLibraryPath;
                }
                newValues[k++] = new String[]{key, value};
            }
            values = newValues;
        }
        return values;
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }


    public static int identityHashCode(Object object) {
        return System.identityHashCode(object);
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    public static String getHostProperty(String prop) {
        return System.getProperty(prop);
    }

    /**
     * Resolves against the container home path. null returns the home itself, an absolute path is
     * returned unchanged, and "lib/x" under "/opt/jvc" becomes "/opt/jvc/lib/x".
     */
    public static String getJvcRuntimePath(String relativeChild) {
        String jrePath = RuntimeEnvironment.getInstance().getContainerHomePath();
        if (relativeChild == null) {
            return jrePath;
        }
        if (new File(relativeChild).isAbsolute()) {
            return relativeChild;
        }
        File guestJvcRuntimeFile = new File(jrePath, relativeChild);
        return guestJvcRuntimeFile.getPath();
    }

    /**
     * Returns {keys, values} as two parallel String arrays. Index n of each is meant to form one
     * pair, so keySet and values must iterate in the same order. A non-String key or value makes
     * toArray throw ArrayStoreException.
     */
    public static Object[] getProperties() {
        Object[] ret = new Object[2];

        Properties props = Container.instance().getJvcProperties();
        String[] keys = props.keySet().toArray(new String[0]);
        String[] vals = props.values().toArray(new String[0]);

        ret[0] = keys;
        ret[1] = vals;

        return ret;
    }

    public static String mapLibraryName(String libName) {
        return System.mapLibraryName(libName);
    }

    public static String getClassPathString() {
        // A null container classpath is reported as the empty string.
        String classpath = Container.instance().getClasspath();
        if (classpath != null) {
            return classpath;
        }
        return "";
    }

    /**
     * Reads the host System property. Boolean.getBoolean is true only when the value equals
     * "true", ignoring case.
     */
    public static boolean getObnonexBoolean(String prop) {
        return Boolean.getBoolean(prop);
    }

    /**
     * Draws the low 32 bits of random double bit patterns until one is nonzero, so zero is never
     * returned.
     */
    public static int randomHashSeed(Object instance) {
        int value = 0;
        while (true) {
            value = (int) Double.doubleToLongBits(Math.random());
            if (value != 0) {
                break;
            }
        }
        return value;
    }

    public static String expandMainArgument(String arg) {
        // Only a leading "~" triggers home expansion. "~/x" is expanded, while "a~b" is returned
        // as is.
        if (arg.startsWith("~")) {
            return FileUtils.expandHome(arg);
        } else {
            return arg;
        }
    }

    public static void setSTDIO(Class systemClass, String fieldName, Object stream) {
        // System.in is final...
        try {
            // The static field's base and offset come from UnsafeUtils, and the stream is stored
            // directly there rather than through Field.set.
            Field field = systemClass.getDeclaredField(fieldName);
            Object fieldBase = UnsafeUtils.staticFieldBase(field);
            long fieldOffset = UnsafeUtils.staticFieldOffset(field);
            UnsafeUtils.putObject(fieldBase, fieldOffset, stream);
        } catch (Throwable t) {
            // Any failure is logged as an assertion and turned into InternalError, so the caller
            // never sees the original exception type.
            VMLog.__assert(false, t);
            throw new InternalError("STDIO error");
        }
    }

    public static String[] getSharedPropertyArray() {
        // Returns the same array instance on every call, so any change a caller makes is seen by
        // later callers.
        return sharedPropertyArray;
    }

    public static void setPropertyIfShared(String key, String value) {
        // Names outside the shared list are ignored without any error.
        if (isSharedProperty(key)) {
            System.getProperties().setProperty(key, value);
        }
    }

    private static boolean isSharedProperty(String key) {
        return sharedPropertyList.contains(key);
    }

    public static String getEncoding(int encoding) {
        // A null receiver means the bound System methods are invoked as statics.
        return SYSTEM_GET_ENCODING.invokeString(null, encoding);
    }

    public static String[] getPropertyList() {
        return (String[]) SYSTEM_GET_PROPERTY_LIST.invoke(null);
    }
}
