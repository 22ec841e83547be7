package valvirel.handle.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementPermission;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.management.ClassLoadingMXBeanBackend;
import valvirel.host.lang.management.CompilationMXBeanBackend;
import valvirel.host.lang.management.GarbageCollectorMXBeanBackend;
import valvirel.host.lang.management.GcInfoBackend;
import valvirel.host.lang.management.LockInfoBackend;
import valvirel.host.lang.management.MemoryMXBeanBackend;
import valvirel.host.lang.management.MemoryManagerMXBeanBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.MonitorInfoBackend;
import valvirel.host.lang.management.OperatingSystemMXBeanBackend;
import valvirel.host.lang.management.RuntimeMXBeanBackend;
import valvirel.host.lang.management.ThreadInfoBackend;
import valvirel.host.lang.management.ThreadMXBeanBackend;

import sun.security.action.GetPropertyAction;

/**
 * Every member is static, so the hooks and their helpers are used without any instance of this
 * class.
 */
@Inaccessible
@SuppressWarnings("unused")
public final class ManagementHooks {

    /**
     * Upper bound on stack frames printed by the ThreadInfo toString hook: a trace of 10 frames
     * prints frames 0 to 7 and then one line with a tab and three dots for the rest, while a trace
     * of 3 frames prints all three.
     */
    private static final int MAX_FRAMES = 8;

    /**
     * Java initialises this nested class on its first use, not when ManagementHooks loads. By then
     * the outer class's accessor fields used by newMemoryManager already exist. Each
     * single-instance backend serves every hook of its MXBean type, so state such as a verbose
     * flag is shared by all guest callers.
     */
    static final class Backends {
        /**
         * Serves every ClassLoadingImpl hook; setVerbose and isVerbose read and write this one
         * instance.
         */
        static final ClassLoadingMXBeanBackend    classLoadingBackend     = new ClassLoadingMXBeanBackend();
        static final CompilationMXBeanBackend     compilationBackend      = new CompilationMXBeanBackend();
        /**
         * Serves every MemoryImpl hook, including heap and non-heap usage and the
         * pending-finalization count.
         */
        static final MemoryMXBeanBackend          memoryBackend           = new MemoryMXBeanBackend();
        /**
         * Serves the OperatingSystemImpl, UnixOperatingSystem and Windows OperatingSystem hooks
         * alike, and is handed out by getOperatingSystemMXBeanBackend.
         */
        static final OperatingSystemMXBeanBackend operatingSystemBackend  = new OperatingSystemMXBeanBackend();
        static final RuntimeMXBeanBackend         runtimeBackend          = new RuntimeMXBeanBackend();
        /**
         * Serves every ThreadImpl hook and supplies the ThreadInfoBackend arrays that
         * newThreadInfo turns into guest ThreadInfo objects.
         */
        static final ThreadMXBeanBackend          threadBackend           = new ThreadMXBeanBackend();

        /** memory managers, some of which are also garbage collectors */
        static final Map<MemoryManagerMXBean, MemoryManagerMXBeanBackend> managersToBackends;

        static {
            // Each host manager backend gets exactly one guest bean, built here. The map is final
            // and filled only in this block, so the set of managers the guest sees is fixed from
            // the first use of Backends onward.
            MemoryManagerMXBeanBackend[] hostManagers = MemoryManagerMXBeanBackend.getBackends();
            // The backend count is only the initial capacity; entries are added once in this block
            // and only read afterwards.
            managersToBackends = new HashMap<MemoryManagerMXBean, MemoryManagerMXBeanBackend>(hostManagers.length);
            // newMemoryManager picks the collector or plain manager bean by backend type. If it
            // throws, initialisation of Backends fails: the first use sees
            // ExceptionInInitializerError and every later use sees NoClassDefFoundError, which
            // takes down every hook that touches a backend.
            for (int i = 0; i < hostManagers.length; i++)
                managersToBackends.put(newMemoryManager(hostManagers[i]), hostManagers[i]);
        }

        /**
         * Reverse lookup from a guest bean to its host backend. Any bean not created in the static
         * block gives null, which callers treat as an unknown manager by returning false, an empty
         * array, Action.NOP or an exception.
         */
        static MemoryManagerMXBeanBackend getBackend(MemoryManagerMXBean bean) {
            return managersToBackends.get(bean);
        }
    }

// ------------------------------------------------------------
// Object Name
// ------------------------------------------------------------

    public static ObjectName newObjectName(String domainAndType, String name) {
        // Appends the name key to the domain and type, e.g. ("java.lang:type=MemoryPool", "Eden")
        // gives "java.lang:type=MemoryPool,name=Eden". A null name becomes the text null through
        // string concatenation.
        return newObjectName(domainAndType + ",name=" + name);
    }

    /**
     * Turns the checked MalformedObjectNameException into an unchecked IllegalArgumentException,
     * so hook methods need no throws clause. For instance a pool name a,b would produce
     * "...,name=a,b", whose last key has no '=' and fails here.
     */
    public static ObjectName newObjectName(String name) {
        try {
            return ObjectName.getInstance(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

// ------------------------------------------------------------
// Management Permissions
// ------------------------------------------------------------

    private static ManagementPermission monitorPermission;
    /**
     * Cached permissions, each created on the first check made while a SecurityManager is
     * installed and reused afterwards; both stay null while none is installed.
     */
    private static ManagementPermission controlPermission;

    /**
     * Checks whether the caller has the specified {@code permission}.
     *
     * @throws SecurityException if the caller does not have it
     */
    private static void checkAccess(ManagementPermission p) throws SecurityException {
        // Re-reads the SecurityManager on every call, so installing one later takes effect at
        // once; checkPermission throws SecurityException for a caller lacking p.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(p);
        }
    }

    /**
     * Checks for monitoring access without refreshing the permission objects
     * Throws {@code SecurityException} if a security manager exists and the caller does not have ManagementPermission("monitor")
     */
    private static void checkMonitorAccess() throws SecurityException {
        // Returns before building the permission when no SecurityManager is set, so the unmanaged
        // case allocates nothing.
        if (System.getSecurityManager() == null) {
            return;
        }
        if (monitorPermission == null) {
            monitorPermission = new ManagementPermission("monitor");
        }
        // The checked permission is the cached "monitor" instance, created by the branch above on
        // first need.
        checkAccess(monitorPermission);
    }

    /**
     * Checks for management access without refreshing the permission objects
     * Throws {@code SecurityException} if a security manager exists and the caller does not have ManagementPermission("control")
     */
    private static void checkControlAccess() throws SecurityException {
        // Same pattern as checkMonitorAccess with ManagementPermission("control"); called before
        // hooks that change backend state such as verbose flags, thresholds and enabled flags.
        if (System.getSecurityManager() == null) {
            return;
        }
        if (controlPermission == null) {
            controlPermission = new ManagementPermission("control");
        }
        checkAccess(controlPermission);
    }

// ------------------------------------------------------------
// MemoryPoolMXBean
// ------------------------------------------------------------

    private static ObjectAccess<MemoryPoolMXBean> oracleMemoryPoolClassAccess = new ObjectAccess(BuiltInSelfTest.JMX,
        "sun.management.MemoryPoolImpl");

    /**
     * Four-argument MemoryPoolImpl constructor (name, heap flag, two longs), used only on the Java
     * 5 and earlier path of newMemoryPoolMXBean.
     */
    private static ConstructorAccess<MemoryPoolMXBean> oracleMemoryPoolClassAccessConstructor = new ConstructorAccess(
        BuiltInSelfTest.JMX, "sun/management/MemoryPoolImpl.<init>(Ljava/lang/String;ZJJ)V");

    /**
     * Alternative pool bean classes resolved through the bootstrap class loader; isSupported
     * reports whether each resolved, and newMemoryPoolMXBean tests them in declaration order.
     */
    private static ObjectAccess<MemoryPoolMXBean> ibmMemoryPoolClassAccess = new ObjectAccess(BuiltInSelfTest.JMX,
        BootstrapClassLoader.getBootstrapClassLoader(), "com.ibm.lang.management.MemoryPoolMXBeanImpl");

    private static ObjectAccess<MemoryPoolMXBean> ibmMemoryPoolClassAccess_internal = new ObjectAccess(
        BuiltInSelfTest.JMX, BootstrapClassLoader.getBootstrapClassLoader(),
        "com.ibm.lang.management.internal.MemoryPoolMXBeanImpl");

    /**
     * Creates one guest MemoryPoolMXBean for a host pool backend. A null backend gives null, which
     * getMemoryPoolMXBeans0 places in its list as it is.
     */
    private static MemoryPoolMXBean newMemoryPoolMXBean(MemoryPoolMXBeanBackend backend) {

        if (backend == null) {
            return null;
        }

        MemoryPoolMXBean bean;

        // TODO: support other JREs / VMs

        if (BootInfo.getJRE().isJava6Plus() && oracleMemoryPoolClassAccess.isSupported()) {
            // The first matching branch wins. On Java 6 or later no name or type is handed to the
            // bean; its MemoryPoolImpl hooks answer everything from the backend attached to the
            // tag below.
            bean = oracleMemoryPoolClassAccess.allocateInstance();
            // Gives the allocated bean a fresh listener lock and an empty listener list, which
            // this path supplies through FieldAccess instead of a constructor.
            initNotificationEmittedSupport(bean);
        } else if (BootInfo.getJRE().isJava5Minus() && oracleMemoryPoolClassAccessConstructor.isSupported()) {
            // Java 5 and earlier: the constructor receives the backend name and a heap flag
            // computed as "HEAP".equals(type), so type "HEAP" gives true, "NON_HEAP" gives false,
            // and a null type gives false without throwing. Both longs are passed as -1.
            bean = oracleMemoryPoolClassAccessConstructor.newInstance(backend.getName(), "HEAP"
                .equals(backend.getType()), -1L, -1L);
        } else if (ibmMemoryPoolClassAccess.isSupported()) {
            // Tried on any JRE version once the first two branches fail; initDynamicBeanInfo then
            // attaches MBean metadata for the MemoryPoolMXBean interface.
            bean = ibmMemoryPoolClassAccess.allocateInstance();
            initDynamicBeanInfo(bean, MemoryPoolMXBean.class);
        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus()
            && ibmMemoryPoolClassAccess_internal.isSupported()) {
            // Last candidate, reached only when BootInfo reports isIBM() and Java 8 or later and
            // the internal class resolved.
            bean = ibmMemoryPoolClassAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, MemoryPoolMXBean.class);
        } else {
            // No handle matched. The JMX self-test is told when it is enabled, and the caller
            // always receives UnsupportedOperationException, which also escapes from
            // getMemoryPoolMXBeans0 and the MemoryImpl array hook.
            if (BuiltInSelfTest.JMX.isEnabled()) {
                BuiltInSelfTest.JMX.fail("Unsupported MemoryPoolMXBean type");
            }
            throw new UnsupportedOperationException();
        }

        // The tag is the per-object slot that the MemoryPoolImpl hooks receive. A bean without one
        // could not be linked to its backend, so creation stops with a VM log assertion and
        // InternalError.
        Tag tag = TagAccessor.getTag(bean);
        if (tag == null) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("MemoryPoolMXBean error");
        }

        // Links bean and backend. getName, getType, the threshold methods and the usage getters
        // all cast tag.reference back to MemoryPoolMXBeanBackend. This is the only link, since
        // pool beans are not stored in managersToBackends.
        tag.reference = backend;

        return bean;
    }

