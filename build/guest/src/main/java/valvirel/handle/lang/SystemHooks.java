/*
 * Replaces or intercepts java.lang.System methods of the guest runtime. Method hooks substitute
 * the whole body. Enter hooks run first and return an Action: NOP lets the original body run, and
 * RETURN_VOID skips it. The exit hook runs after System's static initializer on IBM 6 to 8. Most
 * work is forwarded to SystemBackend, while properties are read and written directly through the
 * static field reached by SYSTEM_PROP_FIELD. The shared primordial flag stays true until goLive,
 * and initProperties must have stored a properties object before getPropertiesUnsecure is used, or
 * that call throws InternalError.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyPermission;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.VC;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.SystemBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public final class SystemHooks {

    /**
     * Evaluated once from the boot info; lets getPropertyUnsafe read real properties on IBM guests
     * even while primordial.
     */
    private static final boolean GUEST_IS_IBM = BootInfo.getJRE().isIBM();
    /**
     * True from class load until goLive; while true, getPropertyUnsafe returns defaults on non-IBM
     * guests and setPropertyUnsafe drops every write.
     */
    private static boolean primordial = true;
    /**
     * Set by the ensureProperties enter hook; the clinit exit hook reads it so ensureProperties is
     * not invoked a second time.
     */
    private static boolean ensurePropertiesCalled = false;

    /**
     * One-way switch: nothing in this class sets primordial back to true.
     */
    public static void goLive() {
        primordial = false;
    }

    public static boolean isPrimordial() {
        return primordial;
    }

    /**
     * Read once at class initialization; when true, every setSecurityManager call returns early
     * without running the JRE body.
     */
    private static final boolean OVERRIDE_SECURITY_MANAGER = Flag.getBoolean("oceanic.DisableSecurityManager");

    // cache console instance
    private static Object /* Console */ console;

    /**
     * Synchronized so that concurrent first calls share one Console, obtained from
     * ObjectAccess.allocateInstance and returned on every later call.
     */
    public static synchronized Object /* Console */ getConsole() {
        if (console == null) {
            console = new ObjectAccess("java/io/Console").allocateInstance();
        }
        return console;
    }

    @EnterHookFor(
            method = "java/lang/System.ensureProperties()V",
            jre = JREInfo.ANY_IBM
    )
    public static Action ensureProperties(Tag thiz, Class ignore) {
        // Only records that the JRE ran ensureProperties itself; NOP lets the original body
        // continue.
        ensurePropertiesCalled = true;
        return Action.NOP;
    }

    @MethodHookFor(method = "java/lang/System.currentTimeMillis()J")
    public static long currentTimeMillis(Tag thiz, Class ignore) {
        return SystemBackend.currentTimeMillis();
    }

    @MethodHookFor(method = "java/lang/System.nanoTime()J")
    public static long nanoTime(Tag thiz, Class ignore) {
        return SystemBackend.nanoTime();
    }

    @MethodHookFor(method = "java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V")
    public static void arraycopy(Tag thiz, Class ignore, Object src, int srcPos, Object dest, int destPos, int length) {
        // No argument checks happen in this hook; all arguments go to SystemBackend unchanged.
        SystemBackend.arraycopy(src, srcPos, dest, destPos, length);
    }

    @MethodHookFor(method = "java/lang/System.identityHashCode(Ljava/lang/Object;)I")
    public static int identityHashCode(Tag thiz, Class ignore, Object x) {
        return SystemBackend.identityHashCode(x);
    }

    @MethodHookFor(method = "java/lang/System.registerNatives()V")
    public static void registerNatives(Tag thiz, Class ignore) {
        // do nothing
    }

    @MethodHookFor(method = "java/lang/System.lineSeparator()Ljava/lang/String;")
    public static String lineSeparator(Tag thiz, Class ignore) {
        // Uses getPropertyUnsafe with a null default, so on a non-IBM guest before goLive this
        // returns null rather than a separator.
        return getPropertyUnsafe("line.separator", null);
    }

    @CallerSensitive
    @MethodHookFor(
            method = "java/lang/System.getCallerClass()Ljava/lang/Class;",
            jre = JREInfo.ANY_IBM
    )
    public static Class getCallerClass(Tag thiz, Class ignore) {
        // Asks VMStack for the class at a fixed depth of 3, while load and loadLibrary use depth
        // 1.
        return VMStack.getCallerClass(3);
    }

    @CallerSensitive
    @MethodHookFor(method = "java/lang/System.load(Ljava/lang/String;)V")
    public static void load(Tag thiz, Class ignore, String filename) {
        final Tag runtimeTag = TagAccessor.getTag(Runtime.getRuntime());
        // Delegates to RuntimeHooks with the Runtime singleton, its Tag and the class VMStack
        // reports at depth 1.
        RuntimeHooks.load0(runtimeTag, Runtime.getRuntime(), VMStack.getCallerClass(1), filename);
    }

    @CallerSensitive
    @MethodHookFor(method = "java/lang/System.loadLibrary(Ljava/lang/String;)V")
    public static void loadLibrary(Tag thiz, Class ignore, String libname) {
        final Tag runtimeTag = TagAccessor.getTag(Runtime.getRuntime());
        RuntimeHooks.loadLibrary0(runtimeTag, Runtime.getRuntime(), VMStack.getCallerClass(1), libname);
    }

    @MethodHookFor(method = "java/lang/System.mapLibraryName(Ljava/lang/String;)Ljava/lang/String;")
    public static String mapLibraryName(Tag thiz, Class ignore, String libName) {
        // Null is rejected before logging; despite the message, an empty string is not rejected
        // here and goes on to the backend.
        if (libName == null) {
            throw new NullPointerException("libname should not be empty");
        }
        VMLog.debug(LogCategory.JAVA_LANG_SYSTEM, "System.mapLibraryName has been called for libname=" + libName);
        return SystemBackend.mapLibraryName(libName);
    }

    @MethodHookFor(method = "java/lang/System.nullInputStream()Ljava/io/InputStream;")
    public static InputStream nullInputStream(Tag thiz, Class ignore) {
        return null;
    }

    @MethodHookFor(method = "java/lang/System.nullPrintStream()Ljava/io/PrintStream;")
    public static PrintStream nullPrintStream(Tag thiz, Class ignore) {
        return null;
    }

    @MethodHookFor(method = "java/lang/System.setErr(Ljava/io/PrintStream;)V")
    public static void setErr(Tag thiz, Class ignore, PrintStream err) {
        // Order: the setIO permission check when a security manager is installed, then
        // DeserialHandle.checkAccess, then the write of System's err field; a throw from either
        // check stops the write.
        final SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new RuntimePermission("setIO"));
        }
        DeserialHandle.checkAccess("java.lang.System.setErr()");
        SystemBackend.setSTDIO(System.class, "err", err);
    }

    @MethodHookFor(method = "java/lang/System.setIn(Ljava/io/InputStream;)V")
    public static void setIn(Tag thiz, Class ignore, InputStream in) {
        // Same order of checks as setErr, writing System's in field.
        final SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new RuntimePermission("setIO"));
        }
        DeserialHandle.checkAccess("java.lang.System.setIn()");
        SystemBackend.setSTDIO(System.class, "in", in);
    }

    @MethodHookFor(method = "java/lang/System.setOut(Ljava/io/PrintStream;)V")
    public static void setOut(Tag thiz, Class ignore, PrintStream out) {
        final SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new RuntimePermission("setIO"));
        }

        DeserialHandle.checkAccess("java.lang.System.setOut()");
        // Same order of checks as setErr, writing System's out field.
        SystemBackend.setSTDIO(System.class, "out", out);
    }

    @EnterHookFor(method = "java/lang/System.setSecurityManager(Ljava/lang/SecurityManager;)V")
    public static Action setSecurityManagerEnter(Tag thiz, Class ignore, SecurityManager securityManager) {
        // With the flag set, RETURN_VOID skips the JRE body, so no manager is ever installed and
        // the access check below is not reached either.
        if (OVERRIDE_SECURITY_MANAGER) {
            // disable security completely
            return ReturnAction.RETURN_VOID;
        }
        DeserialHandle.checkAccess("java.lang.System.setSecurityManager()");
        return Action.NOP;
    }

    @MethodHookFor(method = "java/lang/System.console()Ljava/io/Console;")
    public static Object /* Console */ console(Tag thiz, Class ignore) {
        // the console instance stays a singleton
        return getConsole();
    }

    @MethodHookFor(
            method = "java/lang/System.initializeSystemClass()V",
            jre = JREInfo.ANY_ORACLE
    )
    public static void initializeSystemClass(Tag thiz, Class ignore) {
        // do nothing
    }

    @MethodHookFor(
            method = "java/lang/System.setJavaLangAccess()V",
            jre = JREInfo.ANY_ORACLE
    )
    public static void setJavaLangAccess(Tag thiz, Class ignore) {
        // do nothing
    }

    @MethodHookFor(method = "java/lang/System.getProperty(Ljava/lang/String;)Ljava/lang/String;")
    public static String getProperty(Tag thiz, Class ignore, String key) {
        // just invoke the impl, the security manager will eventually check us
        return System.getProperty(key, null);
    }

    @MethodHookFor(method = "java/lang/System.getProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String getPropertyWithDefault(Tag thiz, Class ignore, String key, String def) {
        // The key is validated before the property-access check, and the value is then read with
        // no further checks.
        checkKey(key);
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPropertyAccess(key);
        }
        return getPropertyUnsafe(key, def);
    }

    /**
     * Null throws NullPointerException and "" throws IllegalArgumentException; any other string,
     * including whitespace, passes.
     */
    private static final void checkKey(String key) {
        if (key == null) {
            throw new NullPointerException("key can't be null");
        }
        if (key.equals("")) {
            throw new IllegalArgumentException("key can't be empty");
        }
    }

    @EnterHookFor(method = "java/lang/System.clearProperty(Ljava/lang/String;)Ljava/lang/String;")
    public static Action clearProperty(Tag thiz, Class ignore, String key) {
        // Adds only the access check; NOP then lets the JRE's clearProperty run as usual.
        DeserialHandle.checkAccess("java.lang.System.clearProperty()");
        return Action.NOP;
    }

    @EnterHookFor(method = "java/lang/System.setProperties(Ljava/util/Properties;)V")
    public static Action setProperties(Tag thiz, Class ignore, Properties properties) {
        DeserialHandle.checkAccess("java.lang.System.setProperties()");
        return Action.NOP;
    }

    @MethodHookFor(method = "java/lang/System.setProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    public static String setPropertyEntry(Tag thiz, Class ignore, String key, String value) {
        // Order: access check, key check, write permission, then the properties object is fetched,
        // so an unset field throws InternalError before the backend or the map is touched. Returns
        // the previous value, or null when the key was new.
        DeserialHandle.checkAccess("java.lang.System.setProperty()");
        checkKey(key);
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new PropertyPermission(key, "write"));
        }
        Properties props = getPropertiesUnsecure();

        // The backend is updated before the guest map; a failure in the backend leaves the guest
        // map unchanged.
        SystemBackend.setPropertyIfShared(key, value);

        return (String) props.setProperty(key, value);
    }

    @EnterHookFor(method = "java/lang/System.getenv()Ljava/util/Map;")
    public static Action getenv(Tag thiz, Class ignore) {
        // Both getenv enter hooks only add the access check and return NOP.
        DeserialHandle.checkAccess("java.lang.System.getenv()");
        return Action.NOP;
    }

    @EnterHookFor(method = "java/lang/System.getenv(Ljava/lang/String;)Ljava/lang/String;")
    public static Action getenv(Tag thiz, Class ignore, String name) {
        DeserialHandle.checkAccess("java.lang.System.getenv()");
        return Action.NOP;
    }

    @MethodHookFor(method = "java/lang/System.initProperties(Ljava/util/Properties;)Ljava/util/Properties;")
    public static Properties initProperties(Tag thiz, Class ignore, Properties properties) {
        // The Tag and Class arguments are dropped; the work is in the public overload below.
        return initProperties(properties);
    }

    // fills the given properties from the backend and installs them as the system properties
    public static Properties initProperties(Properties properties) {
        // Holds the lock on System.class while filling and publishing the object. The backend
        // returns two parallel arrays, keys at index 0 and values at index 1, paired by index:
        // keys {"a","b"} with values {"1","2"} put a=1 and b=2. VC.initProperties runs after the
        // backend entries are in place, and the field is set last, so getPropertiesUnsecure works
        // from then on. The argument is mutated, stored as System's field and returned.
        synchronized (System.class) {
            Object[] rawProps = SystemBackend.getProperties();
            String[] rawKeys = (String[]) rawProps[0];
            String[] rawVals = (String[]) rawProps[1];
            for (int i = 0; i < rawKeys.length; i++) {
                properties.put(rawKeys[i], rawVals[i]);
            }
            VC.initProperties(properties);
            // now update the singleton field
            SYSTEM_PROP_FIELD.setObject(null, properties);
        }
        return properties;
    }

    /**
     * The field name is picked from the host JRE info: systemProperties on IBM, props otherwise.
     */
    private static final FieldAccess<Properties> SYSTEM_PROP_FIELD = new FieldAccess(
            JREInfo.getHostInfo().isIBM() ? "java/lang/System.systemProperties" : "java/lang/System.props");

    private static Properties getPropertiesUnsecure() {
        // read the static field directly, bypassing any security checks
        Properties p = SYSTEM_PROP_FIELD.getObject(null);
        // A null field means initProperties has not run yet; that is logged as an assertion
        // failure and surfaces as InternalError.
        if (p != null) {
            return p;
        } else {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("System initialization error");
        }
    }

    // no security checks here
    public static final String getPropertyUnsafe(String key, String def) {
        // before going live, properties are only available on IBM
        if (primordial && !GUEST_IS_IBM) {
            return def;
        }
        // Reached once live, or on IBM at any time; a still-null field throws InternalError. For
        // example, on an Oracle-type guest before goLive, ("line.separator", null) returns null
        // without touching the field.
        Properties props = getPropertiesUnsecure();
        return props.getProperty(key, def);
    }

    public static final void setPropertyUnsafe(String key, String value) {
        // Unlike reads, writes before goLive are ignored on every JRE, IBM included.
        if (primordial) {
            return;
        }
        SYSTEM_PROP_FIELD.getObject(null).setProperty(key, value);
    }

    public static boolean getObnonexBoolean(String prop) {
        // maybe a D option from command line?
        if (System.getProperty(prop, "false").equalsIgnoreCase("true")) {
            return true;
        }
        // try native property
        return SystemBackend.getObnonexBoolean(prop);
    }

    /**
     * Built lazily on first use and never refreshed afterwards; getenv hands out copies of it.
     */
    private static Hashtable<String, String> cleanEnvironment;

    public static Map<String, String> getenv() {
        setCleanEnvironment();
        // Cloning keeps the cached map unchanged by callers' edits, and the copy keeps the
        // StringMap class.
        return (Map<String, String>) cleanEnvironment.clone();
    }

    /**
     * Synchronized so only the first call builds the map. A null array or null rows from the
     * backend are skipped, and each row holds the name at index 0 and the value at index 1.
     */
    private final static synchronized void setCleanEnvironment() {
        if (cleanEnvironment == null) {
            cleanEnvironment = new StringMap<String, String>();
            String[][] hostEnv = SystemBackend.getenv();
            if (hostEnv != null) {
                for (String[] values : hostEnv) {
                    if (values != null) {
                        cleanEnvironment.put(values[0], values[1]);
                    }
                }
            }
        }
    }

    /**
     * get casts its key to String, so looking up a non-String key throws ClassCastException
     * instead of returning null.
     */
    static final class StringMap<K, V> extends Hashtable<K, V> {
        @Override
        public V get(Object key) {
            return super.get((String) key);
        }
    }

    @ExitHookFor(method = "java/lang/System.<clinit>()V",
                 jre = { JREInfo.IBM_8, JREInfo.IBM_7, JREInfo.IBM_6 })
    public static void clinit(Tag thiz, Class ignore) {
        // run ensureProperties ourselves if the JRE has not called it
        MethodAccess systemEnsurePropertiesJ9 = new MethodAccess(
                BuiltInSelfTest.IO, "java/lang/System.ensureProperties()V");
        // ensureProperties and the VMLangAccess setup run only when the method exists and the JRE
        // has not already called it, and always in that order.
        if (systemEnsurePropertiesJ9.isSupported() && !ensurePropertiesCalled) {
            systemEnsurePropertiesJ9.invoke(null);
            afterClinitInitializationOnJ9();
        }
    }

    private static void afterClinitInitializationOnJ9() {
        // install a VMLangAccess if none is set yet
        MethodAccess vmGetVmLangAccess = new MethodAccess(BuiltInSelfTest.IO,
                "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
        MethodAccess vmSetVmLangAccess = new MethodAccess(BuiltInSelfTest.IO,
                    "com/ibm/oti/vm/VM.setVMLangAccess(Lcom/ibm/oti/vm/VMLangAccess;)V");
        ConstructorAccess vmAccessInit = new ConstructorAccess(BuiltInSelfTest.IO,
                "java/lang/VMAccess.<init>()V");
        // A VMAccess instance is created and installed only when the getter exists and reports
        // none; an existing one is kept.
        if (vmGetVmLangAccess.isSupported() && vmGetVmLangAccess.invoke(null) == null) {
            vmSetVmLangAccess.invoke(null, vmAccessInit.newInstance());
        }
    }

    @MethodHookFor(method = "java/lang/System.getEncoding(I)Ljava/lang/String;",
                   jre = JREInfo.ANY_IBM)
    public static String getEncoding(Tag thiz, Class ignore, int encoding) {
        // The mapping from the int code to a name is done entirely by the backend.
        return SystemBackend.getEncoding(encoding);
    }

    @MethodHookFor(method = "java/lang/System.getPropertyList()[Ljava/lang/String;",
                   jre = JREInfo.ANY_IBM)
    public static String[] getPropertyList(Tag thiz, Class ignore) {
        return SystemBackend.getPropertyList();
    }

    @MethodHookFor(method = "java/lang/System.rasInitializeVersion(Ljava/lang/String;)V",
                   jre = JREInfo.ANY_IBM)
    public static void rasInitializeVersion(Tag thiz, Class ignore, String javaRuntimeVersion) {
        // do nothing
    }

    @MethodHookFor(method = "java/lang/System.startSNMPAgent()V",
                   jre = JREInfo.ANY_IBM)
    public static void startSNMPAgent(Tag thiz, Class ignore) {
        // Reports an assertion failure through VMLog and does nothing else; setFieldImpl below
        // behaves the same way.
        VMLog.__assert(false, "who is calling static native startSNMPAgent?");
    }

    @MethodHookFor(method = "java/lang/System.setFieldImpl(Ljava/lang/String;Ljava/lang/Object;)V",
                   jre = JREInfo.ANY_IBM)
    public static void setFieldImpl(Tag thiz, Class ignore, String paramString, Object paramObject) {
        VMLog.__assert(false, "who is calling private native setFieldImpl?");
    }

    @MethodHookFor(method = "java/lang/System.hiresFrequencyImpl()J",
                   jre = JREInfo.ANY_IBM)
    public static long hiresFrequencyImpl(Tag thiz, Class ignore) {
        // Reports a fixed value of 1 on every platform.
        return 1L;
    }

}
