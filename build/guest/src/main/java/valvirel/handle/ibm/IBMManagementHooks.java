/*
 * Replaces the methods of the com.ibm.lang.management bean implementations with static hooks that
 * serve management data from backends instead of the beans' own code. Most hooks forward the tag
 * and bean to ManagementHooks, or fetch a shared backend from it, and return that result
 * unchanged. Per-instance state lives only in tag.reference: exit hooks on the
 * ProcessorMXBeanImpl, UnixExtendedOperatingSystem and JvmCpuMonitor constructors store a backend
 * there, the hypervisor hooks attach one on first call, and getBackend reads it back. Reflective
 * accessors are needed to move ProcessorUsage, MemoryUsage and SysinfoCpuTime values in and out.
 * The getter accessors come from __init_class, and the constructor accessors from initAccess,
 * which every retrieve hook calls before building a result. The notification loops, the shutdown
 * notifications and the manager and pool creation methods are replaced by empty bodies.
 */
package valvirel.handle.ibm;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.com.ibm.lang.management.JvmCpuMonitorInfoHooks;
import valvirel.handle.lang.management.ManagementHooks;
import valvirel.host.com.ibm.lang.management.IBMManagementBackend;
import valvirel.host.com.ibm.lang.management.IBMMemoryUsageBackend;
import valvirel.host.com.ibm.lang.management.IBMProcessorUsageBackend;
import valvirel.host.com.ibm.lang.management.JvmCpuMonitorInfoStruct;
import valvirel.host.lang.management.LockInfoBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.MonitorInfoBackend;
import valvirel.host.lang.management.ThreadInfoBackend;

/**
 * Static hooks for the com.ibm.lang.management beans. Each hook receives the instance's Tag and
 * the bean. Standard bean methods delegate to ManagementHooks, while the ProcessorMXBeanImpl,
 * UnixExtendedOperatingSystem, JvmCpuMonitor and hypervisor hooks read an IBMManagementBackend
 * stored in tag.reference. Java names are overloaded across bean types, and the annotation's
 * method string gives each target.
 */
@Inaccessible
public final class IBMManagementHooks {

    /**
     * A non-null value doubles as the flag that initAccess has run. Both this and constructorPU
     * stay null until a retrieve hook calls initAccess.
     */
    private static ConstructorAccess constructorMU;
    /**
     * Getters for the seven long values of a com.ibm.lang.management.MemoryUsage, read in the same
     * order that the constructorMU descriptor expects. All of them are assigned in __init_class,
     * so a retrieve hook running before class initialisation would find them null.
     */
    private static MethodAccess GET_TOTAL;
    private static MethodAccess GET_FREE;
    private static MethodAccess GET_SWAP_TOTAL;
    private static MethodAccess GET_SWAP_FREE;
    private static MethodAccess GET_CACHED;
    private static MethodAccess GET_BUFFERED;
    /**
     * The MU suffix separates this getter from GET_TIMESTAMP_PU, because both classes declare
     * getTimestamp()J.
     */
    private static MethodAccess GET_TIMESTAMP_MU;

    /**
     * Used to allocate ProcessorUsage-typed arrays in retrieveProcessorUsage().
     */
    private static ObjectAccess OBJECT_PU;
    /**
     * Builds a ProcessorUsage from five longs, two ints and one long. It is assigned only in
     * initAccess, next to constructorMU, and every hook that calls newInstance on it calls
     * initAccess earlier in the same method.
     */
    private static ConstructorAccess constructorPU;
    /**
     * The retrieve hooks read these getters from a caller-supplied ProcessorUsage and pass the
     * values to IBMProcessorUsageBackend.newBackend.
     */
    private static MethodAccess GET_USER;
    private static MethodAccess GET_SYSTEM;
    private static MethodAccess GET_IDLE;
    private static MethodAccess GET_WAIT;
    private static MethodAccess GET_BUSY;
    private static MethodAccess GET_ID;
    private static MethodAccess GET_ONLINE;
    /**
     * The PU suffix separates this getter from GET_TIMESTAMP_MU. The timestamp is the last value
     * passed to newBackend and to the constructor.
     */
    private static MethodAccess GET_TIMESTAMP_PU;

    /**
     * Built lazily on the first failure of each kind, then reused.
     */
    private static ConstructorAccess<Exception> processorUsageRetrievalException;
    private static ConstructorAccess<Exception> memoryUsageRetrievalException;

    /**
     * Builds the getter accessors when the class is initialised. Constructor accessors are
     * deferred to initAccess and created on first use.
     */
    @KeepClassMember
    public static void __init_class() {
        // Each accessor takes the JMX self-test category and a descriptor made of the internal
        // class name, the method name and the JVM signature. The trailing J marks a long return.
        // Building them once here lets every later hook call reuse the same accessor object.
        GET_TOTAL = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getTotal()J");
        GET_FREE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getFree()J");
        GET_SWAP_TOTAL = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getSwapTotal()J");
        GET_SWAP_FREE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getSwapFree()J");
        GET_CACHED = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getCached()J");
        GET_BUFFERED = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getBuffered()J");
        GET_TIMESTAMP_MU = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.getTimestamp()J");

        // Accessor for the ProcessorUsage class itself. It is used only through allocateArray, so
        // the arrays returned by the retrieveProcessorUsage hooks have ProcessorUsage as their
        // component type.
        OBJECT_PU = new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage");
        GET_USER = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getUser()J");
        GET_SYSTEM = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getSystem()J");
        GET_IDLE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getIdle()J");
        GET_WAIT = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getWait()J");
        GET_BUSY = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getBusy()J");
        GET_ID = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getId()I");
        GET_ONLINE = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getOnline()I");
        GET_TIMESTAMP_PU = new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.getTimestamp()J");
    }

    /**
     * Creates both constructor accessors on first use. Only constructorMU is tested, so the two
     * must stay assigned together here. If they were split, constructorPU could be left null while
     * the guard already returns.
     */
    private static synchronized void initAccess() {
        // The method is synchronized on the class, so a second caller waits here until the first
        // has assigned both fields. After that it sees constructorMU non-null and returns without
        // creating new accessors.
        if (constructorMU != null) {
            return;
        }
        // The seven longs are, in order: total, free, swapTotal, swapFree, cached, buffered,
        // timestamp. The newInstance calls must pass them in that order.
        constructorMU = new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsage.<init>(JJJJJJJ)V");
        // Five longs (user, system, idle, wait, busy), then two ints (id, online), then a long
        // timestamp. Swapping an int and a long argument would no longer match this descriptor.
        constructorPU = new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage.<init>(JJJJJIIJ)V");
    }