    // IBM only

    private static MethodAccess setMBeanInfo = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/DynamicMXBeanImpl.setMBeanInfo(Ljavax/management/MBeanInfo;)V");

    /**
     * Static lookups of MBean metadata by interface name, one per package variant;
     * initDynamicBeanInfo uses whichever reports isSupported, trying this one first.
     */
    private static MethodAccess getMBeanInfo = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/lang/management/ManagementUtils.getMBeanInfo(Ljava/lang/String;)Ljavax/management/MBeanInfo;");

    private static MethodAccess getMBeanInfo_internal = new MethodAccess(BuiltInSelfTest.JMX,
        "com/ibm/java/lang/management/internal/ManagementUtils.getMBeanInfo(Ljava/lang/String;)Ljavax/management/MBeanInfo;");

    /**
     * Gives an allocated bean its MBeanInfo. It asks the platform helper for the metadata of
     * beanType's name, e.g. "java.lang.management.GarbageCollectorMXBean", and passes the result
     * to setMBeanInfo on the bean.
     */
    private static void initDynamicBeanInfo(Object bean, Class beanType) {
        // Returns at once unless BootInfo.getJRE() is the very same object as this JREInfo
        // constant. This is a reference comparison, not an isCompatible check.
        if (BootInfo.getJRE() != JREInfo.ANY_IBM) {
            return;
        }
        // setMBeanInfo.isInstanceOf guards against beans whose class does not extend the declaring
        // class. When neither branch matches, the bean keeps no metadata and no error is raised.
        if (setMBeanInfo.isInstanceOf(bean) && getMBeanInfo.isSupported()) {
            setMBeanInfo.invoke(bean, getMBeanInfo.invoke(null, beanType.getName()));
        } else if (setMBeanInfo.isInstanceOf(bean) && BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus()
            && getMBeanInfo_internal.isSupported()) {
            setMBeanInfo.invoke(bean, getMBeanInfo_internal.invoke(null, beanType.getName()));
        }
    }

    // Oracle Only

    private static FieldAccess listenerLock = new FieldAccess(BuiltInSelfTest.JMX,
        "sun/management/NotificationEmitterSupport.listenerLock");

    /**
     * FieldAccess handles for the listener lock and listener list of NotificationEmitterSupport;
     * isInstanceOf tells whether a given bean has them.
     */
    private static FieldAccess listenerList = new FieldAccess(BuiltInSelfTest.JMX,
        "sun/management/NotificationEmitterSupport.listenerList");


    /**
     * Called on beans obtained through allocateInstance. Each field is written only when the bean
     * is an instance of the declaring class, so beans of other classes pass through unchanged.
     */
    @SuppressWarnings("deprecation")
    private static void initNotificationEmittedSupport(Object bean) {
        if (listenerLock.isInstanceOf(bean)) {
            listenerLock.setObject(bean, new Object());
        }
        if (listenerList.isInstanceOf(bean)) {
            // Collections.emptyList() is one shared immutable list, so every bean prepared here
            // starts with the same empty listener list instance.
            listenerList.setObject(bean, Collections.emptyList());
        }
    }

// ------------------------------------------------------------
// ThreadInfo
// ------------------------------------------------------------

    private static ThreadInfo newThreadInfo(ThreadInfoBackend backend) {
        // A null backend gives a null ThreadInfo, which lets the getThreadInfo hooks keep a null
        // slot wherever the backend had no entry.
        if (backend == null) {
            return null;
        }

        // The ThreadInfo is allocated through UnsafeUtils rather than a public constructor, and
        // none of its fields are set here. Every ThreadInfo accessor hook below answers from the
        // backend stored in the tag instead.
        ThreadInfo threadInfo = (ThreadInfo) UnsafeUtils.allocateInstance(ThreadInfo.class);
        Tag tag = TagAccessor.getTag(threadInfo);
        // Without a tag the accessor hooks would have nowhere to find the backend, so a missing
        // tag is treated as an internal error after the VM log assertion.
        if (tag == null) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("MemoryPoolMXBean error");
        }

        // The same linkage as in newMemoryPoolMXBean: tag.reference holds the ThreadInfoBackend,
        // and this is the only place it is assigned for ThreadInfo objects.
        tag.reference = backend;
        return threadInfo;
    }

// ------------------------------------------------------------
// VMManagementImpl
// ------------------------------------------------------------

    @MethodHookFor(override = false, method = "sun/management/VMManagementImpl.<clinit>()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void VMManagementImpl_clinit(Tag tag, Class ignore) {
        // nop
    }

    /**
     * Answers VMManagementImpl.getVersion0 with the management specification version, the same
     * string the RuntimeImpl hook returns; getManagementVersion ignores both null arguments.
     */
    @MethodHookFor(override = false, method = "sun/management/VMManagementImpl.getVersion0()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String VMManagementImpl_getVersion0(Tag tag, Class ignore) {
        return getManagementVersion(null, null);
    }

    /**
     * Startup time for VMManagementImpl comes from the same runtime backend call as the
     * RuntimeImpl.getStartTime hook, so both always agree.
     */
    @MethodHookFor(override = false, method = "sun/management/VMManagementImpl.getStartupTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long VMManagementImpl_getStartTime(Tag tag, Object thisRef) {
        return getStartTime(tag, null);
    }

    // java.lang.management.ManagementFactory:

    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactory.getMemoryPoolMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag tag, Class ignore) {
        // Builds a fresh bean for every host pool on each call, so two calls return different bean
        // objects for the same pool. A zero-length backend array gives an empty list.
        MemoryPoolMXBeanBackend[] hostPools = MemoryPoolMXBeanBackend.getBackends();
        MemoryPoolMXBean[] memoryPools = new MemoryPoolMXBean[hostPools.length];
        for (int i = 0; i < hostPools.length; i++) {
            memoryPools[i] = newMemoryPoolMXBean(hostPools[i]);
        }
        // Arrays.asList returns a fixed-size list backed by the array: callers may replace
        // elements, but add and remove throw UnsupportedOperationException.
        return Arrays.asList(memoryPools);
    }

    /**
     * Unlike pools, managers are not rebuilt. The beans created once in Backends are returned
     * every time, in HashMap key order rather than backend order.
     */
    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactory.getMemoryManagerMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag tag, Class ignore) {
        // The presized array lets toArray fill it in place instead of allocating another.
        MemoryManagerMXBean[] managers = new MemoryManagerMXBean[Backends.managersToBackends.size()];
        return Arrays.asList(Backends.managersToBackends.keySet().toArray(managers));
    }

    /**
     * Filters the cached manager beans to those that also implement GarbageCollectorMXBean. For
     * three managers of which two are collectors, the result holds those two. The ArrayList is new
     * on each call and the caller may change it freely.
     */
    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactory.getGarbageCollectorMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag tag, Class ignore) {
        MemoryManagerMXBean[] managers = new MemoryManagerMXBean[Backends.managersToBackends.size()];
        managers = Backends.managersToBackends.keySet().toArray(managers);
        List<GarbageCollectorMXBean> list = new ArrayList<GarbageCollectorMXBean>(managers.length);
        for (MemoryManagerMXBean bean : managers) {
            if (bean instanceof GarbageCollectorMXBean) {
                list.add((GarbageCollectorMXBean) bean);
            }
        }
        return list;
    }

    // java.lang.management.ManagementFactory:

    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactoryHelper.getMemoryPoolMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeansJava7Plus(Tag tag, Class ignore) {
        // The ManagementFactoryHelper hooks for Java 7 and 8 forward to the same implementations
        // as the ManagementFactory hooks above, so both give identical results.
        return getMemoryPoolMXBeans0(tag, ignore);
    }

    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactoryHelper.getMemoryManagerMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeansJava7Plus(Tag tag, Class ignore) {
        return getMemoryManagerMXBeans0(tag, ignore);
    }

    @MethodHookFor(override = false,
        method = "sun/management/ManagementFactoryHelper.getGarbageCollectorMXBeans()Ljava/util/List;",
        jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeansJava7Plus(Tag tag, Class ignore) {
        return getGarbageCollectorMXBeans0(tag, ignore);
    }

// ------------------------------------------------------------
// MemoryImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = false,
        method = "sun/management/MemoryImpl.getMemoryPools()[Ljava/lang/management/MemoryPoolMXBean;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryPoolMXBean[] getMemoryPools(Tag tag, Class ignore) {
        // The array form for MemoryImpl is derived from the list hook, so it also holds newly
        // created pool beans on every call.
        List list = getMemoryPoolMXBeans0(tag, ignore);
        // A zero-length array argument makes toArray allocate an array of exactly the list's size
        // with element type MemoryPoolMXBean.
        return (MemoryPoolMXBean[]) list.toArray(new MemoryPoolMXBean[0]);
    }

    @MethodHookFor(override = false,
        method = "sun/management/MemoryImpl.getMemoryManagers()[Ljava/lang/management/MemoryManagerMXBean;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryManagerMXBean[] getMemoryManagers(Tag tag, Class ignore) {
        // Managers come from the same cached map as getMemoryManagerMXBeans0 and are converted to
        // an array the same way.
        List list = getMemoryManagerMXBeans0(tag, ignore);
        return (MemoryManagerMXBean[]) list.toArray(new MemoryManagerMXBean[0]);
    }