    /**
     * Enter hook on the pool constructor that returns NOP for every instance. This hook does not
     * attach a backend to the tag.
     */
    @EnterHookFor(method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.<init>()V")
    public static Action nop(Tag tag, MemoryPoolMXBean bean) {
        return Action.NOP;
    }

    /**
     * Attaches the hypervisor backend on first use rather than at construction, since the
     * constructor hook below does nothing. A backend already present is kept, so repeated calls do
     * not replace it.
     */
    private static void initializeHypervisorMXBeanBackend(Tag tag) {
        // Only a null reference is replaced. A backend attached by an earlier call to either
        // hypervisor hook is therefore reused by every later call on the same instance.
        if (tag.reference == null) {
            // Every hypervisor bean gets its backend from this same static factory. Whether it
            // hands back one shared object or a new one each time is decided inside
            // IBMManagementBackend.
            tag.reference = IBMManagementBackend.getHypervisorMXBeanBackend();
        }
    }

    /**
     * Intentionally empty. The backend is attached lazily by initializeHypervisorMXBeanBackend.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.<init>()V")
    public static void HypervisorMXBeanImpl_init(Tag tag, Object impl) {
    }

    /**
     * Like every hypervisor hook, this one has override = false. The bean argument is ignored, so
     * the answer depends only on the backend attached to the tag.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.isEnvironmentVirtual()Z")
    public static boolean HypervisorMXBeanImpl_isEnvironmentVirtual(Tag tag, Object impl) {
        // Must run before getBackend, because nothing else stores a backend for
        // HypervisorMXBeanImpl instances.
        initializeHypervisorMXBeanBackend(tag);
        return getBackend(tag).isEnvironmentVirtual();
    }

    /**
     * Uses the same attach-then-read steps as isEnvironmentVirtual. Either hook may be the first
     * one called on an instance, because both call initializeHypervisorMXBeanBackend before
     * getBackend.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/HypervisorMXBeanImpl.getVendor()Ljava/lang/String;")
    public static String HypervisorMXBeanImpl_getVendor(Tag tag, Object impl) {
        initializeHypervisorMXBeanBackend(tag);
        return getBackend(tag).getVendor();
    }

    /**
     * Reported as enabled on every call, without consulting any backend.
     */
    @MethodHookFor(method = "com/ibm/lang/management/CompilationMXBeanImpl.isJITEnabled()Z")
    public static boolean isJITEnabled(Tag tag, Object thisRef) {
        return true;
    }

    /**
     * Left empty so the bean builds no managers of its own. The manager, pool and collector lists
     * are served by the ManagementUtils hooks below.
     */
    @MethodHookFor(method = "com/ibm/lang/management/MemoryMXBeanImpl.createMemoryManagers()V")
    public static void createMemoryManagers(Tag tag, Object thisRef) {
    }

    /* OperatingSystemMXBeanImpl */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.isDLPAREnabled()Z")
    public static boolean isDLPAREnabled(Tag tag, Object thisRef) {
        // Reads the operating-system backend held by ManagementHooks rather than tag.reference.
        // OperatingSystemMXBeanImpl therefore needs no constructor hook to attach state.
        return ManagementHooks.getOperatingSystemMXBeanBackend().isDLPAREnabled();
    }

    /**
     * getSystemLoadAverage and getFreePhysicalMemorySize are forwarded through ManagementHooks
     * methods that take the tag and bean. The remaining OperatingSystemMXBeanImpl hooks fetch the
     * operating-system backend and call it directly.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getSystemLoadAverage()D")
    public static double OperatingSystemMXBean_getSystemLoadAverage(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getSystemLoadAverage(tag, thisRef);
    }

    /**
     * Returns the backend's processing capacity unchanged, unlike the ExtendedOperatingSystem hook
     * further down, which computes it from the available processor count.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessingCapacity()I")
    public static int OperatingSystemMXBean_getProcessingCapacity(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessingCapacity();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
    public static long OperatingSystemMXBean_getFreePhysicalMemorySize(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getFreePhysicalMemorySize(tag, thisRef);
    }

    /**
     * This OperatingSystemMXBeanImpl variant delegates to ManagementHooks. The
     * ExtendedOperatingSystem variant further down instead returns a fixed -1.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessCpuTime()J")
    public static long OperatingSystemMXBean_getProcessCpuTime(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getProcessCpuTime(tag, thisRef);
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
    public static long OperatingSystemMXBean_getProcessPhysicalMemorySize(Tag tag, OperatingSystemMXBean thisRef) {
        // Unlike the ExtendedOperatingSystem hooks that return -1, the OperatingSystemMXBeanImpl
        // variants read the process memory sizes from the OS backend.
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPhysicalMemorySize();
    }

    /**
     * Private and virtual sizes follow the same route as the physical size: a direct call on the
     * operating-system backend, with the tag and bean unused.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
    public static long OperatingSystemMXBean_getProcessPrivateMemorySize(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPrivateMemorySize();
    }

    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
    public static long OperatingSystemMXBean_getProcessVirtualMemorySize(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessVirtualMemorySize();
    }

    /**
     * The Java name has no Size suffix because the hooked method is getTotalPhysicalMemory()J. The
     * ExtendedOperatingSystem hook for the same descriptor is getTotalPhysicalMemorySize0, which
     * goes through a ManagementHooks helper instead.
     */
    @MethodHookFor(method = "com/ibm/lang/management/OperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
    public static long getTotalPhysicalMemory(Tag tag, OperatingSystemMXBean thisRef) {
        return ManagementHooks.getOperatingSystemMXBeanBackend().getTotalPhysicalMemory();
    }

    /**
     * Empty, so no pools are created per manager. The pool list comes from getMemoryPoolMXBeans0
     * instead.
     */
    @MethodHookFor(method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.createMemoryPools(ILcom/ibm/lang/management/MemoryMXBeanImpl;)V")
    public static void createMemoryPools(Tag tag, Object thisRef, int count, Object mxBean) {
        // disable real code
    }

    /**
     * The Class argument is the static receiver and is passed along unused.
     */
    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getMemoryPoolMXBeans()Ljava/util/List;")
    public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag tag, Class ignore) {
        // The pool beans in this list come from ManagementHooks. The per-pool MemoryPoolMXBeanImpl
        // hooks below then answer every query on those beans.
        return ManagementHooks.getMemoryPoolMXBeans0(tag, ignore);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getMemoryManagerMXBeans()Ljava/util/List;")
    public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag tag, Class ignore) {
        // Forwards the static ManagementUtils call the same way as the pool list. The tag and the
        // class argument pass through unchanged.
        return ManagementHooks.getMemoryManagerMXBeans0(tag, ignore);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ManagementUtils.getGarbageCollectorMXBeans()Ljava/util/List;")
    public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag tag, Class ignore) {
        // Collector beans listed here receive their names, counts and times from the
        // GarbageCollectorMXBeanImpl hooks below.
        return ManagementHooks.getGarbageCollectorMXBeans0(tag, ignore);
    }

    /**
     * The getObjectName overloads differ only in the bean parameter type. Java picks an overload
     * by that type, while the annotation's method string decides which Impl class each hook
     * replaces.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, ClassLoadingMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.setVerbose(Z)V")
    public static void setVerbose(Tag tag, ClassLoadingMXBean bean, boolean value) {
        // The new verbose value goes to ManagementHooks together with the tag, and isVerbose below
        // reads it back through the same class.
        ManagementHooks.setVerbose(tag, bean, value);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getLoadedClassCount()I")
    public static int getLoadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        // The class-loading counts come from ManagementHooks. This hook does no arithmetic of its
        // own on them.
        return ManagementHooks.getLoadedClassCount(tag, bean);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getTotalLoadedClassCount()J")
    public static long getTotalLoadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        return ManagementHooks.getTotalLoadedClassCount(tag, bean);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.getUnloadedClassCount()J")
    public static long getUnloadedClassCount(Tag tag, ClassLoadingMXBean bean) {
        return ManagementHooks.getUnloadedClassCount(tag, bean);
    }

    @MethodHookFor(method = "com/ibm/lang/management/ClassLoadingMXBeanImpl.isVerbose()Z")
    public static boolean isVerbose(Tag tag, ClassLoadingMXBean bean) {
        return ManagementHooks.isVerbose(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, CompilationMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    /**
     * The jre and os attributes restrict this hook to the listed values. getTotalCompilationTime
     * below carries the same restriction.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getName()Ljava/lang/String;", jre = {JREInfo.ORACLE_4,JREInfo.ORACLE_5,JREInfo.ORACLE_6,JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os = {OSInfo.LINUX,OSInfo.SOLARIS,OSInfo.WINDOWS})
    public static String getName(Tag tag, CompilationMXBean bean) {
        // When the running JRE or OS is not in these lists, this hook does not apply and the
        // bean's own getName stays in effect.
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.isCompilationTimeMonitoringSupported()Z")
    public static boolean isCompilationTimeMonitoringSupported(Tag tag, CompilationMXBean bean) {
        // Whether compilation time is reported is decided by ManagementHooks.
        // getTotalCompilationTime below is restricted to the same JRE and OS lists as getName.
        return ManagementHooks.isCompilationTimeMonitoringSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/CompilationMXBeanImpl.getTotalCompilationTime()J", jre = {JREInfo.ORACLE_4,JREInfo.ORACLE_5,JREInfo.ORACLE_6,JREInfo.ORACLE_7,JREInfo.ORACLE_8}, os = {OSInfo.LINUX,OSInfo.SOLARIS,OSInfo.WINDOWS})
    public static long getTotalCompilationTime(Tag tag, CompilationMXBean bean) {
        return ManagementHooks.getTotalCompilationTime(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, GarbageCollectorMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    /**
     * An enter hook that returns an Action, unlike the MemoryPoolMXBeanImpl getName hook, which
     * returns the name itself.
     */
    @EnterHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getName()Ljava/lang/String;")
    public static Action getName(Tag tag, GarbageCollectorMXBean bean) {
        // Java resolves this call to the GarbageCollectorMXBean overload of
        // ManagementHooks.getName, the one that returns an Action. The MemoryPoolMXBean overload
        // further down returns a String instead.
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag tag, GarbageCollectorMXBean bean) {
        // Validity of a collector is decided by ManagementHooks from the tag and bean. This hook
        // adds no condition of its own.
        return ManagementHooks.isValid(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getCollectionCount()J")
    public static long getCollectionCount(Tag tag, GarbageCollectorMXBean impl) {
        // The standard count and time go through ManagementHooks with the tag. The figures from
        // getLastCollectionEndTime down come from a backend looked up by the bean.
        return ManagementHooks.getCollectionCount(tag, impl);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getCollectionTime()J")
    public static long getCollectionTime(Tag tag, GarbageCollectorMXBean impl) {
        return ManagementHooks.getCollectionTime(tag, impl);
    }

    /**
     * Enabling or disabling notifications is accepted and ignored.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V")
    public static void setNotificationEnabled1(Tag tag, GarbageCollectorMXBean bean, GarbageCollectorMXBean arg, boolean enabled) {
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getLastCollectionEndTime()J")
    public static long getLastCollectionEndTime(Tag tag, GarbageCollectorMXBean bean) {
        // These collector figures come from the backend tied to the bean object, not from the tag.
        return ManagementHooks.getGarbageCollectorMXBeanBackend(bean).getLastCollectionEndTime();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getLastCollectionStartTime()J")
    public static long getLastCollectionStartTime(Tag tag, GarbageCollectorMXBean bean) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(bean).getLastCollectionStartTime();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getMemoryUsed()J")
    public static long getMemoryUsed(Tag tag, GarbageCollectorMXBean bean) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(bean).getMemoryUsed();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getTotalCompacts()J")
    public static long getTotalCompacts(Tag tag, GarbageCollectorMXBean bean) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(bean).getTotalCompacts();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/GarbageCollectorMXBeanImpl.getTotalMemoryFreed()J")
    public static long getTotalMemoryFreed(Tag tag, GarbageCollectorMXBean bean) {
        return ManagementHooks.getGarbageCollectorMXBeanBackend(bean).getTotalMemoryFreed();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryManagerMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @EnterHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getName()Ljava/lang/String;")
    public static Action getName(Tag tag, MemoryManagerMXBean bean) {
        // An enter-hook form, like the collector getName. The annotation's method string binds it
        // to MemoryManagerMXBeanImpl.getName, and the MemoryManagerMXBean parameter selects the
        // matching ManagementHooks overload.
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag tag, MemoryManagerMXBean bean) {
        return ManagementHooks.isValid(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryManagerMXBeanImpl.getMemoryPoolNames()[Ljava/lang/String;")
    public static String[] getMemoryPoolNames(Tag tag, MemoryManagerMXBean bean) {
        // The pool names for this manager come from ManagementHooks, since createMemoryPools no
        // longer builds any pools per manager.
        return ManagementHooks.getMemoryPoolNames(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.isVerbose()Z")
    public static boolean isVerbose(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.isVerbose(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getHeapMemoryUsage(Tag tag, MemoryMXBean impl) {
        // Heap and non-heap usage come back as java.lang.management.MemoryUsage objects produced
        // by ManagementHooks.
        return ManagementHooks.getHeapMemoryUsage(tag, impl);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getNonHeapMemoryUsage(Tag tag, MemoryMXBean impl) {
        return ManagementHooks.getNonHeapMemoryUsage(tag, impl);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryMXBeanImpl.setVerbose(Z)V")
    public static void setVerbose(Tag tag, MemoryMXBean bean, boolean value) {
        ManagementHooks.setVerbose(tag, bean, value);
    }

    /**
     * From here to setMaxHeapSize the hooks use override = false, while the standard
     * MemoryMXBeanImpl methods above use override = true.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getObjectPendingFinalizationCount()I")
    public static int getObjectPendingFinalizationCount(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getObjectPendingFinalizationCount(tag, bean);
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.isSetMaxHeapSizeSupported()Z")
    public static boolean isSetMaxHeapSizeSupported(Tag tag, MemoryMXBean bean) {
        // This hook and the heap and GC-thread hooks after it ignore the tag and bean. Each reads
        // the shared memory backend from ManagementHooks.
        return ManagementHooks.getMemoryMXBeanBackend().isSetMaxHeapSizeSupported();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getCurrentGCThreads()I")
    public static int getCurrentGCThreads(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getCurrentGCThreads();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaximumGCThreads()I")
    public static int getMaximumGCThreads(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaximumGCThreads();
    }

    /**
     * Reports the master GC thread's CPU figure straight from the memory backend. The slave-thread
     * figure below is fetched the same way.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCMasterThreadCpuUsed()J")
    public static long getGCMasterThreadCpuUsed(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCMasterThreadCpuUsed();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCSlaveThreadsCpuUsed()J")
    public static long getGCSlaveThreadsCpuUsed(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCSlaveThreadsCpuUsed();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaxHeapSize()J")
    public static long getMaxHeapSize(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSize();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMaxHeapSizeLimit()J")
    public static long getMaxHeapSizeLimit(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSizeLimit();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getMinHeapSize()J")
    public static long getMinHeapSize(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getMinHeapSize();
    }

    /**
     * The mode string is returned exactly as the backend supplies it, with no mapping in this
     * hook.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.getGCMode()Ljava/lang/String;")
    public static String getGCMode(Tag tag, MemoryMXBean bean) {
        return ManagementHooks.getMemoryMXBeanBackend().getGCMode();
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryMXBeanImpl.setMaxHeapSize(J)V")
    public static void setMaxHeapSize(Tag tag, MemoryMXBean bean, long size) {
        // The size is forwarded unchecked, so range validation is left to the memory backend.
        ManagementHooks.getMemoryMXBeanBackend().setMaxHeapSize(size);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
    public static String getName(Tag tag, MemoryPoolMXBean bean) {
        // This MemoryPoolMXBean overload returns the name directly, unlike the Action-returning
        // overloads for collectors and managers.
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isValid()Z")
    public static boolean isValid(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.isValid(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
    public static MemoryType getType(Tag tag, MemoryPoolMXBean bean) {
        // The pool type is supplied by ManagementHooks for this tag and bean.
        return ManagementHooks.getType(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
    public static boolean isCollectionUsageThresholdSupported(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.isCollectionUsageThresholdSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
    public static void setUsageThreshold(Tag tag, MemoryPoolMXBean bean, long newThreshold) {
        // The threshold is forwarded as given, so this hook performs no range check of its own.
        ManagementHooks.setUsageThreshold(tag, bean, newThreshold);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
    public static String[] getMemoryManagerNames(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getMemoryManagerNames(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
    public static boolean isUsageThresholdSupported(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.isUsageThresholdSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
    public static boolean isUsageThresholdExceeded(Tag tag, MemoryPoolMXBean bean) {
        // Threshold state, both the value and whether it has been exceeded, comes from
        // ManagementHooks for this pool's tag.
        return ManagementHooks.isUsageThresholdExceeded(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsageThreshold()J")
    public static long getUsageThreshold(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getUsageThreshold(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
    public static long getUsageThresholdCount(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getUsageThresholdCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
    public static void setCollectionUsageThreshold(Tag tag, MemoryPoolMXBean bean, long newThreshold) {
        // Mirrors setUsageThreshold for the collection threshold. The value is passed on without
        // any check here.
        ManagementHooks.setCollectionUsageThreshold(tag, bean, newThreshold);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
    public static boolean isCollectionUsageThresholdExceeded(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.isCollectionUsageThresholdExceeded(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
    public static long getCollectionUsageThreshold(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getCollectionUsageThreshold(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
    public static long getCollectionUsageThresholdCount(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getCollectionUsageThresholdCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getUsage(Tag tag, MemoryPoolMXBean bean) {
        // getUsage and getPeakUsage go through ManagementHooks, while getPreCollectionUsage below
        // reads the pool backend directly from tag.reference.
        return ManagementHooks.getUsage(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getPeakUsage(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getPeakUsage(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getCollectionUsage(Tag tag, MemoryPoolMXBean bean) {
        return ManagementHooks.getCollectionUsage(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.resetPeakUsage()V")
    public static void resetPeakUsage(Tag tag, MemoryPoolMXBean bean) {
        // Resetting the peak is handled entirely by ManagementHooks. Later getPeakUsage calls read
        // whatever state that leaves.
        ManagementHooks.resetPeakUsage(tag, bean);
    }

    /**
     * Expects tag.reference to hold this pool's MemoryPoolMXBeanBackend. It returns null both when
     * no backend is attached and when the backend has no pre-collection sample.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
    public static MemoryUsage getPreCollectionUsage(Tag tag, MemoryPoolMXBean bean) {
        // A null reference casts without error and is caught by the test below. A reference of
        // another type throws ClassCastException here.
        MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend) tag.reference;

        if (backend == null) {
            return null;
        }

        MemoryUsageBackend usage = backend.getPreCollectionUsage();

        if (usage == null) {
            return null;
        }

        // Copies the four figures into a java.lang.management.MemoryUsage. That constructor
        // rejects inconsistent values, for example used greater than committed, or max set (not
        // -1) and below committed, with IllegalArgumentException.
        return new MemoryUsage(usage.getInit(), usage.getUsed(), usage.getCommitted(), usage.getMax());
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, RuntimeMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.isBootClassPathSupported()Z")
    public static boolean isBootClassPathSupported(Tag tag, RuntimeMXBean bean) {
        // Support for the boot class path is decided by ManagementHooks, and getBootClassPath
        // below reads the value through it.
        return ManagementHooks.isBootClassPathSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getManagementSpecVersion()Ljava/lang/String;")
    public static String getManagementVersion(Tag ignoreTag, RuntimeMXBean ignoreBean) {
        // The parameter names mark the tag and bean as unused by this hook. They are still passed
        // on, because the ManagementHooks methods take both.
        return ManagementHooks.getManagementVersion(ignoreTag, ignoreBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getName()Ljava/lang/String;")
    public static String getName(Tag tag, RuntimeMXBean bean) {
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getInputArguments()Ljava/util/List;")
    public static List<String> getInputArguments(Tag tag, RuntimeMXBean bean) {
        return ManagementHooks.getInputArguments(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getStartTime()J")
    public static long getStartTime(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        // Start time and uptime come from ManagementHooks. This hook does no conversion or
        // arithmetic on them.
        return ManagementHooks.getStartTime(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getUptime()J")
    public static long getUptime(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getUptime(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmName()Ljava/lang/String;")
    public static String getVmName(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getVmName(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmVendor()Ljava/lang/String;")
    public static String getVmVendor(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getVmVendor(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getVmVersion()Ljava/lang/String;")
    public static String getVmVersion(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getVmVersion(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecName()Ljava/lang/String;")
    public static String getSpecName(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getSpecName(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecVendor()Ljava/lang/String;")
    public static String getSpecVendor(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getSpecVendor(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSpecVersion()Ljava/lang/String;")
    public static String getSpecVersion(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getSpecVersion(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getClassPath()Ljava/lang/String;")
    public static String getClassPath(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getClassPath(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getLibraryPath()Ljava/lang/String;")
    public static String getLibraryPath(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        return ManagementHooks.getLibraryPath(ignoreTag, ignoredBean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getBootClassPath()Ljava/lang/String;")
    public static String getBootClassPath(Tag tag, RuntimeMXBean bean) {
        return ManagementHooks.getBootClassPath(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getSystemProperties()Ljava/util/Map;")
    public static Map<String, String> getSystemProperties(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        // The returned map is whatever ManagementHooks builds for the system properties.
        return ManagementHooks.getSystemProperties(ignoreTag, ignoredBean);
    }

    /**
     * The Java method returns long to match the J return type in the hooked getProcessID()J
     * descriptor.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/RuntimeMXBeanImpl.getProcessID()J")
    public static long getProcessID(Tag ignoreTag, RuntimeMXBean ignoredBean) {
        // The process id comes from the shared runtime backend. Tag and bean are ignored.
        return ManagementHooks.getRuntimeMXBeanBackend().getProcessID();
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadContentionMonitoringSupported()Z")
    public static boolean isThreadContentionMonitoringSupported(Tag tag, ThreadMXBean bean) {
        // The capability queries from here to isSynchronizerUsageSupported each forward to the
        // ManagementHooks method with the same name.
        return ManagementHooks.isThreadContentionMonitoringSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isCurrentThreadCpuTimeSupported()Z")
    public static boolean isCurrentThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.isCurrentThreadCpuTimeSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadCpuTimeSupported()Z")
    public static boolean isThreadCpuTimeSupported(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.isThreadCpuTimeSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isObjectMonitorUsageSupported()Z")
    public static boolean isObjectMonitorUsageSupported(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.isObjectMonitorUsageSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isSynchronizerUsageSupported()Z")
    public static boolean isSynchronizerUsageSupported(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.isSynchronizerUsageSupported(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadContentionMonitoringEnabled()Z")
    public static boolean isThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.isThreadContentionMonitoringEnabled(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.isThreadCpuTimeEnabled()Z")
    public static boolean isThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean) {
        // Enabled flags are read from ManagementHooks, where setThreadContentionMonitoringEnabled
        // and setThreadCpuTimeEnabled below store them.
        return ManagementHooks.isThreadCpuTimeEnabled(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getTotalStartedThreadCount()J")
    public static long getTotalStartedThreadCount(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getTotalStartedThreadCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadCount()I")
    public static int getLiveThreadCount(Tag tag, ThreadMXBean bean) {
        // The Java name getLiveThreadCount differs from the hooked getThreadCount()I. The
        // annotation's method string, not the Java name, decides the binding.
        return ManagementHooks.getLiveThreadCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getPeakThreadCount()I")
    public static int getPeakThreadCount(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getPeakThreadCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getDaemonThreadCount()I")
    public static int getDaemonThreadCount(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getDaemonThreadCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getAllThreadIds()[J")
    public static long[] getAllThreadIds(Tag tag, ThreadMXBean bean) {
        // The array of live thread ids comes from ManagementHooks. This hook applies no filtering.
        return ManagementHooks.getAllThreadIds(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.setThreadContentionMonitoringEnabled(Z)V")
    public static void setThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean impl, boolean enable) {
        ManagementHooks.setThreadContentionMonitoringEnabled(tag, impl, enable);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getCurrentThreadCpuTime()J")
    public static long getCurrentThreadCpuTime(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getCurrentThreadCpuTime(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadCpuTime(J)J")
    public static long getThreadCpuTime(Tag tag, ThreadMXBean bean, long id) {
        // The thread id is passed unchanged. How an unknown or terminated id is reported is
        // decided by ManagementHooks.
        return ManagementHooks.getThreadCpuTime(tag, bean, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getCurrentThreadUserTime()J")
    public static long getCurrentThreadUserTimeImpl(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.getCurrentThreadUserTimeImpl(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadUserTime(J)J")
    public static long getThreadUserTime(Tag tag, ThreadMXBean bean, long id) {
        // User-time lookups follow the same route as the CPU-time lookups above, forwarding the id
        // unchanged.
        return ManagementHooks.getThreadUserTime(tag, bean, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.setThreadCpuTimeEnabled(Z)V")
    public static void setThreadCpuTimeEnabled(Tag tag, ThreadMXBean bean, boolean enable) {
        ManagementHooks.setThreadCpuTimeEnabled(tag, bean, enable);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.findMonitorDeadlockedThreads()[J")
    public static long[] findMonitorDeadlockedThreads(Tag tag, ThreadMXBean bean) {
        return ManagementHooks.findMonitorDeadlockedThreads(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.findDeadlockedThreads()[J")
    public static long[] findDeadlockedThreadsImpl(Tag tag, ThreadMXBean bean) {
        // The Java name has an Impl suffix, but the binding is to
        // ThreadMXBeanImpl.findDeadlockedThreads()[J through the annotation.
        return ManagementHooks.findDeadlockedThreadsImpl(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.resetPeakThreadCount()V")
    public static void resetPeakThreadCount(Tag tag, ThreadMXBean bean) {
        ManagementHooks.resetPeakThreadCount(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id) {
        // Four getThreadInfo overloads follow. They differ by an id or an id array and an optional
        // maxDepth, and each forwards to the ManagementHooks overload with the same parameters.
        return ManagementHooks.getThreadInfo(tag, bean, id);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean bean, long id, int maxDepth) {
        return ManagementHooks.getThreadInfo(tag, bean, id, maxDepth);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean bean, long[] ids) {
        return ManagementHooks.getThreadInfo(tag, bean, ids);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean impl, long[] ids, int maxDepth) {
        return ManagementHooks.getThreadInfo(tag, impl, ids, maxDepth);
    }

    /**
     * This hook covers the form with two flags. The lockedMonitors and lockedSynchronizers flags
     * are forwarded as given.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] getThreadInfoImpl(Tag tag, ThreadMXBean bean, long[] ids, boolean lockedMonitors, boolean lockedSynchronizers) {
        return ManagementHooks.getThreadInfoImpl(tag, bean, ids, lockedMonitors, lockedSynchronizers);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;")
    public static ThreadInfo[] dumpAllThreadsImpl(Tag tag, ThreadMXBean bean, boolean lockedMonitors, boolean lockedSynchronizers) {
        // Dumps all threads with the same two flags. The result array comes from ManagementHooks
        // unchanged.
        return ManagementHooks.dumpAllThreadsImpl(tag, bean, lockedMonitors, lockedSynchronizers);
    }

    /**
     * Ids are translated by the shared thread backend. The tag is not consulted.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getNativeThreadIds([J)[J")
    public static long[] getNativeThreadIds(Tag tag, ThreadMXBean bean, long[] threadIDs) {
        return ManagementHooks.getThreadMXBeanBackend().getNativeThreadIds(threadIDs);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getNativeThreadId(J)J")
    public static long getNativeThreadID(Tag tag, ThreadMXBean bean, long id) {
        // Single-id form of getNativeThreadIds, using getNativeThreadID on the same shared thread
        // backend.
        return ManagementHooks.getThreadMXBeanBackend().getNativeThreadID(id);
    }

    /**
     * Fetches a ThreadInfo for this single id with maxDepth 0, so no stack frames are requested.
     * Element 0 is then handed to the backend with the id. The backend must return at least one
     * entry, or indexing [0] throws.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;")
    public static Object[] getLockedSynchronizers(Tag tag, ThreadMXBean bean, long id) {
        ThreadInfoBackend[] threadInfoBackends = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[]{id}, 0);
        // The id and its ThreadInfoBackend are both passed to getLockedSynchronizers on a second
        // fetch of the thread backend.
        LockInfoBackend[] lockInfoBackendArray = ManagementHooks.getThreadMXBeanBackend().getLockedSynchronizers(id, threadInfoBackends[0]);
        // newLockInfos converts the backend entries into the LockInfo objects the caller receives.
        // The return type is Object[] to match the hooked descriptor's array.
        return ManagementHooks.newLockInfos(lockInfoBackendArray);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;")
    public static Object[] getLockedMonitors(Tag tag, ThreadMXBean bean, long id) {
        // Same single-id lookup as getLockedSynchronizers. Element 0 is used to resolve the
        // monitors held by that thread.
        ThreadInfoBackend[] threadInfoBackends = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[]{id}, 0);
        // The monitors held by that thread are resolved from the id and element 0.
        MonitorInfoBackend[] monitorInfoBackendArray = ManagementHooks.getThreadMXBeanBackend().getLockedMonitors(id, threadInfoBackends[0]);
        // newMonitorInfos converts the MonitorInfoBackend entries into MonitorInfo objects,
        // returned as Object[].
        return ManagementHooks.newMonitorInfos(monitorInfoBackendArray);
    }

    /**
     * Resolves a Thread by id from the live threads that Thread.getAllStackTraces reports. This
     * captures a stack for every thread on each call. It returns null when no live thread has that
     * id, including for an id that has already terminated.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ThreadMXBeanImpl.getThreadByIdImpl(J)Ljava/lang/Thread;")
    public static Thread getThreadByIdImpl(Tag tag, ThreadMXBean bean, long id) {
        // getAllStackTraces returns a new map, so its keySet is a snapshot. A thread started after
        // this call is not seen by the loop. When a security manager denies the permissions it
        // checks, this call throws SecurityException.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Thread ids are unique among live threads, so the first match is the only one and the
            // loop can return at once.
            if (thread.getId() == id) {
                return thread;
            }
        }

        return null;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getObjectName()Ljavax/management/ObjectName;")
    public static ObjectName getObjectName(Tag tag, OperatingSystemMXBean bean) {
        // The ExtendedOperatingSystem hooks for the object name, name, arch and version all
        // forward to the ManagementHooks overloads that take an OperatingSystemMXBean.
        return ManagementHooks.getObjectName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getName()Ljava/lang/String;")
    public static String getName(Tag tag, OperatingSystemMXBean bean) {
        return ManagementHooks.getName(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getArch()Ljava/lang/String;")
    public static String getArch(Tag tag, OperatingSystemMXBean bean) {
        return ManagementHooks.getArch(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getVersion()Ljava/lang/String;")
    public static String getVersion(Tag tag, OperatingSystemMXBean bean) {
        return ManagementHooks.getVersion(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getSystemLoadAverage()D")
    public static double getSystemLoadAverage(Tag tag, OperatingSystemMXBean bean) {
        return ManagementHooks.getSystemLoadAverage(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getAvailableProcessors()I")
    public static int getAvailableProcessors(Tag tag, OperatingSystemMXBean bean) {
        // The available processor count also feeds getProcessingCapacity below, so both values
        // change together.
        return ManagementHooks.getAvailableProcessors(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getTotalPhysicalMemory()J")
    public static long getTotalPhysicalMemorySize0(Tag tag, OperatingSystemMXBean bean) {
        // The total physical memory for ExtendedOperatingSystem goes through a ManagementHooks
        // helper, unlike getTotalPhysicalMemory above, which calls the operating-system backend
        // directly.
        return ManagementHooks.getTotalPhysicalMemorySize0(tag, bean);
    }

    /**
     * Fixed at -1 whatever the backend holds. The same applies to the CPU-time-by-nanoseconds and
     * process memory size hooks below.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuTime()J")
    public static long getProcessCpuTime(Tag tag, OperatingSystemMXBean bean) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuTimeByNS()J")
    public static long getProcessCpuTimeByNS(Tag tag, OperatingSystemMXBean bean) {
        return -1;
    }

    /**
     * The capacity is an int product of the processor count and 100. It stays exact up to 21474836
     * processors and wraps past that.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessingCapacity()I")
    public static int getProcessingCapacity(Tag tag, OperatingSystemMXBean bean) {
        // Capacity is derived as available processors times 100, so 4 processors report 400.
        return getAvailableProcessors(tag, bean) * 100;
    }

    /**
     * A fixed value is returned. No load is sampled for this call.
     */
    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getSystemCpuLoad()D")
    public static double getSystemCpuLoad0(Tag tag, OperatingSystemMXBean bean) {
        return -3;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getFreePhysicalMemorySize()J")
    public static long getFreePhysicalMemorySize(Tag tag, OperatingSystemMXBean bean) {
        // Free physical memory takes the same ManagementHooks route as the
        // OperatingSystemMXBeanImpl hook of the same name.
        return ManagementHooks.getFreePhysicalMemorySize(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessVirtualMemorySize()J")
    public static long getProcessVirtualMemorySize(Tag tag, OperatingSystemMXBean bean) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessPrivateMemorySize()J")
    public static long getProcessPrivateMemorySize(Tag tag, OperatingSystemMXBean bean) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessPhysicalMemorySize()J")
    public static long getProcessPhysicalMemorySize(Tag tag, OperatingSystemMXBean bean) {
        return -1;
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getTotalSwapSpaceSize()J")
    public static long getTotalSwapSpaceSize0(Tag tag, OperatingSystemMXBean bean) {
        // The swap sizes come through ManagementHooks helpers that take the tag and bean.
        return ManagementHooks.getTotalSwapSpaceSize(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getFreeSwapSpaceSize()J")
    public static long getFreeSwapSpaceSize0(Tag tag, OperatingSystemMXBean bean) {
        return ManagementHooks.getFreeSwapSpaceSize(tag, bean);
    }

    @MethodHookFor(override = true, method = "com/ibm/lang/management/ExtendedOperatingSystem.getProcessCpuLoad()D")
    public static double getProcessCpuLoad0(Tag tag, OperatingSystemMXBean bean) {
        // The process CPU load is forwarded to ManagementHooks, unlike getSystemCpuLoad0 above,
        // which returns a constant.
        return ManagementHooks.getProcessCpuLoad(tag, bean);
    }

    /**
     * Records a self-test failure when the JMX test is enabled, then throws a
     * ProcessorUsageRetrievalException created through a reflective constructor.
     * UnsafeUtils.throwException lets that exception leave a method that declares no checked
     * exception.
     */
    private static UnsupportedOperationException throwUnsupportedProcessorUsageRetrievalException() {
        // The failure is recorded before the exception is built, so the self-test sees it even
        // when building the exception fails.
        if (BuiltInSelfTest.JMX.isEnabled()) {
            BuiltInSelfTest.JMX.fail("com.ibm.lang.management.ProcessorUsage is unsupported");
        }

        // The constructor accessor is created only the first time this method runs, and later
        // calls reuse it.
        if (processorUsageRetrievalException == null) {
            processorUsageRetrievalException = new ConstructorAccess<Exception>(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsageRetrievalException.<init>(Ljava/lang/String;)V");
        }

        // The exception is built through the single-String constructor named in the descriptor,
        // with a fixed message.
        Exception toThrow = processorUsageRetrievalException.newInstance("Processor usage sampling is unavailable");
        // Once throwException throws, the return statement below is not reached. The return type
        // exists so that callers can place this call inside an expression.
        UnsafeUtils.throwException(toThrow);
        return null;
    }

    /**
     * Round trip for one sample. The eight values are read out of the caller's ProcessorUsage,
     * handed to the backend as a snapshot, and a new ProcessorUsage is built from what comes back.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;")
    public static Object retrieveTotalProcessorUsage(Tag tag, OperatingSystemMXBean bean, Object processorUsage) throws NullPointerException, Exception {
        // Must precede constructorPU.newInstance below. The getter accessors already exist from
        // __init_class.
        initAccess();

        // Eight getter reads feed newBackend in the order user, system, idle, wait, busy, id,
        // online, timestamp. Java evaluates arguments left to right, so a getter that throws stops
        // the hook before the backend is called.
        IBMProcessorUsageBackend backend = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveTotalProcessorUsage(IBMProcessorUsageBackend.newBackend(
                GET_USER.invokeLong(processorUsage), GET_SYSTEM.invokeLong(processorUsage),
                GET_IDLE.invokeLong(processorUsage), GET_WAIT.invokeLong(processorUsage),
                GET_BUSY.invokeLong(processorUsage), GET_ID.invokeInt(processorUsage),
                GET_ONLINE.invokeInt(processorUsage),
                GET_TIMESTAMP_PU.invokeLong(processorUsage)));

        // A null backend result is passed through as a null ProcessorUsage rather than an
        // exception.
        if (backend != null) {
            // Rebuilt in the same order as the (JJJJJIIJ) descriptor. The backend's getId and
            // getOnline values fill the two int positions.
            return constructorPU.newInstance(backend.getUser(), backend.getSystem(), backend.getIdle(),
                    backend.getWait(), backend.getBusy(), backend.getId(), backend.getOnline(),
                    backend.getTimestamp());
        }

        // Reached only when the backend returns null for the sample.
        return null;
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;")
    public static Object retrieveTotalProcessorUsage(Tag tag, OperatingSystemMXBean bean) throws NullPointerException, Exception {

        // The backend is queried before initAccess. Either order works, because only the
        // constructor call needs the accessors.
        IBMProcessorUsageBackend backend = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveTotalProcessorUsage();
        initAccess();

        // A null backend sample becomes a null ProcessorUsage here as well.
        if (backend != null) {
            return constructorPU.newInstance(backend.getUser(), backend.getSystem(), backend.getIdle(), backend.getWait(),
                    backend.getBusy(), backend.getId(), backend.getOnline(), backend.getTimestamp());
        }

        return null;
    }

    /**
     * Each element of the caller's array is converted in place order into a backend snapshot of
     * the same length. A null array yields null without calling the backend.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;")
    public static Object[] retrieveProcessorUsage(Tag tag, OperatingSystemMXBean bean, Object[] processorUsages) throws NullPointerException, Exception {
        // initAccess runs before the null test, so the accessors are created even when the method
        // then returns null.
        initAccess();

        if (processorUsages != null) {
            // The snapshot array has the input's length. A zero-length input still produces a
            // zero-length array that is passed to the backend.
            IBMProcessorUsageBackend[] backends = new IBMProcessorUsageBackend[processorUsages.length];

            int index = 0;
            for (Object processorUsage : processorUsages) {
                // index advances once per element, so backends[i] always corresponds to
                // processorUsages[i].
                backends[index++] = IBMProcessorUsageBackend.newBackend(
                        GET_USER.invokeLong(processorUsage), GET_SYSTEM.invokeLong(processorUsage),
                        GET_IDLE.invokeLong(processorUsage), GET_WAIT.invokeLong(processorUsage),
                        GET_BUSY.invokeLong(processorUsage), GET_ID.invokeInt(processorUsage),
                        GET_ONLINE.invokeInt(processorUsage),
                        GET_TIMESTAMP_PU.invokeLong(processorUsage));
            }

            // The result is sized from backendsRet, not from the input. For 3 inputs and 2
            // returned backends, the caller receives 2 entries. backendsRet must be non-null,
            // because its length is read at once.
            IBMProcessorUsageBackend[] backendsRet = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveProcessorUsage(backends);
            // The array is allocated with the ProcessorUsage component type, like the no-argument
            // form below, so it fits the hooked method's declared return type.
            Object[] processorUsagesRet = OBJECT_PU.allocateArray(backendsRet.length);
            index = 0;
            for (IBMProcessorUsageBackend backend : backendsRet) {
                if (backend != null) {
                    // Each non-null backend entry becomes a new ProcessorUsage at the same index,
                    // built in the (JJJJJIIJ) argument order.
                    processorUsagesRet[index++] = constructorPU.newInstance(backend.getUser(), backend.getSystem(), backend.getIdle(),
                            backend.getWait(), backend.getBusy(), backend.getId(), backend.getOnline(),
                            backend.getTimestamp());
                } else {
                    // A null backend entry stays null at the same index, so positions line up with
                    // backendsRet.
                    processorUsagesRet[index++] = null;
                }
            }
            return processorUsagesRet;
        }

        return null;
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;")
    public static Object[] retrieveProcessorUsage(Tag tag, OperatingSystemMXBean bean) throws NullPointerException, Exception {

        // Unlike the array-argument form, this one has no input to convert. The backend supplies
        // the samples on its own.
        IBMProcessorUsageBackend[] backends = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveProcessorUsage();
        initAccess();

        // A null backend array becomes a null result, and no ProcessorUsage array is allocated.
        if (backends != null) {
            // The array is allocated with the ProcessorUsage component type rather than as a plain
            // Object[]. This keeps it assignable to the ProcessorUsage[] that the hooked method
            // declares.
            Object[] processorUsages = OBJECT_PU.allocateArray(backends.length);

            int index = 0;
            // Null backend entries stay null at the same position. The result length always equals
            // the backend array length.
            for (IBMProcessorUsageBackend backend : backends) {
                if (backend != null) {
                    processorUsages[index++] = constructorPU.newInstance(backend.getUser(), backend.getSystem(), backend.getIdle(),
                            backend.getWait(), backend.getBusy(), backend.getId(), backend.getOnline(),
                            backend.getTimestamp());
                } else {
                    processorUsages[index++] = null;
                }
            }
            // The result length always equals backends.length. For example, backends {a, null, c}
            // gives ProcessorUsages {A, null, C}.
            return processorUsages;
        }

        return null;
    }

    /**
     * Same steps as the processor-usage helper, but the exception is a
     * MemoryUsageRetrievalException, built through its own lazily created constructor accessor.
     */
    private static UnsupportedOperationException throwUnsupportedMemoryUsageRetrievalException() {
        if (BuiltInSelfTest.JMX.isEnabled()) {
            BuiltInSelfTest.JMX.fail("com.ibm.lang.management.MemoryUsage is unsupported");
        }

        if (memoryUsageRetrievalException == null) {
            memoryUsageRetrievalException = new ConstructorAccess<Exception>(BuiltInSelfTest.JMX, "com/ibm/lang/management/MemoryUsageRetrievalException.<init>(Ljava/lang/String;)V");
        }

        // The exception is created through the single-String constructor and then thrown by
        // throwException on the next line.
        Exception toThrow = memoryUsageRetrievalException.newInstance("Processor usage sampling is unavailable");
        UnsafeUtils.throwException(toThrow);
        return null;
    }

    /**
     * Same round trip as retrieveTotalProcessorUsage, using the seven MemoryUsage getters and the
     * (JJJJJJJ) constructor.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;")
    public static Object retrieveMemoryUsage(Tag tag, OperatingSystemMXBean bean, Object memoryUsage) throws NullPointerException, Exception {
        // Must run before constructorMU.newInstance, since constructorMU stays null until
        // initAccess has run.
        initAccess();

        // Seven getters feed newBackend in the order total, free, swapTotal, swapFree, cached,
        // buffered, timestamp, which matches the constructorMU argument order.
        IBMMemoryUsageBackend backend = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveMemoryUsage(IBMMemoryUsageBackend.newBackend(
                GET_TOTAL.invokeLong(memoryUsage), GET_FREE.invokeLong(memoryUsage),
                GET_SWAP_TOTAL.invokeLong(memoryUsage), GET_SWAP_FREE.invokeLong(memoryUsage),
                GET_CACHED.invokeLong(memoryUsage), GET_BUFFERED.invokeLong(memoryUsage),
                GET_TIMESTAMP_MU.invokeLong(memoryUsage)));

        // The backend result is used without a null test, unlike in the processor hooks, so the
        // backend must return a sample here.
        return constructorMU.newInstance(backend.getTotal(), backend.getFree(), backend.getSwapTotal(), backend.getSwapFree(),
                backend.getCached(), backend.getBuffered(), backend.getTimestamp());
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;")
    public static Object retrieveMemoryUsage(Tag tag, OperatingSystemMXBean bean) throws NullPointerException, Exception {
        // The backend is queried before initAccess. Only constructorMU.newInstance depends on it.
        IBMMemoryUsageBackend backend = ManagementHooks.getOperatingSystemMXBeanBackend().retrieveMemoryUsage();
        initAccess();

        // As in the argument form, the backend must return a non-null sample, because its getters
        // are called directly.
        return constructorMU.newInstance(backend.getTotal(), backend.getFree(), backend.getSwapTotal(),
                backend.getSwapFree(), backend.getCached(), backend.getBuffered(), backend.getTimestamp());
    }

    @MethodHookFor(override = false, method = "com/ibm/lang/management/ExtendedOperatingSystem.getHardwareModel()Ljava/lang/String;")
    public static String getHardwareModel(Tag tag, OperatingSystemMXBean bean) throws UnsupportedOperationException {
        // The throws clause names UnsupportedOperationException, but this hook throws nothing
        // itself. Any such exception comes from the backend call.
        return ManagementHooks.getOperatingSystemMXBeanBackend().getHardwareModel();
    }

    /**
     * Plain cast of the per-instance reference, with no null handling. Every hook using it relies
     * on an exit hook or initializeHypervisorMXBeanBackend having stored a backend in the tag
     * first. Otherwise the following call throws NullPointerException.
     */
    private static IBMManagementBackend getBackend(Tag tag) {
        return (IBMManagementBackend) tag.reference;
    }

    /**
     * Reads another object's tag through TagAccessor. An untagged object yields null. A tagged
     * object with a null reference raises UnsupportedOperationException. Otherwise the reference
     * is cast to IBMManagementBackend.
     */
    private static IBMManagementBackend getVictimBackend(Object victim) {
        Tag victimTag = TagAccessor.getTag(victim);
        IBMManagementBackend victimBackend = null;
        // No tag at all leaves victimBackend null, and that null is returned without an exception.
        if (victimTag != null) {
            victimBackend = (IBMManagementBackend) victimTag.reference;
            // A tag without a backend is treated as unsupported rather than returned as null, so
            // callers can tell it apart from an untagged object.
            if (victimBackend == null) {
                throw new java.lang.UnsupportedOperationException();
            }
        }
        return victimBackend;
    }

    /* MemoryNotificationThread */
    /**
     * void processNotificationLoop(int timeout)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryNotificationThread.processNotificationLoop(I)V")
    public static void processNotificationLoop(Tag tag, Object impl, int paramInt) {
        // disable real code
    }

    /* MemoryNotificationThreadShutdown */
    /**
     * void sendShutdownNotification(int timeout)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/MemoryNotificationThreadShutdown.sendShutdownNotification(I)V")
    public static void sendShutdownNotification(Tag tag, Object impl, int paramInt) {
        // disable shutdown
    }

    /* OperatingSystemNotificationThread */
    /**
     * void processNotificationLoop()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/OperatingSystemNotificationThread.processNotificationLoop()V")
    public static void processNotificationLoop(Tag tag, Object impl) {
        // disable real code
    }

    /* OperatingSystemNotificationThreadShutdown */
    /**
     * void sendShutdownNotification()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/OperatingSystemNotificationThreadShutdown.sendShutdownNotification()V")
    public static void sendShutdownNotification(Tag tag, Object impl) {
        // disable shutdown
    }

    /* ProcessorMXBeanImpl */
    /**
     * Constructor
     */
    @ExitHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.<init>()V")
    public static void ProcessorMXBeanImpl_init(Tag tag, Object impl) {
        // Runs after the constructor completes and stores the backend that all ProcessorMXBeanImpl
        // getters and setNumberEntitledCPUs read through getBackend.
        tag.reference = IBMManagementBackend.getProcessorMXBeanImplBackend();
    }

    /**
     * int getNumberPhysicalCPUs()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberPhysicalCPUs()I")
    public static int getNumberPhysicalCPUs(Tag tag, Object impl) {
        // Requires ProcessorMXBeanImpl_init to have stored the backend for this instance. The CPU
        // count is returned exactly as the backend gives it.
        return getBackend(tag).getNumberPhysicalCPUs();
    }

    /**
     * int getNumberOnlineCPUs()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberOnlineCPUs()I")
    public static int getNumberOnlineCPUs(Tag tag, Object impl) {
        // The online CPU count is read from the same per-instance backend as
        // getNumberPhysicalCPUs.
        return getBackend(tag).getNumberOnlineCPUs();
    }

    /**
     * int getNumberBoundCPUs()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberBoundCPUs()I")
    public static int getNumberBoundCPUs(Tag tag, Object impl) {
        // The bound CPU count comes from the backend attached by the constructor exit hook.
        return getBackend(tag).getNumberBoundCPUs();
    }

    /**
     * int getNumberEntitledCPUs()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberEntitledCPUs()I")
    public static int getNumberEntitledCPUs(Tag tag, Object impl) {
        // Reads the value that setNumberEntitledCPUs below writes through the same backend.
        return getBackend(tag).getNumberEntitledCPUs();
    }

    /**
     * int getNumberTargetCPUs()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.getNumberTargetCPUs()I")
    public static int getNumberTargetCPUs(Tag tag, Object impl) {
        // The target CPU count comes from the per-instance backend, like the other
        // ProcessorMXBeanImpl getters.
        return getBackend(tag).getNumberTargetCPUs();
    }

    /**
     * void setNumberEntitledCPUs(int number)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/ProcessorMXBeanImpl.setNumberEntitledCPUs(I)V")
    public static void setNumberEntitledCPUs(Tag tag, Object impl, int number) throws IllegalArgumentException {
        // No range check is done here. Any IllegalArgumentException for an unacceptable number
        // comes from the backend.
        getBackend(tag).setNumberEntitledCPUs(number);
    }

    /* UnixExtendedOperatingSystem */
    /**
     * Constructor
     */
    @ExitHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.<init>()V")
    public static void UnixExtendedOperatingSystem_init(Tag tag, Object impl) {
        // Stores the backend used by the two file-descriptor hooks below. It is set after
        // construction, so calls made from inside the constructor would find no backend.
        tag.reference = IBMManagementBackend.getUnixOperatingSystemMXBean();
    }

    /**
     * long getMaxFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.getMaxFileDescriptorCount()J")
    public static long getMaxFileDescriptorCount(Tag tag, Object impl) {
        // Valid only after UnixExtendedOperatingSystem_init has run for this instance, since it
        // reads tag.reference through getBackend.
        return getBackend(tag).getMaxFileDescriptorCount();
    }

    /**
     * long getOpenFileDescriptorCount()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/UnixExtendedOperatingSystem.getOpenFileDescriptorCount()J")
    public static long getOpenFileDescriptorCount(Tag tag, Object impl) {
        // The open descriptor count comes from the same backend as the maximum count.
        return getBackend(tag).getOpenFileDescriptorCount();
    }

    /* SysinfoCpuTime */
    private static ConstructorAccess sysinfoCpuTime;
    /**
     * These two are assigned together with sysinfoCpuTime in getCpuUtilization and always refer to
     * the same package as it.
     */
    private static FieldAccess processCpuTime;
    /**
     * Allocates a SysinfoCpuTime without running any constructor. getCpuUtilization uses it
     * whenever no five-value sample can be built.
     */
    private static ObjectAccess sysinfoCpuTimeFallback;

    /**
     * SysinfoCpuTime getCpuUtilizationImpl()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/SysinfoCpuTime.getCpuUtilizationImpl()Lcom/ibm/lang/management/SysinfoCpuTime;")
    public static Object getCpuUtilizationImpl(Tag tag, Class ignore) {
        // The public and internal SysinfoCpuTime hooks share getCpuUtilization. That method
        // decides which class to instantiate.
        return getCpuUtilization();
    }

    /**
     * The internal-package variant of the hook above. Both variants return whichever class
     * getCpuUtilization resolved on its first call.
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/internal/SysinfoCpuTime.getCpuUtilizationImpl()Lcom/ibm/lang/management/internal/SysinfoCpuTime;")
    public static Object getCpuUtilizationImplInternal(Tag tag, Class ignore) {
        // Returned as Object, because the class is chosen at run time from the two package
        // layouts.
        return getCpuUtilization();
    }

    /**
     * Builds a SysinfoCpuTime for either package layout. On the first call it picks the public
     * class if its (JJII) constructor resolves, and otherwise the internal one. Every later call
     * reuses that choice.
     */
    public static Object getCpuUtilization() {
        // resolve the SysinfoCpuTime class once, falling back to the internal package
        if (sysinfoCpuTime == null) {
            // This branch runs only once, because sysinfoCpuTime is non-null afterwards. If
            // neither package resolves, the accessor stays unsupported and every later call takes
            // the allocateInstance path below.
            sysinfoCpuTime = new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/SysinfoCpuTime.<init>(JJII)V");
            // When the public (JJII) constructor is available, the field and fallback accessors
            // are built for that same public class.
            if (sysinfoCpuTime.isSupported()) {
                // Accessor for processCpuTime, which the constructor does not set, so the fifth
                // native value can be written after construction.
                processCpuTime = new FieldAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/SysinfoCpuTime.processCpuTime");
                sysinfoCpuTimeFallback = new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/SysinfoCpuTime");
            } else {
                // The internal package is chosen without its own isSupported test here. The
                // isSupported check before newInstance below covers it.
                sysinfoCpuTime = new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/internal/SysinfoCpuTime.<init>(JJII)V");
                processCpuTime = new FieldAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/internal/SysinfoCpuTime.processCpuTime");
                sysinfoCpuTimeFallback = new ObjectAccess(BuiltInSelfTest.JMX, "com/ibm/lang/management/internal/SysinfoCpuTime");
            }
        }

        // Called on every invocation, so each result is a fresh native sample. The class choice
        // above is the only part that is cached.
        long[] nativeValues = IBMManagementBackend.getCpuUtilizationImpl();
        // The native result is used only when it holds exactly five values and the constructor
        // resolved. A null array, a shorter or longer array, or an unsupported constructor all
        // fall through to the empty instance.
        if (nativeValues != null && nativeValues.length == 5 && sysinfoCpuTime.isSupported()) {
            // Slots 0 and 1 go in as longs. Slots 2 and 3 are narrowed to int, which keeps only
            // the low 32 bits, so 4294967297L arrives as 1.
            Object result = sysinfoCpuTime.newInstance(nativeValues[0], nativeValues[1], (int) nativeValues[2], (int) nativeValues[3]);
            // processCpuTime is not a constructor argument, so slot 4 is written afterwards. The
            // write is skipped when the field does not exist in the resolved class, and the object
            // is still returned.
            if (processCpuTime.isSupported()) {
                // Slot 4 is written with setLong, the only value not passed to the constructor.
                processCpuTime.setLong(result, nativeValues[4]);
            }
            // The object is returned whether or not processCpuTime was written.
            return result;
        }

        // Allocates without running a constructor, so every field holds its default zero or null.
        return sysinfoCpuTimeFallback.allocateInstance();
    }

    /* JvmCpuMonitor */
    /**
     * Constructor
     */
    @ExitHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.<init>()V")
    public static void JvmCpuMonitor_init(Tag tag, Object impl) {
        // Stores the backend read by getThreadsCpuUsage, setThreadCategory and getThreadCategory.
        tag.reference = IBMManagementBackend.getJvmCpuMonitorBackend();
    }

    /**
     * JvmCpuMonitorInfo getThreadsCpuUsage(JvmCpuMonitorInfo jcmiRef)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadsCpuUsage(Lcom/ibm/lang/management/JvmCpuMonitorInfo;)Lcom/ibm/lang/management/JvmCpuMonitorInfo;")
    public static Object getThreadsCpuUsage(Tag tag, Object impl, Object jcmInfo) {
        // The caller's JvmCpuMonitorInfo is converted to a struct for the backend, and the
        // backend's result is converted back with fromStruct.
        JvmCpuMonitorInfoStruct struct = getBackend(tag).getThreadsCpuUsage(JvmCpuMonitorInfoHooks.toStruct(jcmInfo));
        // fromStruct turns the backend's struct back into a JvmCpuMonitorInfo, returned as Object
        // to fit the hooked descriptor.
        return JvmCpuMonitorInfoHooks.fromStruct(struct);
    }

    /**
     * JvmCpuMonitorInfo getThreadsCpuUsage()
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadsCpuUsage()Lcom/ibm/lang/management/JvmCpuMonitorInfo;")
    public static Object getThreadsCpuUsage(Tag tag, Object impl) {
        // The no-argument form passes no input. The backend fills the struct itself, and
        // fromStruct converts it.
        JvmCpuMonitorInfoStruct struct = getBackend(tag).getThreadsCpuUsage();
        return JvmCpuMonitorInfoHooks.fromStruct(struct);
    }

    /**
     * int setThreadCategory(long threadID, String category)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.setThreadCategory(JLjava/lang/String;)I")
    public static int setThreadCategory(Tag tag, Object impl, long id, String category) {
        // The backend's int result is returned directly as the hooked method's status value.
        return getBackend(tag).setThreadCategory(id, category);
    }

    /**
     * String getThreadCategory(long threadID)
     */
    @MethodHookFor(override = false, method = "com/ibm/lang/management/JvmCpuMonitor.getThreadCategory(J)Ljava/lang/String;")
    public static String getThreadCategory(Tag tag, Object impl, long id) {
        // The category string comes from the backend for this id, as stored through
        // setThreadCategory above.
        return getBackend(tag).getThreadCategory(id);
    }

    /**
     * Returns a new broadcaster on every call. The int argument is ignored, and the jre attribute
     * limits the hook to ANY_IBM.
     */
    @MethodHookFor(method = "com/ibm/lang/management/MemoryMXBeanImpl.createIsolatedNotificationBroadcasterSupport(I)Ljavax/management/NotificationBroadcasterSupport;", jre = JREInfo.ANY_IBM)
    public static NotificationBroadcasterSupport updateThreadCPUTime(Tag tag, MemoryMXBean ignore, int ignoreInt) {
        // A fresh NotificationBroadcasterSupport starts with no listeners, so only listeners added
        // to this object later receive its notifications.
        return new NotificationBroadcasterSupport();
    }
}