// ------------------------------------------------------------
// ClassLoadingImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/ClassLoadingImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, ClassLoadingMXBean bean) {
        // The name is fixed because there is only one class-loading bean; the bean argument is not
        // used.
        return newObjectName("java.lang:type=ClassLoading");
    }

    @MethodHookFor(override = false, method = "sun/management/ClassLoadingImpl.setVerbose(Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setVerbose(Tag tag, ClassLoadingMXBean bean, boolean value) {
        // The permission check runs before the backend is touched, so a refused caller leaves the
        // verbose flag unchanged.
        checkControlAccess();
        Backends.classLoadingBackend.setVerbose(value);
    }

    /**
     * Every ClassLoadingImpl getter reads the shared classLoadingBackend and ignores the bean
     * argument; none of them check permissions.
     */
    @MethodHookFor(override = false, method = "sun/management/ClassLoadingImpl.getLoadedClassCount()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getLoadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        return Backends.classLoadingBackend.getLoadedClassCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ClassLoadingImpl.getTotalLoadedClassCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalLoadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        return Backends.classLoadingBackend.getTotalLoadedClassCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ClassLoadingImpl.getUnloadedClassCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getUnloadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        return Backends.classLoadingBackend.getUnloadedClassCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ClassLoadingImpl.isVerbose()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isVerbose(Tag tag, ClassLoadingMXBean bean) {
        return Backends.classLoadingBackend.isVerbose();
    }

// ------------------------------------------------------------
// CompilationImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/CompilationImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, CompilationMXBean bean) {
        return newObjectName("java.lang:type=Compilation");
    }

    /**
     * The hook for the CompilationImpl constructor does nothing with the VMManagement argument;
     * the getters below rely only on compilationBackend.
     */
    @MethodHookFor(override = false, method = "sun/management/CompilationImpl.<init>(Lsun/management/VMManagement;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, CompilationMXBean bean, Object param /* VMManagement */) {
        // nop
    }

    /**
     * Name, time-monitoring support and total compilation time are forwarded from
     * compilationBackend unchanged.
     */
    @MethodHookFor(override = false, method = "sun/management/CompilationImpl.getName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getName(Tag tag, CompilationMXBean bean) {
        return Backends.compilationBackend.getName();
    }

    @MethodHookFor(override = false, method = "sun/management/CompilationImpl.isCompilationTimeMonitoringSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isCompilationTimeMonitoringSupported(Tag tag, CompilationMXBean bean) {
        return Backends.compilationBackend.isCompilationTimeMonitoringSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/CompilationImpl.getTotalCompilationTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalCompilationTime(Tag tag, CompilationMXBean bean) {
        return Backends.compilationBackend.getTotalCompilationTime();
    }

// ------------------------------------------------------------
// GarbageCollection MXBean
// ------------------------------------------------------------

    @MethodHookFor(override = true, method = "sun/management/GarbageCollectorImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, GarbageCollectorMXBean bean) {
        // The name key comes from bean.getName(), e.g. a collector named Young yields
        // java.lang:type=GarbageCollector,name=Young. See newObjectName for names that are not
        // valid ObjectName values.
        return newObjectName("java.lang:type=GarbageCollector", bean.getName());
    }

    /**
     * Enter hook: a bean registered in managersToBackends gets its backend name back as a
     * ReturnAction; any other bean gets Action.NOP instead of a value.
     */
    @EnterHookFor(override = true, method = "sun/management/GarbageCollectorImpl.getName()Ljava/lang/String;" )
    public static Action getName(Tag tag, GarbageCollectorMXBean bean) {
        GarbageCollectorMXBeanBackend backend = (GarbageCollectorMXBeanBackend) Backends.managersToBackends
            .get(bean);
        if (backend != null) {
            return new ReturnAction(backend.getName());
        }
        return Action.NOP;
    }

    /**
     * Beans unknown to the map report false rather than raising an error, and the same rule
     * applies to the MemoryManagerImpl isValid hook below.
     */
    @MethodHookFor(override = true, method = "sun/management/GarbageCollectorImpl.isValid()Z")
    public static boolean isValid(Tag tag, GarbageCollectorMXBean bean) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(bean);
        if (backend != null) {
            return backend.isValid();
        }
        return false;
    }

    /**
     * Looks the bean up directly in managersToBackends and casts the value. This presumes the bean
     * was created in Backends from a GarbageCollectorMXBeanBackend.
     */
    @MethodHookFor(override = false, method = "sun/management/GarbageCollectorImpl.getCollectionCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCollectionCount(Tag tag, GarbageCollectorMXBean impl) {
        return ((GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(impl)).getCollectionCount();
    }

    /**
     * The same direct lookup and cast as getCollectionCount, for accumulated collection time.
     */
    @MethodHookFor(override = false, method = "sun/management/GarbageCollectorImpl.getCollectionTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCollectionTime(Tag tag, GarbageCollectorMXBean impl) {
        return ((GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(impl)).getCollectionTime();
    }

    // Notifications are ignored
    @MethodHookFor(override = false, method = "sun/management/GarbageCollectorImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setNotificationEnabled1(Tag tag, GarbageCollectorMXBean bean, GarbageCollectorMXBean arg,
        boolean enabled) {
        // nop
    }

    // Notifications are ignored
    @MethodHookFor(override = false, method = "sun/management/GarbageCollectorImpl.setNotificationEnabled(Lcom/sun/management/GarbageCollectorMXBean;Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setNotificationEnabled2(Tag tag, GarbageCollectorMXBean bean, GarbageCollectorMXBean arg,
        boolean enabled) {
        // nop
    }

// ------------------------------------------------------------
// GcInfoBuilder
// ------------------------------------------------------------

    @MethodHookFor(override = false, method = "sun/management/GcInfoBuilder.getNumGcExtAttributes(Ljava/lang/management/GarbageCollectorMXBean;)I",
        jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getNumGcExtAttributes(Tag tag, Object gcInfoBuilder /* GcInfoBuilder */, GarbageCollectorMXBean bean) {

        // The extra-attribute count comes from the collector backend found for the bean argument;
        // the GcInfoBuilder argument is not read.
        MemoryManagerMXBeanBackend backend = Backends.getBackend(bean);
        if (backend != null) {
            return ((GarbageCollectorMXBeanBackend) (Object) backend).getNumGcExtAttributes();
        }

        // For an unknown bean, the JMX self-test is told when enabled and
        // UnsupportedOperationException follows in every case. All three GcInfoBuilder hooks end
        // the same way.
        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    @MethodHookFor(override = false, method = "sun/management/GcInfoBuilder.fillGcAttributeInfo(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/String;[C[Ljava/lang/String;)V",
        jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void fillGcAttributeInfo(Tag tag, Object gcInfoBuilder /* GcInfoBuilder */, GarbageCollectorMXBean bean,
        int numAttributes, String[] attributeNames, char[] types, String[] descriptions) {

        // The caller's name, type-code and description arrays are handed to the backend for
        // in-place filling with numAttributes entries; nothing is returned.
        MemoryManagerMXBeanBackend backend = Backends.getBackend(bean);
        if (backend != null) {
            ((GarbageCollectorMXBeanBackend) (Object) backend).fillGcAttributeInfo(numAttributes, attributeNames, types,
                descriptions);
            return;
        }

        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    @MethodHookFor(override = false, method = "sun/management/GcInfoBuilder.getLastGcInfo0(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/Object;[C[Ljava/lang/management/MemoryUsage;[Ljava/lang/management/MemoryUsage;)Lcom/sun/management/GcInfo;",
        jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Object getLastGcInfo(Tag tag, Object gcInfoBuilder /* GcInfoBuilder */, GarbageCollectorMXBean bean,
        int numExtAtts, Object[] extAttValues, char[] extAttTypes, MemoryUsage[] before, MemoryUsage[] after) {

        // The hooked method supplies arrays for attribute values and before/after usage, but this
        // hook does not touch them. It builds the GcInfo from the backend's last GC record
        // instead, and a backend with no record yet gives null.
        MemoryManagerMXBeanBackend backend = Backends.getBackend(bean);
        if (backend != null) {
            Object hostGcInfo = ((GarbageCollectorMXBeanBackend) (Object) backend).getLastGcInfo();
            return newGcInfo(gcInfoBuilder, hostGcInfo);
        }

        BuiltInSelfTest.JMX.failIfEnabled("Unexpected state");
        throw new UnsupportedOperationException();
    }

    /**
     * GcInfo constructor handle, created on the first call to newGcInfo that has a record and kept
     * for later calls.
     */
    private static ConstructorAccess gcInfo;

    /**
     * Copies one host GC record into a guest GcInfo: id, start and end times, per-pool usage
     * before and after, and the extended attribute values. The guest GcInfoBuilder is passed
     * through as the first constructor argument.
     */
    private static Object newGcInfo(Object gcInfoBuilder, Object hostGcInfo) {

        // Returning before the handle is built means the GcInfo class is looked up only once some
        // collector actually has a record.
        if (hostGcInfo == null) {
            return null;
        }

        if (gcInfo == null) {
            gcInfo = new ConstructorAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.<init>(Lsun/management/GcInfoBuilder;JJJ[Ljava/lang/management/MemoryUsage;[Ljava/lang/management/MemoryUsage;[Ljava/lang/Object;)V");
        }

        // Id and times are copied as the backend reports them, with no unit conversion here.
        long index      = GcInfoBackend.getId(hostGcInfo);
        long startTime  = GcInfoBackend.getStartTime(hostGcInfo);
        long endTime    = GcInfoBackend.getEndTime(hostGcInfo);

        // Usage arrays are converted element by element; getMemoryUsage keeps null arrays and null
        // slots as null.
        MemoryUsage[] beforeGc = getMemoryUsage(GcInfoBackend.getMemoryUsageBeforeGc(hostGcInfo));
        MemoryUsage[] afterGc = getMemoryUsage(GcInfoBackend.getMemoryUsageAfterGc(hostGcInfo));
        Object[] extAttributes = GcInfoBackend.extAttributes(hostGcInfo);

        // The argument order must match the constructor descriptor above: builder, three longs,
        // before array, after array, attribute values.
        return gcInfo.newInstance(gcInfoBuilder, index, startTime, endTime, beforeGc, afterGc, extAttributes);
    }

    /**
     * Converts host usage records to java.lang.management.MemoryUsage. A null array gives null,
     * and null slots stay null, so [u0, null, u2] becomes [MemoryUsage, null, MemoryUsage].
     */
    private static MemoryUsage[] getMemoryUsage(MemoryUsageBackend[] backends) {
        if (backends == null) {
            return null;
        }
        MemoryUsage[] usage = new MemoryUsage[backends.length];
        for (int i = 0; i < backends.length; i++) {
            MemoryUsageBackend backend = backends[i];
            if (backend != null) {
                // The MemoryUsage constructor validates its four values and throws
                // IllegalArgumentException for an inconsistent set, such as used larger than
                // committed. Init 16 MB, used 4 MB, committed 8 MB and max -1 (undefined) is
                // accepted.
                usage[i] = new MemoryUsage(backend.getInit(), backend.getUsed(), backend.getCommitted(), backend.getMax());
            }
        }
        return usage;
    }

// ------------------------------------------------------------
// MemoryManagerImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/MemoryManagerImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryManagerMXBean bean) {
        // The same naming scheme as for collectors, with type=MemoryManager and the manager's
        // name.
        return newObjectName("java.lang:type=MemoryManager", bean.getName());
    }

    /**
     * Enter hook for MemoryManagerImpl.getName: known beans get their backend name as a
     * ReturnAction, and unknown ones get Action.NOP.
     */
    @EnterHookFor(override = true, method = "sun/management/MemoryManagerImpl.getName()Ljava/lang/String;")
    public static Action getName(Tag tag, MemoryManagerMXBean bean) {
        MemoryManagerMXBeanBackend backend = Backends
            .getBackend(bean);
        if (backend != null) {
            return new ReturnAction(backend.getName());
        }
        return Action.NOP;
    }

    @MethodHookFor(override = true, method = "sun/management/MemoryManagerImpl.isValid()Z")
    public static boolean isValid(Tag tag, MemoryManagerMXBean bean) {
        MemoryManagerMXBeanBackend backend = Backends.getBackend(bean);
        if (backend != null) {
            return backend.isValid();
        }
        return false;
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryManagerImpl.getMemoryPoolNames()[Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String[] getMemoryPoolNames(Tag tag, MemoryManagerMXBean bean) {
        // An unknown bean gives an empty array rather than null, so callers can iterate the result
        // without a null check.
        MemoryManagerMXBeanBackend backend = Backends
            .getBackend(bean);
        if (backend == null) {
            return new String[0];
        }
        return backend.getMemoryPoolNames();
    }

// ------------------------------------------------------------
// MemoryImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/MemoryImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryMXBean bean) {
        return newObjectName("java.lang:type=Memory");
    }

    /**
     * The MemoryImpl getters read the single shared memoryBackend; the bean argument is never
     * used.
     */
    @MethodHookFor(override = false, method = "sun/management/MemoryImpl.isVerbose()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isVerbose(Tag tag, MemoryMXBean bean) {
        return Backends.memoryBackend.isVerbose();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryUsage getHeapMemoryUsage(Tag tag, MemoryMXBean impl) {
        // A null heap usage from the backend is passed on as null. Otherwise a new MemoryUsage is
        // built on each call, so callers never share one object.
        MemoryUsageBackend usage = Backends.memoryBackend.getHeapMemoryUsage();
        if (usage == null) {
            return null;
        }
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryUsage getNonHeapMemoryUsage(Tag tag, MemoryMXBean impl) {
        // Non-heap usage follows the same null and copy rules as heap usage.
        MemoryUsageBackend usage = Backends.memoryBackend.getNonHeapMemoryUsage();
        if (usage == null) {
            return null;
        }
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryImpl.setVerbose(Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setVerbose(Tag tag, MemoryMXBean bean, boolean value) {
        // Access is checked before the flag changes, as in the class-loading setVerbose hook.
        checkControlAccess();
        Backends.memoryBackend.setVerbose(value);
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryImpl.getObjectPendingFinalizationCount()I")
    public static int getObjectPendingFinalizationCount(Tag tag, MemoryMXBean bean) {
        // The pending-finalization count is whatever the backend reports at call time; nothing is
        // cached.
        return Backends.memoryBackend.getObjectPendingFinalizationCount();
    }

// ------------------------------------------------------------
// MemoryPoolImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/MemoryPoolImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryPoolMXBean bean) {
        // Pool object names take the pool's name from bean.getName(), e.g. Eden gives
        // java.lang:type=MemoryPool,name=Eden.
        return newObjectName("java.lang:type=MemoryPool", bean.getName());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getName(Tag tag, MemoryPoolMXBean bean) {
        // Every MemoryPoolImpl hook starts by casting tag.reference, the backend stored by
        // newMemoryPoolMXBean. Without one, most of them throw UnsupportedOperationException.
        // getMemoryManagerNames, the three usage getters and resetPeakUsage instead give an empty
        // array, null, or do nothing.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.getName();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.isValid()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isValid(Tag tag, MemoryPoolMXBean bean) {
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.isValid();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getType()Ljava/lang/management/MemoryType;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryType getType(Tag tag, MemoryPoolMXBean bean) {
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        // Only an exact match with MemoryType.HEAP.toString() maps to HEAP, and every other string
        // maps to NON_HEAP. A null type makes this equals call throw NullPointerException.
        if (backend.getType().equals(MemoryType.HEAP.toString())) {
            return MemoryType.HEAP;
        }
        return MemoryType.NON_HEAP;
    }

    /**
     * Support flags are forwarded unchanged; the threshold getters and setters below call these
     * hooks first to decide whether to throw.
     */
    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.isCollectionUsageThresholdSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isCollectionUsageThresholdSupported(Tag tag, MemoryPoolMXBean bean) {
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.isCollectionUsageThresholdSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.setUsageThreshold(J)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setUsageThreshold(Tag tag, MemoryPoolMXBean bean, long newThreshold) {
        // Unlike setCollectionUsageThreshold, the control check comes first, and whether a usage
        // threshold is supported is left to the backend.
        checkControlAccess();
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        backend.setUsageThreshold(newThreshold);
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getMemoryManagerNames()[Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String[] getMemoryManagerNames(Tag tag, MemoryPoolMXBean bean) {
        // A pool without a backend reports no managers rather than throwing.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            return new String[0];
        }
        return backend.getMemoryManagerNames();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.isUsageThresholdSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isUsageThresholdSupported(Tag tag, MemoryPoolMXBean bean) {
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.isUsageThresholdSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.isUsageThresholdExceeded()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isUsageThresholdExceeded(Tag tag, MemoryPoolMXBean bean) {
        // Support is tested through the hook method itself, which also throws when the tag holds
        // no backend. The message here appears only when the backend answers false.
        if (!isUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.isUsageThresholdExceeded();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getUsageThreshold()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getUsageThreshold(Tag tag, MemoryPoolMXBean bean) {
        // The same support gate as isUsageThresholdExceeded: an unsupported pool throws before its
        // threshold is read.
        if (!isUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.getUsageThreshold();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getUsageThresholdCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getUsageThresholdCount(Tag tag, MemoryPoolMXBean bean) {
        // The threshold crossing count is gated by support in the same way before the backend is
        // asked.
        if (!isUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.getUsageThresholdCount();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.setCollectionUsageThreshold(J)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setCollectionUsageThreshold(Tag tag, MemoryPoolMXBean bean, long newThreshold) {
        // The support check comes before the control permission check. On a pool without
        // collection-usage thresholds, every caller gets UnsupportedOperationException whatever
        // its permissions.
        if (!isCollectionUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        checkControlAccess();
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        backend.setCollectionUsageThreshold(newThreshold);
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.isCollectionUsageThresholdExceeded()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isCollectionUsageThresholdExceeded(Tag tag, MemoryPoolMXBean bean) {
        // Gated on collection-usage-threshold support, as in setCollectionUsageThreshold, before
        // the backend is read.
        if (!isCollectionUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.isCollectionUsageThresholdExceeded();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getCollectionUsageThreshold()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCollectionUsageThreshold(Tag tag, MemoryPoolMXBean bean) {
        // The same collection-threshold support gate before the current collection threshold is
        // returned.
        if (!isCollectionUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.getCollectionUsageThreshold();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getCollectionUsageThresholdCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCollectionUsageThresholdCount(Tag tag, MemoryPoolMXBean bean) {
        // The same collection-threshold support gate before the crossing count is returned.
        if (!isCollectionUsageThresholdSupported(tag, bean)) {
            throw new UnsupportedOperationException("VM does not support collection usage threshold.");
        }
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            throw new UnsupportedOperationException();
        }
        return backend.getCollectionUsageThresholdCount();
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getUsage()Ljava/lang/management/MemoryUsage;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryUsage getUsage(Tag tag, MemoryPoolMXBean bean) {
        // A missing backend or a missing usage both give null. A present usage is copied into a
        // new MemoryUsage on each call.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            return null;
        }
        MemoryUsageBackend usage = backend.getUsage();
        if (usage == null) {
            return null;
        }
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryUsage getPeakUsage(Tag tag, MemoryPoolMXBean bean) {
        // Peak usage follows the same null and copy rules as getUsage.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            return null;
        }
        MemoryUsageBackend usage = backend.getPeakUsage();
        if (usage == null) {
            return null;
        }
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static MemoryUsage getCollectionUsage(Tag tag, MemoryPoolMXBean bean) {
        // Usage after the last collection follows the same null and copy rules as getUsage.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend == null) {
            return null;
        }
        MemoryUsageBackend usage = backend.getCollectionUsage();
        if (usage == null) {
            return null;
        }
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = false, method = "sun/management/MemoryPoolImpl.resetPeakUsage()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void resetPeakUsage(Tag tag, MemoryPoolMXBean bean) {
        // Control access is checked even when the pool has no backend; after that, a missing
        // backend makes the reset a silent no-op.
        checkControlAccess();
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;
        if (backend != null) {
            backend.resetPeakUsage();
        }
    }

// ------------------------------------------------------------
// RuntimeImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/RuntimeImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, RuntimeMXBean bean) {
        return newObjectName("java.lang:type=Runtime");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.isBootClassPathSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isBootClassPathSupported(Tag tag, RuntimeMXBean bean) {
        // Always true here, so the support check in getBootClassPath never throws.
        return true;
    }

    /**
     * Maps the running JRE to the management specification version. A JRE compatible with ANY_5
     * gives "1.0", and one compatible with ANY_6, ANY_7 or ANY_8 gives "1.2". Any other JRE
     * triggers the VM log assertion and UnsupportedOperationException. Both parameters are
     * ignored, which lets VMManagementImpl_getVersion0 call it with nulls.
     */
    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getManagementSpecVersion()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getManagementVersion(Tag ignoreTag, RuntimeMXBean ignoreBean) {
        JREInfo jreInfo = BootInfo.getJRE();
        // ANY_5 is tested first, so a JRE compatible with several of these constants gets "1.0".
        if (jreInfo.isCompatible(JREInfo.ANY_5)) {
            return "1.0";
        } else if (jreInfo.isCompatible(JREInfo.ANY_6)
            || jreInfo.isCompatible(JREInfo.ANY_7)
            || jreInfo.isCompatible(JREInfo.ANY_8)) {
            return "1.2";
        } else {
            VMLog.__assert(false, "RuntimeMXBean.getManagementSpecVersion() is unknown");
            throw new UnsupportedOperationException("RuntimeMXBean.getManagementSpecVersion() is unknown");
        }
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getName(Tag tag, RuntimeMXBean bean) {
        return Backends.runtimeBackend.getName();
    }

    /**
     * Cache for getInputArguments, filled on the first call that passes the access check and
     * returned unchanged on later calls, so the backend is asked only once.
     */
    private static List<String> inputArguments;

    @SuppressWarnings("deprecation")
    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getInputArguments()Ljava/util/List;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List<String> getInputArguments(Tag tag, RuntimeMXBean bean) {
        // The monitor check runs on every call before the cache is consulted, so a cached list
        // never reaches a caller lacking permission.
        checkMonitorAccess();
        if (inputArguments == null) {
            String[] rawArgs = Backends.runtimeBackend.getInputArguments();
            List<String> args;
            // A null or zero-length backend array both give an empty list; ["-Xmx64m"] gives a
            // one-element list.
            if (rawArgs != null && rawArgs.length > 0) {
                args = Arrays.asList(rawArgs); // TODO: rawArgs.clone()
            } else {
                args = Collections.emptyList();
            }
            // unmodifiable list:
            inputArguments = Collections.<String>unmodifiableList(args);
        }
        return inputArguments;
    }

    /**
     * Start time and uptime come from the runtime backend. The VM name, vendor, version,
     * specification fields and paths below come straight from system properties instead.
     */
    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getStartTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getStartTime(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return Backends.runtimeBackend.getStartTime();
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getUptime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getUptime(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return Backends.runtimeBackend.getUptime();
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getVmName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getVmName(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        // Reads the guest's own System properties, so an unset property gives null and a changed
        // one is seen on the next call.
        return System.getProperty("java.vm.name");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getVmVendor()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getVmVendor(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.vm.vendor");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getVmVersion()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getVmVersion(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.vm.version");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getSpecName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getSpecName(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.vm.specification.name");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getSpecVendor()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getSpecVendor(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.vm.specification.vendor");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getSpecVersion()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getSpecVersion(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.vm.specification.version");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getClassPath()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getClassPath(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.class.path");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getLibraryPath()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getLibraryPath(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return System.getProperty("java.library.path");
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getBootClassPath()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getBootClassPath(Tag tag, RuntimeMXBean bean) {
        // isBootClassPathSupported always answers true, so execution goes on to the monitor check.
        if (!isBootClassPathSupported(tag, bean)) {
            throw new UnsupportedOperationException("Boot class path mechanism is not supported");
        }
        checkMonitorAccess();

        // GetPropertyAction reads sun.boot.class.path inside doPrivileged, so the read is checked
        // against this class's protection domain instead of the caller's. The caller's own rights
        // were checked by checkMonitorAccess just above.
        PrivilegedAction<String> pa = new GetPropertyAction("sun.boot.class.path");
        return AccessController.doPrivileged(pa);
    }

    @MethodHookFor(override = false, method = "sun/management/RuntimeImpl.getSystemProperties()Ljava/util/Map;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Map<String, String> getSystemProperties(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        // Copies the guest's properties into a new HashMap on every call, so changes to the
        // returned map do not reach System properties. propertyNames also lists keys from any
        // defaults table. A non-String key makes the cast throw ClassCastException, and a
        // non-String value comes back from getProperty as null.
        Properties sysProps = System.getProperties();
        Map<String, String> map = new HashMap<String, String>();
        Enumeration<?> keys = sysProps.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = sysProps.getProperty(key);
            map.put(key, value);
        }
        return map;
    }

// ------------------------------------------------------------
// ThreadImpl
// ------------------------------------------------------------

    // package sun.management;

    @MethodHookFor(override = true, method = "sun/management/ThreadImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, ThreadMXBean bean) {
        return newObjectName("java.lang:type=Threading");
    }

    /**
     * The ThreadImpl constructor hook discards its VMManagement argument; every ThreadImpl hook
     * uses the shared threadBackend instead.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.<init>(Lsun/management/VMManagement;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, ThreadMXBean bean, Object param /* VMManagement */) {
        // nop
    }

    /**
     * Capability and enabled flags are forwarded as the thread backend reports them, without any
     * access check.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadContentionMonitoringSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadContentionMonitoringSupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadContentionMonitoringSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isCurrentThreadCpuTimeSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isCurrentThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isCurrentThreadCpuTimeSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadCpuTimeSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadCpuTimeSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isObjectMonitorUsageSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isObjectMonitorUsageSupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isObjectMonitorUsageSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isSynchronizerUsageSupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isSynchronizerUsageSupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isSynchronizerUsageSupported();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadContentionMonitoringEnabled()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadContentionMonitoringEnabled();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadCpuTimeEnabled()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadCpuTimeEnabled();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getTotalStartedThreadCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalStartedThreadCount(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getTotalStartedThreadCount();
    }

    /**
     * Hooked for ThreadImpl.getThreadCount and forwarded to the backend's getThreadCount, despite
     * the method's own name.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadCount()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getLiveThreadCount(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getThreadCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getPeakThreadCount()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getPeakThreadCount(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getPeakThreadCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getDaemonThreadCount()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getDaemonThreadCount(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getDaemonThreadCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getAllThreadIds()[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] getAllThreadIds(Tag tag, ThreadMXBean bean) {
        // Listing thread ids needs ManagementPermission("monitor") when a SecurityManager is
        // installed; the check comes before the backend call.
        checkMonitorAccess();
        return Backends.threadBackend.getAllThreadIds();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.setThreadContentionMonitoringEnabled(Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean impl, boolean enable) {
        // The control permission is checked before the backend flag changes, so a refused caller
        // leaves contention monitoring as it was.
        checkControlAccess();
        Backends.threadBackend.setThreadContentionMonitoringEnabled(enable);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getCurrentThreadCpuTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCurrentThreadCpuTime(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getCurrentThreadCpuTime();
    }

    /**
     * CPU and user time queries for one id or an id array are forwarded unchanged, so any id is
     * passed to the backend as given.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadCpuTime(J)J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getThreadCpuTime(Tag tag, ThreadMXBean bean, long id) {
        return Backends.threadBackend.getThreadCpuTime(id);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadCpuTime([J)[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] getThreadCpuTime(Tag tag, ThreadMXBean bean, long[] ids) {
        return Backends.threadBackend.getThreadCpuTime(ids);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getCurrentThreadUserTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCurrentThreadUserTimeImpl(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.getCurrentThreadUserTime();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadUserTime(J)J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getThreadUserTime(Tag tag, ThreadMXBean bean, long id) {
        return Backends.threadBackend.getThreadUserTime(id);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadUserTime([J)[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] getThreadUserTime(Tag tag, ThreadMXBean bean, long[] ids) {
        return Backends.threadBackend.getThreadUserTime(ids);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.setThreadCpuTimeEnabled(Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean, boolean enable) {
        // The same control check as for contention monitoring, ahead of the CPU-time flag change.
        checkControlAccess();
        Backends.threadBackend.setThreadCpuTimeEnabled(enable);
    }

    /**
     * Both deadlock searches forward the backend's id array directly.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.findMonitorDeadlockedThreads()[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] findMonitorDeadlockedThreads(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.findMonitorDeadlockedThreads();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.findDeadlockedThreads()[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] findDeadlockedThreadsImpl(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.findDeadlockedThreads();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.resetPeakThreadCount()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void resetPeakThreadCount(Tag tag, ThreadMXBean bean) {
        Backends.threadBackend.resetPeakThreadCount();
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id) {
        // Wraps id into a one-element array and asks the array form with maxDepth 0, then takes
        // slot 0. For example, id 7 becomes [7], and the result is infos[0], which is null when
        // the backend had no entry for 7.
        long ids[] = new long[1];
        ids[0] = id;
        ThreadInfo[] infos = getThreadInfo(tag, bean, ids, 0);
        // This relies on the backend returning one element for the single requested id.
        return infos[0];
    }

    /**
     * The same wrapping as the single-id hook, but the caller's maxDepth is passed through.
     */
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id, int maxDepth) {
        long ids[] = new long[1];
        ids[0] = id;
        ThreadInfo[] infos = getThreadInfo(tag, bean, ids, maxDepth);
        return infos[0];
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean bean, long[] ids) {
        // The id-array form without a depth delegates with maxDepth 0, so the monitor check and
        // conversion happen in one place.
        return getThreadInfo(tag, bean, ids, 0);
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean impl, long[] ids, int maxDepth) {
        // Monitor permission is checked before the backend is asked. The result array has the
        // backend's length, and each slot becomes a new tag-linked ThreadInfo or null.
        checkMonitorAccess();
        ThreadInfoBackend[] infoBackend = Backends.threadBackend.getThreadInfo(ids, maxDepth);
        ThreadInfo[] infos = new ThreadInfo[infoBackend.length];
        for (int i = 0; i < infoBackend.length; i++) {
            infos[i] = newThreadInfo(infoBackend[i]);
        }
        return infos;
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo[] getThreadInfoImpl(Tag tag, ThreadMXBean bean, long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {
        // The locked-monitors/synchronizers variant converts each backend entry with
        // newThreadInfo, keeping null slots null; the flags go to the backend unchanged.
        ThreadInfoBackend[] infoBackends = Backends.threadBackend.getThreadInfo(ids, lockedMonitors, lockedSynchronizers);
        ThreadInfo[] infos = new ThreadInfo[infoBackends.length];
        for (int i = 0; i < infoBackends.length; i++) {
            infos[i] = newThreadInfo(infoBackends[i]);
        }
        return infos;
    }

    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static ThreadInfo[] dumpAllThreadsImpl(Tag tag, ThreadMXBean bean, boolean lockedMonitors, boolean lockedSynchronizers) {
        // A null result from the backend is returned as null rather than as an empty array.
        ThreadInfoBackend[] infoBackends = Backends.threadBackend.dumpAllThreads(lockedMonitors, lockedSynchronizers);
        ThreadInfo[] threadInfo = null;
        if (infoBackends != null) {
            threadInfo = new ThreadInfo[infoBackends.length];
            for (int i = 0; i < infoBackends.length; i++) {
                ThreadInfoBackend backend = infoBackends[i];
                // Null entries inside a non-null result stay null in the returned array.
                if (backend != null) {
                    threadInfo[i] = newThreadInfo(infoBackends[i]);
                }
            }
        }
        return threadInfo;
    }

    // com.sun.management API
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadAllocatedMemoryEnabled()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadAllocatedMemoryEnabled(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadAllocatedMemoryEnabled();
    }

    // com.sun.management API
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.isThreadAllocatedMemorySupported()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean isThreadAllocatedMemorySupported(Tag tag, ThreadMXBean bean) {
        return Backends.threadBackend.isThreadAllocatedMemorySupported();
    }

    // com.sun.management API
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadAllocatedBytes(J)J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getThreadAllocatedBytes(Tag tag, ThreadMXBean bean, long id) {
        return Backends.threadBackend.getThreadAllocatedBytes(id);
    }

    // com.sun.management API
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.getThreadAllocatedBytes([J)[J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long[] getThreadAllocatedBytes(Tag tag, ThreadMXBean bean, long[] ids) {
        return Backends.threadBackend.getThreadAllocatedBytes(ids);
    }

    // com.sun.management API
    @MethodHookFor(override = false, method = "sun/management/ThreadImpl.setThreadAllocatedMemoryEnabled(Z)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void setThreadAllocatedMemoryEnabled(Tag tag, ThreadMXBean bean, boolean enable) {
        Backends.threadBackend.setThreadAllocatedMemoryEnabled(enable);
    }

// ------------------------------------------------------------
// initOptionalSupportFields
// ------------------------------------------------------------

    /**
     * Initialize the optional support fields in this VMManagement implementation.
     */
    @MethodHookFor(override = false, method = "sun/management/VMManagementImpl.initOptionalSupportFields()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void initOptionalSupportFields(Tag tag, Object vmImpl) {
        // nop
    }

// ------------------------------------------------------------
// com.sun.management.OperatingSystem (Windows)
// ------------------------------------------------------------

    /**
     * com.sun.management.OperatingSystem:  public long getCommittedVirtualMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getCommittedVirtualMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getCommittedVirtualMemorySizeWindows(Tag tag, OperatingSystemMXBean bean) {
        // The Windows hook for committed virtual memory shares getCommittedVirtualMemorySize0 with
        // the Unix and OperatingSystemImpl variants, so all three report the same backend value.
        return getCommittedVirtualMemorySize0(tag, bean);
    }

    /**
     * com.sun.management.OperatingSystem: public long getTotalSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getTotalSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getTotalSwapSpaceSizeWindows(Tag tag, OperatingSystemMXBean bean) {
        // Windows swap, physical memory and process CPU values go straight to the operating-system
        // backend, as do the CPU loads of the Java 7 hooks below.
        return Backends.operatingSystemBackend.getTotalSwapSpaceSize();
    }

    /**
     * com.sun.management.OperatingSystem: public long getFreeSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getFreeSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getFreeSwapSpaceSizeWindows(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getFreeSwapSpaceSize();
    }

    /**
     * com.sun.management.OperatingSystem:  public long getProcessCpuTime()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getProcessCpuTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getProcessCpuTimeWindows(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getProcessCpuTime();
    }

    /**
     * com.sun.management.OperatingSystem:  public long getFreePhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getFreePhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getFreePhysicalMemorySizeWindows(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getFreePhysicalMemorySize();
    }

    /**
     * com.sun.management.OperatingSystem:  public long getTotalPhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getTotalPhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static long getTotalPhysicalMemorySizeWindows(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getTotalPhysicalMemorySize();
    }

    // JDK 7

    /**
     * com.sun.management.OperatingSystem:  public double getSystemCpuLoad()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getSystemCpuLoad()D",
        jre = { JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static double getSystemCpuLoadWindows(Tag tag, OperatingSystemMXBean bean) {
        // Declared for Java 7 only, unlike the Unix counterpart, which lists JRE versions 4 to 8.
        return Backends.operatingSystemBackend.getSystemCpuLoad();
    }

    /**
     * com.sun.management.OperatingSystem:  public double getProcessCpuLoad()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.getProcessCpuLoad()D",
        jre = { JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static double getProcessCpuLoadWindows(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getProcessCpuLoad();
    }

// ------------------------------------------------------------
// OperatingSystemImpl
// ------------------------------------------------------------

    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, OperatingSystemMXBean bean) {
        // The name is fixed because there is only one operating-system bean.
        return newObjectName("java.lang:type=OperatingSystem");
    }

    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getName(Tag tag, OperatingSystemMXBean bean) {
        // OS name, architecture and version come from the guest's os.* system properties, not from
        // the backend.
        return System.getProperty("os.name");
    }

    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getArch()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getArch(Tag tag, OperatingSystemMXBean bean) {
        return System.getProperty("os.arch");
    }

    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getVersion()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getVersion(Tag tag, OperatingSystemMXBean bean) {
        return System.getProperty("os.version");
    }

    /**
     * sun/management/OperatingSystemImpl: public double getSystemLoadAverage()
     */
    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getSystemLoadAverage()D",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static double getSystemLoadAverage(Tag tag, OperatingSystemMXBean bean) {
        // The load average is the one value among these base OperatingSystemImpl getters that
        // comes from the backend.
        return Backends.operatingSystemBackend.getSystemLoadAverage();
    }

    /**
     * sun/management/OperatingSystemImpl: public int getAvailableProcessors()
     */
    @MethodHookFor(override = true, method = "sun/management/OperatingSystemImpl.getAvailableProcessors()I",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static int getAvailableProcessors(Tag tag, OperatingSystemMXBean bean) {
        // The processor count comes from Runtime.availableProcessors of the running VM, not from
        // the backend.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * com.sun.management.UnixOperatingSystem:  public long getCommittedVirtualMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getCommittedVirtualMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getCommittedVirtualMemorySize(Tag tag, OperatingSystemMXBean bean) {
        // Each UnixOperatingSystem hook forwards to its OperatingSystemImpl counterpart with the 0
        // suffix, which reads the backend, so each pair returns identical values.
        return getCommittedVirtualMemorySize0(tag, bean);
    }

    /**
     * sun.management.OperatingSystemImpl: public long getCommittedVirtualMemorySize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getCommittedVirtualMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getCommittedVirtualMemorySize0(Tag tag, OperatingSystemMXBean bean) {
        // Shared implementation for the Windows, Unix and OperatingSystemImpl committed-memory
        // hooks.
        return Backends.operatingSystemBackend.getCommittedVirtualMemorySize();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long getTotalSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getTotalSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getTotalSwapSpaceSize(Tag tag, OperatingSystemMXBean bean) {
        return getTotalSwapSpaceSize0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getTotalSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getTotalSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalSwapSpaceSize0(Tag tag, OperatingSystemMXBean bean) {
        // The swap and physical-memory sizes in this group are read fresh from the backend on each
        // call.
        return Backends.operatingSystemBackend.getTotalSwapSpaceSize();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long getFreeSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getFreeSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getFreeSwapSpaceSize(Tag tag, OperatingSystemMXBean bean) {
        return getFreeSwapSpaceSize0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getFreeSwapSpaceSize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getFreeSwapSpaceSize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getFreeSwapSpaceSize0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getFreeSwapSpaceSize();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long  getProcessCpuTime()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getProcessCpuTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getProcessCpuTime(Tag tag, OperatingSystemMXBean bean) {
        return getProcessCpuTime0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long  getProcessCpuTime()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getProcessCpuTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getProcessCpuTime0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getProcessCpuTime();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long getFreePhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getFreePhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getFreePhysicalMemorySize(Tag tag, OperatingSystemMXBean bean) {
        return getFreePhysicalMemorySize0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getFreePhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getFreePhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getFreePhysicalMemorySize0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getFreePhysicalMemorySize();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long getTotalPhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getTotalPhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getTotalPhysicalMemorySize(Tag tag, OperatingSystemMXBean bean) {
        return getTotalPhysicalMemorySize0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getTotalPhysicalMemorySize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getTotalPhysicalMemorySize()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getTotalPhysicalMemorySize0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getTotalPhysicalMemorySize();
    }

    /**
     * com.sun.management.UnixOperatingSystem:  public long getOpenFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getOpenFileDescriptorCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getOpenFileDescriptorCount(Tag tag, OperatingSystemMXBean bean) {
        return getOpenFileDescriptorCount0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getOpenFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getOpenFileDescriptorCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getOpenFileDescriptorCount0(Tag tag, OperatingSystemMXBean bean) {
        // The file descriptor counts come from the backend even though the annotation also lists
        // Windows for this OperatingSystemImpl variant.
        return Backends.operatingSystemBackend.getOpenFileDescriptorCount();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public long getMaxFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getMaxFileDescriptorCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static long getMaxFileDescriptorCount(Tag tag, OperatingSystemMXBean bean) {
        return getMaxFileDescriptorCount0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public long getMaxFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getMaxFileDescriptorCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static long getMaxFileDescriptorCount0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getMaxFileDescriptorCount();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public double getSystemCpuLoad()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.getSystemCpuLoad()D",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static double getSystemCpuLoad(Tag tag, OperatingSystemMXBean bean) {
        return getSystemCpuLoad0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public double getSystemCpuLoad()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getSystemCpuLoad()D",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static double getSystemCpuLoad0(Tag tag, OperatingSystemMXBean bean) {
        // The system and process CPU loads are returned as the backend computes them; no scaling
        // happens here.
        return Backends.operatingSystemBackend.getSystemCpuLoad();
    }

    /**
     * com.sun.management.UnixOperatingSystem: public double getProcessCpuLoad()
     */
    @MethodHookFor(override = false,
        method = "com/sun/management/UnixOperatingSystem.getProcessCpuLoad()D",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static double getProcessCpuLoad(Tag tag, OperatingSystemMXBean bean) {
        return getProcessCpuLoad0(tag, bean);
    }

    /**
     * sun/management/OperatingSystemImpl: public double getProcessCpuLoad()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.getProcessCpuLoad()D",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static double getProcessCpuLoad0(Tag tag, OperatingSystemMXBean bean) {
        return Backends.operatingSystemBackend.getProcessCpuLoad();
    }

// ------------------------------------------------------------
// Various initialization
// ------------------------------------------------------------

    /**
     * com.sun.management.OperatingSystem (Windows):
     * <p/>
     * private static native void initialize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/OperatingSystem.initialize()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
        os = OSInfo.WINDOWS)
    public static void windowsInit(Tag tag, Class<?> clazz) {
        // nop
    }

    /**
     * com.sun.management.UnixOperatingSystem:
     * <p/>
     * private static native void initialize()
     */
    @MethodHookFor(override = false, method = "com/sun/management/UnixOperatingSystem.initialize()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS })
    public static void unixInit(Tag tag, Class ignore) {
        // nop
    }

    /**
     * sun/management/OperatingSystemImpl:
     * <p/>
     * private static native void initialize()
     */
    @MethodHookFor(override = false, method = "sun/management/OperatingSystemImpl.initialize()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void osInit(Tag tag, Class ignore) {
        // nop
    }

    /**
     * sun/management/Flag: static initializer
     */
    @MethodHookFor(override = false, method = "sun/management/Flag.<clinit>()V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void initializeFlag(Tag tag, Class ignore) {
        // nop
    }


    /**
     * The extended platform component contributes no MXBeans. The list is empty, and the single
     * lookup below returns null for any interface.
     */
    @MethodHookFor(override = false, method = "sun/management/ExtendedPlatformComponent.getMXBeans()Ljava/util/List;",
            jre = { JREInfo.ORACLE_8 },
            os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static List getMXBeans(Tag tag, Class ignore) {
        return Collections.emptyList();
    }

    @MethodHookFor(override = false, method = "sun/management/ExtendedPlatformComponent.getMXBean(Ljava/lang/Class;)Ljava/lang/management/PlatformManagedObject;",
            jre = { JREInfo.ORACLE_8 },
            os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Object getMXBean(Tag tag, Class ignore, Class mxbeanInterface) {
        return null;
    }

    /**
     * Does nothing, like the other initialize hooks; its annotation gives only ANY_8 and no OS
     * list.
     */
    @MethodHookFor(method = "sun/management/OperatingSystemImpl.initialize0()V",
            jre = {JREInfo.ANY_8})
    public static void initialize0(Tag tag, Class<?> clazz) {
        //nop
    }

// ------------------------------------------------------------
// ThreadInfo
// ------------------------------------------------------------

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getThreadId()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getThreadId(Tag tag, ThreadInfo info) {
        // Each ThreadInfo enter hook reads the ThreadInfoBackend that newThreadInfo placed in
        // tag.reference and returns its value as a ReturnAction. A ThreadInfo not created by
        // newThreadInfo has no backend and gets Action.NOP.
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getThreadId());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getThreadName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getThreadName(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getThreadName());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getThreadState()Ljava/lang/Thread$State;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getThreadState(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        // The backend reports the state by name. Enum.valueOf needs the exact constant name, e.g.
        // "TIMED_WAITING", and throws IllegalArgumentException for any other text and
        // NullPointerException for null.
        String stateName = backend.getThreadState();
        return new ReturnAction(Enum.valueOf(Thread.State.class, stateName));
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getBlockedTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getBlockedTime(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getBlockedTime());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getBlockedCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getBlockedCount(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getBlockedCount());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getWaitedTime()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getWaitedTime(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getWaitedTime());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getWaitedCount()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getWaitedCount(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getWaitedCount());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockInfo()Ljava/lang/management/LockInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockInfo(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        // The backend lock is wrapped in a guest LockInfo. The result is null when the backend has
        // no lock or the LockInfo constructor handle is unsupported.
        return new ReturnAction(newLockInfo(backend.getLockInfo()));
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockName(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getLockName());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockOwnerId()J",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockOwnerId(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        // The owner id and name are taken from the backend as is; the toString hook below prints
        // the owner part only when the name is non-null.
        return new ReturnAction(backend.getLockOwnerId());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockOwnerName()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockOwnerName(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getLockOwnerName());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getStackTrace()[Ljava/lang/StackTraceElement;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getStackTrace(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.getStackTraceForGuest());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.isSuspended()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action isSuspended(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.isSuspended());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.isInNative()Z",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action isInNative(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        return new ReturnAction(backend.isInNative());
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockedMonitors()[Ljava/lang/management/MonitorInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockedMonitors(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        // Converted through newMonitorInfos, so the caller gets null when the backend has no list
        // or the MonitorInfo constructor is unsupported.
        return new ReturnAction(newMonitorInfos(backend.getLockedMonitors()));
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.getLockedSynchronizers()[Ljava/lang/management/LockInfo;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action getLockedSynchronizers(Tag tag, ThreadInfo info) {
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }
        // The same rule for synchronizers through newLockInfos.
        return new ReturnAction(newLockInfos(backend.getLockedSynchronizers()));
    }

    @EnterHookFor(override = false, method = "java/lang/management/ThreadInfo.toString()Ljava/lang/String;",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static Action toString(Tag tag, ThreadInfo info) {
        // Formats the thread like a thread-dump entry. Values are read back through the ThreadInfo
        // accessors, and the optional parts (lock info, locked monitors, synchronizers) go through
        // reflective handles that give null or -1 when the running JRE lacks those methods.
        ThreadInfoBackend backend = (ThreadInfoBackend) tag.reference;
        if (backend == null) {
            return Action.NOP;
        }

        StackTraceElement[] stackTrace = info.getStackTrace();
        Object[] lockedMonitors = getLockedMonitors(info);

        // Header line: quoted name, Id and state, e.g. "worker" Id=12 BLOCKED. Optional lock,
        // owner, suspended and native notes follow on the same line.
        StringBuilder sb = new StringBuilder("\"" + info.getThreadName() + "\"" +
            " Id=" + info.getThreadId() + " " +
            info.getThreadState());
        if (info.getLockName() != null) {
            sb.append(" on " + info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"" + info.getLockOwnerName() +
                "\" Id=" + info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (info.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        // Prints at most MAX_FRAMES frames. i is declared outside the loop so the check after it
        // can tell whether frames were cut off.
        for (; i < stackTrace.length && i < MAX_FRAMES; i++) {
            StackTraceElement ste = stackTrace[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // Only the top frame gets the blocked/waiting line, and only when lock info is
            // available. WAITING and TIMED_WAITING share the wording, and other states add
            // nothing.
            if (i == 0 && getLockInfo(info) != null) {
                Thread.State ts = info.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + getLockInfo(info));
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + getLockInfo(info));
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + getLockInfo(info));
                        sb.append('\n');
                        break;
                    default:
                        break;
                }
            }

            // A monitor is printed under the frame whose index equals its locked stack depth. When
            // the depth method is unavailable, getLockedStackDepth gives -1, which matches no
            // frame, so no locked lines appear. Monitors deeper than the last printed frame are
            // not shown.
            if (lockedMonitors != null) {
                for (Object monitorInfo : lockedMonitors) {
                    if (getLockedStackDepth(monitorInfo) == i) {
                        sb.append("\t-  locked ").append(monitorInfo);
                        sb.append('\n');
                    }
                }
            }
        }
        // With 10 frames the loop stops at i = 8 and this adds the ellipsis line; with 3 frames i
        // ends at 3 and nothing is added.
        if (i < stackTrace.length) {
            sb.append("\t...");
            sb.append('\n');
        }

        // Synchronizers are counted and listed only when there is at least one. A non-null empty
        // array still adds a blank line, and a null array, when the method is unavailable, adds
        // nothing.
        Object[] locks = getLockedSynchronizers(info);
        if (locks != null) {
            if (locks.length > 0) {
                sb.append("\n\tNumber of locked synchronizers = " + locks.length);
                sb.append('\n');
                for (Object lockInfo : locks) {
                    sb.append("\t- ").append(lockInfo);
                    sb.append('\n');
                }
            }
            sb.append('\n');
        }

        // The finished text goes back to the caller as a ReturnAction; no part of it is cached.
        return new ReturnAction(sb.toString());
    }

// ------------------------------------------------------------
// MemoryManagerImpl / GarbageCollectorImpl Utilities
// ------------------------------------------------------------

    private static MemoryManagerMXBean newMemoryManager(MemoryManagerMXBeanBackend backend) {
        // Chooses the bean kind by backend type: collector backends become GarbageCollectorMXBean
        // beans, and all others plain MemoryManagerMXBean beans. Casting through Object lets the
        // instanceof test and the downcast compile regardless of the static relation between the
        // two backend types.
        if ((Object) backend instanceof GarbageCollectorMXBeanBackend) {
            return newGarbageCollectorMXBean((GarbageCollectorMXBeanBackend) (Object) backend);
        } else {
            return newMemoryManagerMXBean(backend);
        }
    }

    /**
     * Collector bean class handles, tried in the order newGarbageCollectorMXBean lists them; only
     * the Java 5 path uses a constructor.
     */
    private static ObjectAccess<GarbageCollectorMXBean> oracleGarbageCollectorBeanAccess =
        new ObjectAccess(BuiltInSelfTest.JMX, "sun/management/GarbageCollectorImpl");

    private static ConstructorAccess<GarbageCollectorMXBean> oracleGarbageCollectorBeanAccessConstructor =
        new ConstructorAccess(BuiltInSelfTest.JMX, "sun/management/GarbageCollectorImpl.<init>(Ljava/lang/String;)V");

    private static ObjectAccess<GarbageCollectorMXBean> ibmGarbageCollectorBeanAccess =
        new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/GarbageCollectorMXBeanImpl");

    private static ObjectAccess<GarbageCollectorMXBean> ibmGarbageCollectorBeanAccess_internal =
        new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl");

    /**
     * Creates the guest bean for one collector backend without linking the two here. Backends
     * stores the pair in managersToBackends, and the collector hooks look the bean up there rather
     * than reading a tag.
     */
    private static GarbageCollectorMXBean newGarbageCollectorMXBean(GarbageCollectorMXBeanBackend backend) {

        // TODO: support other JREs / VMs

        if (BootInfo.getJRE().isJava6Plus() && oracleGarbageCollectorBeanAccess.isSupported()) {
            GarbageCollectorMXBean bean = oracleGarbageCollectorBeanAccess.allocateInstance();
            // Needed because this bean is allocated without a constructor, just as in the pool
            // case.
            initNotificationEmittedSupport(bean);
            return bean;

        } else if (BootInfo.getJRE().isJava5Minus() && oracleGarbageCollectorBeanAccessConstructor.isSupported()) {
            // Java 5 and earlier: the bean is constructed with the backend name, the only branch
            // that gives the bean its name directly.
            return oracleGarbageCollectorBeanAccessConstructor.newInstance(backend.getName());

        } else if (ibmGarbageCollectorBeanAccess.isSupported()) {
            GarbageCollectorMXBean bean = ibmGarbageCollectorBeanAccess.allocateInstance();
            initDynamicBeanInfo(bean, GarbageCollectorMXBean.class);
            return bean;

        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && ibmGarbageCollectorBeanAccess_internal.isSupported()) {
            // Specific for IBM Java 8
            GarbageCollectorMXBean bean = ibmGarbageCollectorBeanAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, GarbageCollectorMXBean.class);
            return bean;

        } else {
            // No handle matched. The JMX self-test is told when enabled, then
            // UnsupportedOperationException aborts the Backends initialiser that called this
            // method.
            BuiltInSelfTest.JMX.failIfEnabled("Unsupported bean type for '" + backend + "'");
            throw new UnsupportedOperationException("Unsupported GarbageCollectorMXBean");
        }
    }

    /**
     * The same four candidates as for collectors, for plain memory manager beans.
     */
    private static ObjectAccess<MemoryManagerMXBean> oracleMemoryManagerBeanAccess = new ObjectAccess(BuiltInSelfTest.JMX, "sun/management/MemoryManagerImpl");

    private static ConstructorAccess<MemoryManagerMXBean> oracleMemoryManagerBeanAccessConstructor = new ConstructorAccess(BuiltInSelfTest.JMX, "sun/management/MemoryManagerImpl.<init>(Ljava/lang/String;)V");

    private static ObjectAccess<MemoryManagerMXBean> ibmMemoryManagerBeanAccess = new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryManagerMXBeanImpl");

    private static ObjectAccess<MemoryManagerMXBean> ibmMemoryManagerBeanAccess_internal = new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl");

    /**
     * Mirrors newGarbageCollectorMXBean for managers that are not collectors, with the same branch
     * order, setup calls and fallback.
     */
    private static MemoryManagerMXBean newMemoryManagerMXBean(MemoryManagerMXBeanBackend backend) {

        // TODO: support other JREs / VMs

        if (BootInfo.getJRE().isJava6Plus() && oracleMemoryManagerBeanAccess.isSupported()) {
            MemoryManagerMXBean bean = oracleMemoryManagerBeanAccess.allocateInstance();
            initNotificationEmittedSupport(bean);
            return bean;

        } else if (BootInfo.getJRE().isJava5Minus() && oracleMemoryManagerBeanAccessConstructor.isSupported()) {
            // As for collectors, the Java 5 constructor receives the backend name.
            return oracleMemoryManagerBeanAccessConstructor.newInstance(backend.getName());

        } else if (ibmMemoryManagerBeanAccess.isSupported()) {
            MemoryManagerMXBean bean = ibmMemoryManagerBeanAccess.allocateInstance();
            initDynamicBeanInfo(bean, MemoryManagerMXBean.class);
            return bean;

        } else if (BootInfo.getJRE().isIBM() && BootInfo.getJRE().isJava8Plus() && ibmMemoryManagerBeanAccess_internal.isSupported()) {
            MemoryManagerMXBean bean = ibmMemoryManagerBeanAccess_internal.allocateInstance();
            initDynamicBeanInfo(bean, MemoryManagerMXBean.class);
            return bean;

        } else {
            BuiltInSelfTest.JMX.failIfEnabled("Unsupported bean type for '" + backend + "'");
            throw new UnsupportedOperationException("Unsupported MemoryManagerMXBean");
        }
    }

    /**
     * Reflective handles for the LockInfo and MonitorInfo constructors and for ThreadInfo and
     * MonitorInfo methods. Each isSupported result decides whether the helpers below build objects
     * or return null, or -1 for the depth.
     */
    private static ConstructorAccess lockInfoConstructor = new ConstructorAccess(BuiltInSelfTest.JMX, "java/lang/management/LockInfo.<init>(Ljava/lang/String;I)V");

    private static ObjectAccess lockInfoObject = new ObjectAccess(BuiltInSelfTest.JMX, "java/lang/management/LockInfo");

    private static ConstructorAccess monitorInfoConstructor = new ConstructorAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo.<init>(Ljava/lang/String;IILjava/lang/StackTraceElement;)V");

    private static ObjectAccess monitorInfoObject = new ObjectAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo");

    private static MethodAccess monitorInfoGetLockedStackDepth = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/MonitorInfo.getLockedStackDepth()I");

    private static MethodAccess threadInfoGetLockedMonitors = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockedMonitors()[Ljava/lang/management/MonitorInfo;");

    private static MethodAccess threadInfoGetLockedSynchronizers = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockedSynchronizers()[Ljava/lang/management/LockInfo;");

    private static MethodAccess threadInfoGetLockInfo = new MethodAccess(BuiltInSelfTest.JMX, "java/lang/management/ThreadInfo.getLockInfo()Ljava/lang/management/LockInfo;");

    /**
     * Builds a guest MonitorInfo array of the same length as backends through the reflective
     * constructor; null input or an unsupported constructor gives null. Each element is read
     * without a check, so elements are expected to be non-null.
     */
    public static Object[] newMonitorInfos(MonitorInfoBackend[] backends) {
        if (backends != null && monitorInfoConstructor.isSupported()) {
            // Allocated through the MonitorInfo handle rather than as new Object[], with one slot
            // per backend entry.
            Object[] infos = monitorInfoObject.allocateArray(backends.length);
            for (int i = 0; i < backends.length; i++) {
                MonitorInfoBackend backend = backends[i];
                infos[i] = monitorInfoConstructor.newInstance(backend.getClassName(), backend.getIdentityHashCode(), backend.getLockedStackDepth(), backend.getLockedStackFrame());
            }
            return infos;
        }
        return null;
    }

    /**
     * Converts one backend lock to a guest LockInfo from its class name and identity hash code; a
     * null backend or an unsupported constructor gives null.
     */
    private static Object newLockInfo(LockInfoBackend backend) {
        if (backend != null && lockInfoConstructor.isSupported()) {
            return lockInfoConstructor.newInstance(backend.getClassName(), backend.getIdentityHashCode());
        }
        return null;
    }

    /**
     * Array form of newLockInfo. Null slots stay null because newLockInfo returns null for them,
     * unlike newMonitorInfos.
     */
    public static Object[] newLockInfos(LockInfoBackend[] backends) {
        if (backends != null && lockInfoConstructor.isSupported()) {
            Object[] infos = lockInfoObject.allocateArray(backends.length);
            for (int i = 0; i < backends.length; i++) {
                infos[i] = newLockInfo(backends[i]);
            }
            return infos;
        }
        return null;
    }

    /**
     * Reflective call to ThreadInfo.getLockedMonitors, used by the toString hook; gives null when
     * the handle is unsupported.
     */
    private static Object[] getLockedMonitors(ThreadInfo info) {
        if (!threadInfoGetLockedMonitors.isSupported()) {
            return null;
        } else {
            return (Object[]) threadInfoGetLockedMonitors.invoke(info);
        }
    }

    /**
     * Gives -1 when the method is unavailable, a value that no frame index in toString can equal.
     */
    private static int getLockedStackDepth(Object monitorInfo) {
        if (!monitorInfoGetLockedStackDepth.isSupported()) {
            return -1;
        } else {
            return monitorInfoGetLockedStackDepth.invokeInt(monitorInfo);
        }
    }

    /**
     * Reflective ThreadInfo.getLockedSynchronizers; null when unsupported, which makes toString
     * skip the synchronizer section.
     */
    private static Object[] getLockedSynchronizers(ThreadInfo info) {
        if (!threadInfoGetLockedSynchronizers.isSupported()) {
            return null;
        } else {
            return (Object[]) threadInfoGetLockedSynchronizers.invoke(info);
        }
    }

    /**
     * Reflective ThreadInfo.getLockInfo; null when unsupported, which makes toString skip the
     * blocked/waiting line.
     */
    private static Object getLockInfo(ThreadInfo info) {
        if (!threadInfoGetLockInfo.isSupported()) {
            return null;
        } else {
            return threadInfoGetLockInfo.invoke(info);
        }
    }

// ------------------------------------------------------------
// Access
// ------------------------------------------------------------

    public static OperatingSystemMXBeanBackend getOperatingSystemMXBeanBackend() {
        // These access methods give other host code the same backend instances that the hooks use.
        return Backends.operatingSystemBackend;
    }

    public static GarbageCollectorMXBeanBackend getGarbageCollectorMXBeanBackend(GarbageCollectorMXBean bean) {
        // Gives null for a bean not in managersToBackends; otherwise the mapped backend is cast to
        // the collector type.
        return (GarbageCollectorMXBeanBackend) Backends.managersToBackends.get(bean);
    }

    public static RuntimeMXBeanBackend getRuntimeMXBeanBackend() {
        return Backends.runtimeBackend;
    }

    public static MemoryMXBeanBackend getMemoryMXBeanBackend() {
        return Backends.memoryBackend;
    }

    public static ThreadMXBeanBackend getThreadMXBeanBackend() {
        return Backends.threadBackend;
    }

    /**
     * Answers the container-support question for the cgroup v1 Metrics class from the
     * operating-system backend's static method; the class argument is ignored.
     */
    @MethodHookFor(override = false, method = "jdk/internal/platform/cgroupv1/Metrics.isUseContainerSupport()Z")
    public static boolean isUseContainerSupport(Tag tag, Class ignore) {
        return OperatingSystemMXBeanBackend.isUseContainerSupport();
    }
}
