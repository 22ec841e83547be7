/*
 * Connects static hook methods to the methods of the IBM management implementation classes and
 * answers them from this program's backends. Each hook names its target in a MethodHookFor or
 * EnterHookFor annotation, giving the class, the method name and the JVM descriptor. The hook
 * receives a Tag, then the target's receiver, then the target's own arguments. Most hooks forward
 * to ManagementHooks, to IBMManagementHooks, or to a backend that one of ManagementHooks' getters
 * returns; a few return fixed values or have empty bodies. The class keeps no fields, and the only
 * per-object state it touches is Tag.reference, which the memory-pool, hypervisor and
 * getVictimBackend code reads and the hypervisor hooks fill on first use.
 */
package valvirel.handle.ibm;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.LockInfo;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.handle.lang.management.ManagementHooks;
import valvirel.host.com.ibm.lang.management.IBMManagementBackend;
import valvirel.host.lang.management.LockInfoBackend;
import valvirel.host.lang.management.MemoryPoolMXBeanBackend;
import valvirel.host.lang.management.MemoryUsageBackend;
import valvirel.host.lang.management.MonitorInfoBackend;
import valvirel.host.lang.management.ThreadInfoBackend;

/**
 * Holds only static members and no fields. Apart from what a hook reads or writes through its Tag
 * argument, all data lives in the backends reached through ManagementHooks and IBMManagementHooks.
 */
@Inaccessible
final
public class IBMManagementInternalHooks
{
	//Hooks for "com.ibm.java.lang.management.internal.CompilationMXBeanImpl"
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.isJITEnabled()Z")
	public static boolean isJITEnabled(Tag tag, Object _this)
	{
		// The receiver is typed Object and never read, so every CompilationMXBeanImpl instance
		// gets the same answer whatever its state.
		return true; // currently hardcode the value
	}

	//Hooks for "com.ibm.java.lang.management.internal.MemoryMXBeanImpl"
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.createMemoryManagers()V")
	public static void createMemoryManagers(Tag tag, Object _this)
	{}

	/**
	 * Like createMemoryManagers just above, this body is empty, so the hook returns without
	 * building any pool or manager objects. Pool and manager lists are answered by the
	 * getMemoryPoolMXBeans0 and getMemoryManagerMXBeans0 hooks further down, which go through
	 * ManagementHooks.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.createMemoryPools()V")
	public static void createMemoryPools(Tag tag, Object _this)
	{}

	//Hooks for com.ibm.java.lang.management.internal.OperatingSystemMXBeanImpl
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.isDLPAREnabled()Z")
	public static boolean isDLPAREnabled(Tag tag, Object _this)
	{
		// The answer comes from the backend returned by
		// ManagementHooks.getOperatingSystemMXBeanBackend(). That getter takes no arguments and
		// neither the tag nor the receiver is passed on, so the result cannot vary with which
		// instance is asked.
		return ManagementHooks.getOperatingSystemMXBeanBackend().isDLPAREnabled();
	}

	/**
	 * The Java method name does not have to match the target, because the annotation string names
	 * the target method. This hook, unlike isDLPAREnabled, passes the tag and the receiver to
	 * ManagementHooks.getSystemLoadAverage.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getSystemLoadAverage()D")
	public static double OperatingSystemMXBean_getSystemLoadAverage(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getSystemLoadAverage(tag, _this);
	}

	/**
	 * The OperatingSystemMXBean_ prefix is needed: a getProcessingCapacity method with the same
	 * (Tag, OperatingSystemMXBean) parameters serves ExtendedOperatingSystemMXBeanImpl below, and
	 * Java allows only one method per signature. This version reads the value from the backend,
	 * while that one computes it from the processor count.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessingCapacity()I")
	public static int OperatingSystemMXBean_getProcessingCapacity(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessingCapacity();
	}

	/**
	 * The prefix again avoids a clash with the Extended hook named getFreePhysicalMemorySize
	 * below. Both end in the same ManagementHooks call, so the two classes report the same
	 * free-memory figure.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
	public static long OperatingSystemMXBean_getFreePhysicalMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getFreePhysicalMemorySize(tag, _this);
	}

	/**
	 * The prefix keeps this apart from the Extended getProcessCpuTime hook with the same Java
	 * signature. Here the value comes from ManagementHooks with the tag and the receiver passed
	 * through.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessCpuTime()J")
	public static long OperatingSystemMXBean_getProcessCpuTime(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getProcessCpuTime(tag, _this);
	}

	/**
	 * This hook and the next two read the process physical, private and virtual sizes straight
	 * from the operating-system backend. All three ignore the tag and the receiver, and each keeps
	 * the prefix because the Extended block reuses the bare names.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
	public static long OperatingSystemMXBean_getProcessPhysicalMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPhysicalMemorySize();
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
	public static long OperatingSystemMXBean_getProcessPrivateMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessPrivateMemorySize();
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
	public static long OperatingSystemMXBean_getProcessVirtualMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getOperatingSystemMXBeanBackend().getProcessVirtualMemorySize();
	}

	/**
	 * No prefix is needed here, because the Extended hook for the same target method name is
	 * declared in Java as getTotalPhysicalMemorySize0, so the two signatures differ.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
	public static long getTotalPhysicalMemory(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getOperatingSystemMXBeanBackend().getTotalPhysicalMemory();
	}


	//Hooks for com.ibm.lang.management.internal.ExtendedOperatingSystemMXBeanImpl
	@MethodHookFor(method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.<init>()V")
	public static void EOS_init(Tag tag, Object _this)
	{}

	/**
	 * The Java name differs from the target name getTotalPhysicalMemory. The figure comes from
	 * ManagementHooks.getTotalPhysicalMemorySize0 with the tag and the receiver, not from the
	 * backend getter used by the OperatingSystemMXBeanImpl hook above.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getTotalPhysicalMemory()J")
	public static long getTotalPhysicalMemorySize0(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getTotalPhysicalMemorySize0(tag, _this);
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuTime()J")
	public static long getProcessCpuTime(Tag tag, OperatingSystemMXBean _this)
	{
		return -1; //XXX not implemented
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuTimeByNS()J")
	public static long getProcessCpuTimeByNS(Tag tag, OperatingSystemMXBean _this)
	{
		return -1; //XXX not implemented
	}
	/**
	 * Computes the capacity instead of asking the backend: the processor count from
	 * IBMManagementHooks.getAvailableProcessors is multiplied by 100. For example, 4 processors
	 * give 400 and 1 processor gives 100. The int product stays in range for any count below about
	 * 21 million.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessingCapacity()I")
	public static int getProcessingCapacity(Tag tag, OperatingSystemMXBean _this)
	{
		return IBMManagementHooks.getAvailableProcessors(tag, _this) * 100;
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getSystemCpuLoad()D")
	public static double getSystemCpuLoad0(Tag tag, OperatingSystemMXBean _this)
	{
		return -3;
	}
	/**
	 * Shares ManagementHooks.getFreePhysicalMemorySize with the prefixed OperatingSystemMXBeanImpl
	 * hook above. Only the override flag and the Java name tell the two apart.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getFreePhysicalMemorySize()J")
	public static long getFreePhysicalMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getFreePhysicalMemorySize(tag, _this);
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessVirtualMemorySize()J")
	public static long getProcessVirtualMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return -1; //XXX not implemented
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessPrivateMemorySize()J")
	public static long getProcessPrivateMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return -1; //XXX not implemented
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessPhysicalMemorySize()J")
	public static long getProcessPhysicalMemorySize(Tag tag, OperatingSystemMXBean _this)
	{
		return -1; //XXX not implemented
	}
	/**
	 * Total swap here and free swap in the next hook come from ManagementHooks with the tag and
	 * the receiver passed through. The 0 suffix only keeps the Java names distinct and is not part
	 * of the target method's name.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getTotalSwapSpaceSize()J")
	public static long getTotalSwapSpaceSize0(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getTotalSwapSpaceSize(tag, _this);
	}
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getFreeSwapSpaceSize()J")
	public static long getFreeSwapSpaceSize0(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getFreeSwapSpaceSize(tag, _this);
	}
	/**
	 * Process CPU load is delegated to ManagementHooks, while the system CPU load hook above does
	 * not consult any backend.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getProcessCpuLoad()D")
	public static double getProcessCpuLoad0(Tag tag, OperatingSystemMXBean _this)
	{
		return ManagementHooks.getProcessCpuLoad(tag, _this);
	}
	/**
	 * The descriptor takes and returns com/ibm/lang/management/ProcessorUsage, which this hook
	 * types as Object. The usage object the caller passed goes to IBMManagementHooks unchanged,
	 * and whatever that returns is handed back. Because Exception is declared, any checked failure
	 * there propagates out of this hook.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object retrieveTotalProcessorUsage(Tag tag, OperatingSystemMXBean _this, Object usage) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveTotalProcessorUsage(tag, _this, usage);
	}
	/**
	 * The no-argument overload leaves it to IBMManagementHooks to produce the ProcessorUsage
	 * object. Java tells the two overloads apart by the extra Object parameter, matching the two
	 * annotated descriptors.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object retrieveTotalProcessorUsage(Tag tag, OperatingSystemMXBean _this) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveTotalProcessorUsage(tag, _this);
	}
	/**
	 * Array form of the processor query: the descriptor's
	 * [Lcom/ibm/lang/management/ProcessorUsage; maps to Object[] here, and the caller's array is
	 * forwarded as is.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object[] retrieveProcessorUsage(Tag tag, OperatingSystemMXBean _this, Object[] usage) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveProcessorUsage(tag, _this, usage);
	}
	/**
	 * Array counterpart of the no-argument form above: IBMManagementHooks supplies the whole
	 * array.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;")
	public static Object[] retrieveProcessorUsage(Tag tag, OperatingSystemMXBean _this) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveProcessorUsage(tag, _this);
	}
	/**
	 * MemoryUsage in this descriptor is com/ibm/lang/management/MemoryUsage, not the imported
	 * java.lang.management.MemoryUsage, so the import would be the wrong type here and Object
	 * carries the value instead.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;")
	public static Object retrieveMemoryUsage(Tag tag, OperatingSystemMXBean _this, Object usage) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveMemoryUsage(tag, _this, usage);
	}
	/**
	 * No-argument form: IBMManagementHooks creates the memory usage object itself instead of
	 * filling one passed in.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;")
	public static Object retrieveMemoryUsage(Tag tag, OperatingSystemMXBean _this) throws java.lang.NullPointerException, java.lang.Exception {
		return IBMManagementHooks.retrieveMemoryUsage(tag, _this);
	}
	/**
	 * UnsupportedOperationException is unchecked, so its throws clause only documents that the
	 * backend's getHardwareModel may throw it. The tag and the receiver are not used.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl.getHardwareModel()Ljava/lang/String;")
	public static String getHardwareModel(Tag tag, OperatingSystemMXBean _this) throws UnsupportedOperationException {
		return ManagementHooks.getOperatingSystemMXBeanBackend().getHardwareModel();
	}

	//Hooks for com.ibm.java.lang.management.internal.ClassLoadingMXBeanImpl
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, ClassLoadingMXBean _this)
	{
		// One of several getObjectName overloads in this class. Java picks among them by the
		// receiver's declared interface (ClassLoadingMXBean here), and each calls the
		// ManagementHooks.getObjectName overload for the same type, so changing a parameter type
		// silently reroutes the call.
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * The ClassLoadingMXBean receiver type keeps this apart from the MemoryMXBean setVerbose hook
	 * further down, which has the same shape. The flag goes to ManagementHooks as given.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.setVerbose(Z)V")
	public static void setVerbose(Tag tag, ClassLoadingMXBean _this, boolean verbose)
	{
		ManagementHooks.setVerbose(tag, _this, verbose);
	}

	/**
	 * The loaded, total-loaded and unloaded counts come from three separate ManagementHooks calls.
	 * A caller reading them one after another therefore gets values taken at different moments,
	 * not one consistent snapshot.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getLoadedClassCount()I")
	public static int getLoadedClassCount(Tag tag, ClassLoadingMXBean _this)
	{
		return ManagementHooks.getLoadedClassCount(tag, _this);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getTotalLoadedClassCount()J")
	public static long getTotalLoadedClassCount(Tag tag, ClassLoadingMXBean _this)
	{
		return ManagementHooks.getTotalLoadedClassCount(tag, _this);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.getUnloadedClassCount()J")
	public static long getUnloadedClassCount(Tag tag, ClassLoadingMXBean _this)
	{
		return ManagementHooks.getUnloadedClassCount(tag, _this);
	}

	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ClassLoadingMXBeanImpl.isVerbose()Z")
	public static boolean isVerbose(Tag tag, ClassLoadingMXBean _this)
	{
		return ManagementHooks.isVerbose(tag, _this);
	}

	/**
	 * The hooks for ManagementUtils take a Class as their second parameter instead of a bean, and
	 * pass it to ManagementHooks unchanged.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getMemoryPoolMXBeans()Ljava/util/List;")
	public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag tag, Class _class)
	{
		return ManagementHooks.getMemoryPoolMXBeans0(tag, _class);
	}

	/**
	 * Memory manager list, routed like the pool list above through the matching ManagementHooks
	 * method with the same Class argument.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getMemoryManagerMXBeans()Ljava/util/List;")
	public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0(Tag tag, Class _class)
	{
		return ManagementHooks.getMemoryManagerMXBeans0(tag, _class);
	}

	/**
	 * Garbage collector list; the ManagementHooks result is returned as is, so any copying or
	 * wrapping happens there.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/ManagementUtils.getGarbageCollectorMXBeans()Ljava/util/List;")
	public static List<GarbageCollectorMXBean> getGarbageCollectorMXBeans0(Tag tag, Class _class)
	{
		return ManagementHooks.getGarbageCollectorMXBeans0(tag, _class);
	}

	//Hooks for com.ibm.java.lang.management.internal.CompilationMXBeanImpl
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, CompilationMXBean _this)
	{
		// CompilationMXBean overload of getObjectName, chosen by the receiver type as described at
		// the class-loading hook.
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * Unlike its neighbours, this annotation carries jre and os lists, so its binding is qualified
	 * by the listed JREInfo and OSInfo entries. The getTotalCompilationTime hook below has the
	 * same lists.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getName()Ljava/lang/String;"
                           , jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
                           , os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getName(Tag tag, CompilationMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

	/**
	 * Carries no jre or os lists, unlike getName above and getTotalCompilationTime below, so its
	 * binding is not tied to those entries.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.isCompilationTimeMonitoringSupported()Z")
	public static boolean isCompilationTimeMonitoringSupported(Tag tag, CompilationMXBean _this)
	{
		return ManagementHooks.isCompilationTimeMonitoringSupported(tag, _this);
	}

	/**
	 * The same JREInfo and OSInfo lists as getName; keep the two in step if the set of supported
	 * runtimes changes.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/CompilationMXBeanImpl.getTotalCompilationTime()J"
                           , jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
                           , os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static long getTotalCompilationTime(Tag tag, CompilationMXBean _this)
	{
		return ManagementHooks.getTotalCompilationTime(tag, _this);
	}

	//Hooks for "com.ibm.java.lang.management.internal.GarbageCollectorMXBeanImpl"
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * Declared with EnterHookFor rather than MethodHookFor, and it returns the Action produced by
	 * ManagementHooks.getName instead of a String. The memory manager getName below works the same
	 * way, while the memory pool and runtime versions return the name directly.
	 */
	@EnterHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getName()Ljava/lang/String;")
	public static Action getName(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

	/**
	 * Validity of a collector bean is decided in ManagementHooks from the tag and the receiver.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.isValid()Z")
	public static boolean isValid(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.isValid(tag, _this);
	}

	/**
	 * Collection count here and collection time next go through ManagementHooks' per-call helpers,
	 * unlike the later GC figures, which use a per-bean backend.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getCollectionCount()J")
	public static long getCollectionCount(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getCollectionCount(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getCollectionTime()J")
	public static long getCollectionTime(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getCollectionTime(tag, _this);
	}

	/**
	 * The descriptor has a GarbageCollectorMXBean and a boolean argument: _this2 receives the
	 * former and enabled the latter, after the usual tag and receiver. None of them is read.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.setNotificationEnabled(Ljava/lang/management/GarbageCollectorMXBean;Z)V")
	public static void setNotificationEnabled1(Tag tag, GarbageCollectorMXBean _this, GarbageCollectorMXBean _this2, boolean enabled)
	{
		//Do nothing
	}

	/**
	 * This and the following GC hooks pass the receiver to getGarbageCollectorMXBeanBackend to
	 * find that bean's backend; the tag is unused. The OS and memory hooks instead call backend
	 * getters that take no arguments.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getLastCollectionEndTime()J")
	public static long getLastCollectionEndTime(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getGarbageCollectorMXBeanBackend(_this).getLastCollectionEndTime();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getLastCollectionStartTime()J")
	public static long getLastCollectionStartTime(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getGarbageCollectorMXBeanBackend(_this).getLastCollectionStartTime();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getMemoryUsed()J")
	public static long getMemoryUsed(Tag tag, GarbageCollectorMXBean _this)
	{
		// Memory used, total compacts and total memory freed follow the same per-bean backend
		// lookup.
		return ManagementHooks.getGarbageCollectorMXBeanBackend(_this).getMemoryUsed();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getTotalCompacts()J")
	public static long getTotalCompacts(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getGarbageCollectorMXBeanBackend(_this).getTotalCompacts();
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/GarbageCollectorMXBeanImpl.getTotalMemoryFreed()J")
	public static long getTotalMemoryFreed(Tag tag, GarbageCollectorMXBean _this)
	{
		return ManagementHooks.getGarbageCollectorMXBeanBackend(_this).getTotalMemoryFreed();
	}

	//Hooks for "com.ibm.java.lang.management.internal.MemoryManagerMXBeanImpl"
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, MemoryManagerMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * Entry-hook form returning an Action, matching the GarbageCollectorMXBean getName hook above.
	 */
	@EnterHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getName()Ljava/lang/String;")
	public static Action getName(Tag tag, MemoryManagerMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.isValid()Z")
	public static boolean isValid(Tag tag, MemoryManagerMXBean _this)
	{
		return ManagementHooks.isValid(tag, _this);
	}

	/**
	 * Pool names for this manager are resolved by ManagementHooks from the tag and the receiver.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryManagerMXBeanImpl.getMemoryPoolNames()[Ljava/lang/String;")
	public static String[] getMemoryPoolNames(Tag tag, MemoryManagerMXBean _this)
	{
		return ManagementHooks.getMemoryPoolNames(tag, _this);
	}

	//Hooks for com.ibm.java.lang.management.internal.MemoryMXBeanImpl
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMemoryManagerMXBeans(Z)Ljava/util/List;")
	public static List<MemoryManagerMXBean> getMemoryManagerMXBeans0_XXX(Tag tag, Object _this, boolean flag)
	{
		// Ignores both the receiver and the boolean flag, and passes null where the
		// ManagementUtils hooks pass their Class. The list returned therefore depends only on how
		// ManagementHooks handles a null class.
		return ManagementHooks.getMemoryManagerMXBeans0(tag, null);
	}

	/**
	 * The Java name matches the ManagementUtils hook above, but the extra boolean parameter makes
	 * the signatures differ, so both can coexist. The flag is ignored here too, and null is passed
	 * as the class.
	 */
	@MethodHookFor(method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMemoryPoolMXBeans(Z)Ljava/util/List;")
	public static List<MemoryPoolMXBean> getMemoryPoolMXBeans0(Tag tag, Object _this, boolean flag)
	{
		return ManagementHooks.getMemoryPoolMXBeans0(tag, null);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * MemoryMXBean overload of isVerbose, chosen by the receiver type against the
	 * ClassLoadingMXBean one above.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.isVerbose()Z")
	public static boolean isVerbose(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.isVerbose(tag, _this);
	}

	/**
	 * Heap usage here and non-heap usage next are built by ManagementHooks and returned as
	 * java.lang.management.MemoryUsage objects.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getHeapMemoryUsage(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getHeapMemoryUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getNonHeapMemoryUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getNonHeapMemoryUsage(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getNonHeapMemoryUsage(tag, _this);
	}

	/**
	 * The flag is forwarded with the MemoryMXBean receiver, which selects the memory overload of
	 * ManagementHooks.setVerbose.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.setVerbose(Z)V")
	public static void setVerbose(Tag tag, MemoryMXBean _this, boolean value)
	{
		ManagementHooks.setVerbose(tag, _this, value);
	}

	/**
	 * Pending finalization count, still going through ManagementHooks' helper with the tag and the
	 * receiver.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getObjectPendingFinalizationCount()I")
	public static int getObjectPendingFinalizationCount(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getObjectPendingFinalizationCount(tag, _this);
	}

	/**
	 * From here down to setMaxHeapSize, the hooks call the backend from getMemoryMXBeanBackend(),
	 * which takes no arguments, so the tag and the receiver play no part in these answers.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.isSetMaxHeapSizeSupported()Z")
	public static boolean isSetMaxHeapSizeSupported(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().isSetMaxHeapSizeSupported();
	}

	/**
	 * Current and maximum GC thread counts are read as two separate backend calls, not as one
	 * pair.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getCurrentGCThreads()I")
	public static int getCurrentGCThreads(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getCurrentGCThreads();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaximumGCThreads()I")
	public static int getMaximumGCThreads(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getMaximumGCThreads();
	}

	/**
	 * Master and slave GC thread CPU figures use the same backend, with whatever units it reports.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCMasterThreadCpuUsed()J")
	public static long getGCMasterThreadCpuUsed(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getGCMasterThreadCpuUsed();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCSlaveThreadsCpuUsed()J")
	public static long getGCSlaveThreadsCpuUsed(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getGCSlaveThreadsCpuUsed();
	}

	/**
	 * Maximum heap size, its limit and the minimum heap size come from three independent backend
	 * calls.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaxHeapSize()J")
	public static long getMaxHeapSize(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSize();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMaxHeapSizeLimit()J")
	public static long getMaxHeapSizeLimit(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getMaxHeapSizeLimit();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getMinHeapSize()J")
	public static long getMinHeapSize(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getMinHeapSize();
	}

	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.getGCMode()Ljava/lang/String;")
	public static String getGCMode(Tag tag, MemoryMXBean _this)
	{
		return ManagementHooks.getMemoryMXBeanBackend().getGCMode();
	}

	/**
	 * No check against getMaxHeapSizeLimit or isSetMaxHeapSizeSupported happens in this hook; the
	 * backend receives requestedSize exactly as given.
	 */
	@MethodHookFor(override = false, method = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl.setMaxHeapSize(J)V")
	public static void setMaxHeapSize(Tag tag, MemoryMXBean _this, long requestedSize)
	{
		ManagementHooks.getMemoryMXBeanBackend().setMaxHeapSize(requestedSize);
	}

	//com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

	/**
	 * Here getName is a plain MethodHookFor returning the String, unlike the Action-returning
	 * entry hooks for collectors and managers.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isValid()Z")
	public static boolean isValid(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isValid(tag, _this);
	}

	/**
	 * The MemoryType of the pool comes from ManagementHooks.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
	public static MemoryType getType(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getType(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
	public static boolean isCollectionUsageThresholdSupported(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isCollectionUsageThresholdSupported(tag, _this);
	}

	/**
	 * The threshold value is forwarded unchanged; any rejection of negative or unsupported values
	 * has to come from ManagementHooks.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
	public static void setUsageThreshold(Tag tag, MemoryPoolMXBean _this, long threshhold)
	{
		ManagementHooks.setUsageThreshold(tag, _this, threshhold);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
	public static String[] getMemoryManagerNames(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getMemoryManagerNames(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
	public static boolean isUsageThresholdSupported(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isUsageThresholdSupported(tag, _this);
	}

	/**
	 * Exceeded flag, threshold and threshold count in the next hooks are each answered by a
	 * separate ManagementHooks call.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
	public static boolean isUsageThresholdExceeded(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isUsageThresholdExceeded(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThreshold()J")
	public static long getUsageThreshold(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsageThreshold(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
	public static long getUsageThresholdCount(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsageThresholdCount(tag, _this);
	}

	/**
	 * Collection threshold setter, mirroring setUsageThreshold with the collection variants of the
	 * helpers.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
	public static void setCollectionUsageThreshold(Tag tag, MemoryPoolMXBean _this, long threshhold)
	{
		ManagementHooks.setCollectionUsageThreshold(tag, _this, threshhold);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
	public static boolean isCollectionUsageThresholdExceeded(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isCollectionUsageThresholdExceeded(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
	public static long getCollectionUsageThreshold(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsageThreshold(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
	public static long getCollectionUsageThresholdCount(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsageThresholdCount(tag, _this);
	}

	/**
	 * Current usage, peak usage and collection usage are built by ManagementHooks; only the
	 * pre-collection usage below is assembled in this class.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getUsage(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPeakUsage(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getPeakUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getCollectionUsage(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsage(tag, _this);
	}

	/**
	 * Resetting the peak is delegated, so a later getPeakUsage reflects whatever ManagementHooks
	 * did here.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.resetPeakUsage()V")
	public static void resetPeakUsage(Tag tag, MemoryPoolMXBean _this)
	{
		ManagementHooks.resetPeakUsage(tag, _this);
	}

	/**
	 * Unlike its neighbours, this hook does the work itself. It expects Tag.reference to hold the
	 * pool's MemoryPoolMXBeanBackend and copies that backend's pre-collection figures into a new
	 * java.lang.management.MemoryUsage.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPreCollectionUsage(Tag tag, MemoryPoolMXBean _this)
	{
		// A reference of any other type makes this cast throw ClassCastException, while a null
		// reference casts without error and is caught by the check below.
		MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend)tag.reference;
		// A tag with no backend bound yields null rather than an exception.
		if (backend == null)
			return null;
		// The backend may report no pre-collection snapshot, and that null is passed through as
		// well.
		MemoryUsageBackend retVal = backend.getPreCollectionUsage();
		if (retVal == null)
			return null;
		// MemoryUsage's constructor checks its arguments and throws IllegalArgumentException when
		// they break its rules. For example, init 0, used 512, committed 256 fails because used
		// exceeds committed, while a max of -1 is accepted as undefined.
		return new MemoryUsage(retVal.getInit(), retVal.getUsed(), retVal.getCommitted(), retVal.getMax());
	}

	//Hooks for "com.ibm.lang.management.internal.MemoryPoolMXBeanImpl"
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName2(Tag tag, MemoryPoolMXBean _this)
	{
		// This block repeats the MemoryPoolMXBeanImpl hooks for
		// com/ibm/lang/management/internal/MemoryPoolMXBeanImpl. The 2 suffix is required because
		// each pair has identical Java signatures. Both sets call the same ManagementHooks
		// methods, so the two classes answer alike only while both sets are kept in step.
		return ManagementHooks.getObjectName(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

	/**
	 * Validity and type, here and next, reuse the helpers of the first pool block.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isValid()Z")
	public static boolean isValid2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isValid(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getType()Ljava/lang/management/MemoryType;")
	public static MemoryType getType2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getType(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdSupported()Z")
	public static boolean isCollectionUsageThresholdSupported2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isCollectionUsageThresholdSupported(tag, _this);
	}

	/**
	 * Threshold setters and getters from here on match the first block one for one, with the same
	 * forwarding and no extra checks.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.setUsageThreshold(J)V")
	public static void setUsageThreshold2(Tag tag, MemoryPoolMXBean _this, long threshhold)
	{
		ManagementHooks.setUsageThreshold(tag, _this, threshhold);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getMemoryManagerNames()[Ljava/lang/String;")
	public static String[] getMemoryManagerNames2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getMemoryManagerNames(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdSupported()Z")
	public static boolean isUsageThresholdSupported2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isUsageThresholdSupported(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isUsageThresholdExceeded()Z")
	public static boolean isUsageThresholdExceeded2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isUsageThresholdExceeded(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThreshold()J")
	public static long getUsageThreshold2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsageThreshold(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsageThresholdCount()J")
	public static long getUsageThresholdCount2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsageThresholdCount(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.setCollectionUsageThreshold(J)V")
	public static void setCollectionUsageThreshold2(Tag tag, MemoryPoolMXBean _this, long threshhold)
	{
		ManagementHooks.setCollectionUsageThreshold(tag, _this, threshhold);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.isCollectionUsageThresholdExceeded()Z")
	public static boolean isCollectionUsageThresholdExceeded2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.isCollectionUsageThresholdExceeded(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThreshold()J")
	public static long getCollectionUsageThreshold2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsageThreshold(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsageThresholdCount()J")
	public static long getCollectionUsageThresholdCount2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsageThresholdCount(tag, _this);
	}

	/**
	 * Usage queries for the second pool class, again identical in routing to the first block.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getUsage2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getPeakUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPeakUsage2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getPeakUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getCollectionUsage2(Tag tag, MemoryPoolMXBean _this)
	{
		return ManagementHooks.getCollectionUsage(tag, _this);
	}

	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.resetPeakUsage()V")
	public static void resetPeakUsage2(Tag tag, MemoryPoolMXBean _this)
	{
		ManagementHooks.resetPeakUsage(tag, _this);
	}

	/**
	 * Duplicate of getPreCollectionUsage above, with the same null handling and MemoryUsage
	 * construction. It likewise needs Tag.reference to hold a MemoryPoolMXBeanBackend.
	 */
	@MethodHookFor(override = true, method = "com/ibm/lang/management/internal/MemoryPoolMXBeanImpl.getPreCollectionUsage()Ljava/lang/management/MemoryUsage;")
	public static MemoryUsage getPreCollectionUsage2(Tag tag, MemoryPoolMXBean _this)
	{
		MemoryPoolMXBeanBackend backend = (MemoryPoolMXBeanBackend)tag.reference;
		if (backend == null)
			return null;
		MemoryUsageBackend retVal = backend.getPreCollectionUsage();
		if (retVal == null)
			return null;
		// The same constructor checks apply here, so inconsistent backend figures throw
		// IllegalArgumentException in this variant too.
		return new MemoryUsage(retVal.getInit(), retVal.getUsed(), retVal.getCommitted(), retVal.getMax());
	}

    //com/ibm/virtualization/management/internal/HypervisorMXBeanImpl
    private static IBMManagementBackend getBackend(Tag tag)
    {
        // Casts whatever the tag holds. Callers run initializeHypervisorMXBeanBackend first,
        // because a tag that was never filled gives null here and the method call that follows
        // would throw NullPointerException.
        return (IBMManagementBackend) tag.reference;
    }

    /**
     * Fills the tag only when it is empty, so the hypervisor backend is fetched on the first query
     * and kept on that tag for later queries. The check and the assignment are not done under a
     * lock.
     */
    private static void initializeHypervisorMXBeanBackend(Tag tag)
    {
        if(tag.reference == null)
        {
            tag.reference = IBMManagementBackend.getHypervisorMXBeanBackend();
        }
    }

	/**
	 * Because this leaves Tag.reference untouched, the backend is bound lazily by the query hooks
	 * below, not at construction.
	 */
	@MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.<init>()V")
	public  static void HypervisorMXBeanImpl_init(Tag tag, Object thisObject)
	{
		//don't initialize anything, just do nothing
	}

    /**
     * Order matters: initialize first, then read through getBackend. Each hypervisor query repeats
     * the pair so it works even when it is the first call on the tag.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.isEnvironmentVirtual()Z")
    public static boolean HypervisorMXBeanImpl_isEnvironmentVirtual(Tag tag, Object _thisObject)
    {
        initializeHypervisorMXBeanBackend(tag);
        return getBackend(tag).isEnvironmentVirtual();
    }

    /**
     * Vendor query, following the same initialize-then-read order as isEnvironmentVirtual.
     */
    @MethodHookFor(override = false, method = "com/ibm/virtualization/management/internal/HypervisorMXBeanImpl.getVendor()Ljava/lang/String;")
    public static String HypervisorMXBeanImpl_getVendor(Tag tag, Object _thisObject)
    {
        initializeHypervisorMXBeanBackend(tag);
        return getBackend(tag).getVendor();
    }

    //Hooks for com.ibm.java.lang.management.internal.RuntimeMXBeanImpl
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, RuntimeMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

    /**
     * Returns true for every receiver without consulting a backend; getBootClassPath below
     * supplies the path itself through ManagementHooks.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.isBootClassPathSupported()Z")
	public static boolean isBootClassPathSupported(Tag tag, RuntimeMXBean _this)
	{
		return true;
	}

    /**
     * The Java name getManagementVersion differs from the target getManagementSpecVersion; the
     * annotation string alone picks the target.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getManagementSpecVersion()Ljava/lang/String;")
	public static String getManagementVersion(Tag ignoreTag, RuntimeMXBean ignore)
	{
		return ManagementHooks.getManagementVersion(ignoreTag, ignore);
	}

    /**
     * RuntimeMXBean overload of getName, returning the String directly.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getName()Ljava/lang/String;")
	public static String getName(Tag tag, RuntimeMXBean _this)
	{
		return ManagementHooks.getName(tag, _this);
	}

    /**
     * The argument list is whatever ManagementHooks returns, so whether callers can modify it is
     * decided there.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getInputArguments()Ljava/util/List;")
	public static List<String> getInputArguments(Tag tag, RuntimeMXBean _this)
	{
		return ManagementHooks.getInputArguments(tag, _this);
	}

    /**
     * Start time and uptime come from two separate ManagementHooks calls, so both are read at
     * slightly different moments.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getStartTime()J")
	public static long getStartTime(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getStartTime(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getUptime()J")
	public static long getUptime(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getUptime(ignoreTag, ignoredBean);
	}

    /**
     * The VM name, vendor and version, and the spec name, vendor and version below, are all
     * forwarded without any use of the bean.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmName()Ljava/lang/String;")
	public static String getVmName(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getVmName(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmVendor()Ljava/lang/String;")
	public static String getVmVendor(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getVmVendor(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getVmVersion()Ljava/lang/String;")
	public static String getVmVersion(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getVmVersion(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecName()Ljava/lang/String;")
	public static String getSpecName(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getSpecName(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecVendor()Ljava/lang/String;")
	public static String getSpecVendor(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getSpecVendor(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSpecVersion()Ljava/lang/String;")
	public static String getSpecVersion(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getSpecVersion(ignoreTag, ignoredBean);
	}

    /**
     * Class path and library path are answered by ManagementHooks and are independent of the
     * receiver.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getClassPath()Ljava/lang/String;")
	public static String getClassPath(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getClassPath(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getLibraryPath()Ljava/lang/String;")
	public static String getLibraryPath(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getLibraryPath(ignoreTag, ignoredBean);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getBootClassPath()Ljava/lang/String;")
	public static String getBootClassPath(Tag tag, RuntimeMXBean _this)
	{
		return ManagementHooks.getBootClassPath(tag, _this);
	}

    /**
     * The property map comes from ManagementHooks as is.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getSystemProperties()Ljava/util/Map;")
	public static Map<String, String> getSystemProperties(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		return ManagementHooks.getSystemProperties(ignoreTag, ignoredBean);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl.getProcessID()J")
	public static long getProcessID(Tag ignoreTag, RuntimeMXBean ignoredBean)
	{
		// The process ID is read from the runtime backend; both parameters are unused.
		return ManagementHooks.getRuntimeMXBeanBackend().getProcessID();
	}

    /**
     * Hooks for com.ibm.java.lang.management.internal.ThreadMXBeanImpl
     */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getObjectName()Ljavax/management/ObjectName;")
	public static ObjectName getObjectName(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getObjectName(tag, _this);
	}

    /**
     * The support checks from here through isSynchronizerUsageSupported are answered by
     * ManagementHooks per call.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadContentionMonitoringSupported()Z")
	public static boolean isThreadContentionMonitoringSupported(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isThreadContentionMonitoringSupported(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isCurrentThreadCpuTimeSupported()Z")
	public static boolean isCurrentThreadCpuTimeSupported(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isCurrentThreadCpuTimeSupported(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadCpuTimeSupported()Z")
	public static boolean isThreadCpuTimeSupported(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isThreadCpuTimeSupported(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isObjectMonitorUsageSupported()Z")
	public static boolean isObjectMonitorUsageSupported(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isObjectMonitorUsageSupported(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isSynchronizerUsageSupported()Z")
	public static boolean isSynchronizerUsageSupported(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isSynchronizerUsageSupported(tag, _this);
	}

    /**
     * The enabled flags here and in isThreadCpuTimeEnabled reflect whatever the matching setters
     * below passed to ManagementHooks.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadContentionMonitoringEnabled()Z")
	public static boolean isThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isThreadContentionMonitoringEnabled(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.isThreadCpuTimeEnabled()Z")
	public static boolean isThreadCpuTimeEnabled(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.isThreadCpuTimeEnabled(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getTotalStartedThreadCount()J")
	public static long getTotalStartedThreadCount(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getTotalStartedThreadCount(tag, _this);
	}

    /**
     * The Java name getLiveThreadCount differs from the target getThreadCount; the binding comes
     * from the annotation.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadCount()I")
	public static int getLiveThreadCount(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getLiveThreadCount(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getPeakThreadCount()I")
	public static int getPeakThreadCount(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getPeakThreadCount(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getDaemonThreadCount()I")
	public static int getDaemonThreadCount(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getDaemonThreadCount(tag, _this);
	}

    /**
     * The thread ID array is produced by ManagementHooks, and its order is whatever that produces.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getAllThreadIds()[J")
	public static long[] getAllThreadIds(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getAllThreadIds(tag, _this);
	}

    /**
     * Contention monitoring on or off goes through ManagementHooks; the flag is not stored in this
     * class.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.setThreadContentionMonitoringEnabled(Z)V")
	public static void setThreadContentionMonitoringEnabled(Tag tag, ThreadMXBean _this, boolean flag)
	{
		ManagementHooks.setThreadContentionMonitoringEnabled(tag, _this, flag);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getCurrentThreadCpuTime()J")
	public static long getCurrentThreadCpuTime(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getCurrentThreadCpuTime(tag, _this);
	}

    /**
     * The per-thread CPU time takes the thread id from the target's long argument, placed after
     * the tag and the receiver.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadCpuTime(J)J")
	public static long getThreadCpuTime(Tag tag, ThreadMXBean _this, long id)
	{
		return ManagementHooks.getThreadCpuTime(tag, _this, id);
	}

    /**
     * The Java name ends in Impl while the target is getCurrentThreadUserTime; it forwards to the
     * helper of the same Java name.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getCurrentThreadUserTime()J")
	public static long getCurrentThreadUserTimeImpl(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.getCurrentThreadUserTimeImpl(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadUserTime(J)J")
	public static long getThreadUserTime(Tag tag, ThreadMXBean _this, long id)
	{
		return ManagementHooks.getThreadUserTime(tag, _this, id);
	}

    /**
     * Enabling CPU time measurement is delegated; isThreadCpuTimeEnabled above reads the state
     * through ManagementHooks.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.setThreadCpuTimeEnabled(Z)V")
	public static void setThreadCpuTimeEnabled(Tag tag, ThreadMXBean _this, boolean enable)
	{
		ManagementHooks.setThreadCpuTimeEnabled(tag, _this, enable);
	}

    /**
     * Monitor deadlock detection here and full deadlock detection next map to two different
     * ManagementHooks methods.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.findMonitorDeadlockedThreads()[J")
	public static long[] findMonitorDeadlockedThreads(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.findMonitorDeadlockedThreads(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.findDeadlockedThreads()[J")
	public static long[] findDeadlockedThreadsImpl(Tag tag, ThreadMXBean _this)
	{
		return ManagementHooks.findDeadlockedThreadsImpl(tag, _this);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.resetPeakThreadCount()V")
	public static void resetPeakThreadCount(Tag tag, ThreadMXBean _this)
	{
		ManagementHooks.resetPeakThreadCount(tag, _this);
	}

    /**
     * Four getThreadInfo overloads follow, told apart by a single id or an id array and by an
     * optional maxDepth. They mirror the descriptors (J), (JI), ([J) and ([JI).
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo(J)Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean _this, long id)
	{
		return ManagementHooks.getThreadInfo(tag, _this, id);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo(JI)Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo getThreadInfo(Tag tag, ThreadMXBean _this, long id, int maxDepth)
	{
		return ManagementHooks.getThreadInfo(tag, _this, id, maxDepth);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([J)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean _this, long[] ids)
	{
		return ManagementHooks.getThreadInfo(tag, _this, ids);
	}

    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([JI)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfo(Tag tag, ThreadMXBean _this, long[] ids, int maxDepth)
	{
		return ManagementHooks.getThreadInfo(tag, _this, ids, maxDepth);
	}

    /**
     * The two booleans follow the ids in the descriptor ([JZZ) and ask for locked monitors and
     * locked synchronizers respectively.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadInfo([JZZ)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] getThreadInfoImpl(Tag tag, ThreadMXBean _this, long[] ids, boolean monitors, boolean synchs)
	{
		return ManagementHooks.getThreadInfoImpl(tag, _this, ids, monitors, synchs);
	}

    /**
     * A whole-VM dump with the same two flags, without any ids.
     */
    @MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.dumpAllThreads(ZZ)[Ljava/lang/management/ThreadInfo;")
	public static ThreadInfo[] dumpAllThreadsImpl(Tag tag, ThreadMXBean _this, boolean monitors, boolean synchs)
	{
		return ManagementHooks.dumpAllThreadsImpl(tag, _this, monitors, synchs);
	}

	/**
	 * Native ids for a batch of Java thread ids come straight from the thread backend, without
	 * ManagementHooks' per-call helpers.
	 */
	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getNativeThreadIds([J)[J")
	public static long[] getNativeThreadIds(Tag tag, ThreadMXBean _this, long[] javaThreadIds)
	{
		 return ManagementHooks.getThreadMXBeanBackend().getNativeThreadIds(javaThreadIds);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getNativeThreadId(J)J")
	public static long getNativeThreadID(Tag tag, ThreadMXBean _this, long javaThreadID)
	{
		// The Java name ends in ID while the target ends in Id; the annotation string fixes the
		// binding.
		return ManagementHooks.getThreadMXBeanBackend().getNativeThreadID(javaThreadID);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;")
	public static LockInfo[] getLockedSynchronizers(Tag tag, ThreadMXBean thisObject, long id)
	{
		// Wraps the single id in a one-element array, so id 7 becomes {7}, and asks the backend
		// for thread info with 0 as the second argument. Element 0 of the result is what gets
		// passed on.
		ThreadInfoBackend[] backendInfoArray = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[] {id}, 0);
		// The lock query needs both the id and that thread info, so the info has to be fetched
		// first.
		LockInfoBackend[] lockedSynchronizers = ManagementHooks.getThreadMXBeanBackend().getLockedSynchronizers(id, backendInfoArray[0]);
		// The result of newLockInfos is cast to LockInfo[], and the cast succeeds only if that
		// method built an array of that runtime type.
		return (LockInfo[]) ManagementHooks.newLockInfos(lockedSynchronizers);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;")
	public static MonitorInfo[] getLockedMonitors(Tag tag, ThreadMXBean thisObject, long id)
	{
		// The same two-step lookup as getLockedSynchronizers: fetch the thread info for {id}, then
		// ask the backend for the monitors it holds.
		ThreadInfoBackend[] backendInfoArray = ManagementHooks.getThreadMXBeanBackend().getThreadInfo(new long[] {id}, 0);
		MonitorInfoBackend[] lockedMonitors = ManagementHooks.getThreadMXBeanBackend().getLockedMonitors(id, backendInfoArray[0]);
		// As above, the cast succeeds only when newMonitorInfos returns a MonitorInfo[] at
		// runtime.
		return (MonitorInfo[]) ManagementHooks.newMonitorInfos(lockedMonitors);
	}

	@MethodHookFor(override = true, method = "com/ibm/java/lang/management/internal/ThreadMXBeanImpl.getThreadByIdImpl(J)Ljava/lang/Thread;")
	public static Thread getThreadByIdImpl(Tag tag, ThreadMXBean impl, long id)
	{
		// Thread.getAllStackTraces covers only live threads and captures every thread's stack, so
		// each call costs a full snapshot. A thread that has already ended cannot be found.
		Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
		for (Thread t : allThreads)
		{
			// A linear scan comparing ids. For example, with threads 1, 5 and 9, id 5 returns the
			// second thread and id 4 falls through.
			if (t.getId() == id)
				return t;
		}
		// No live thread has this id, so the result is null.
		return null;
	}

	private static IBMManagementBackend getVictimBackend(Object victim)
	{
		// Looks up the Tag attached to the given object, which may not be the object whose hook is
		// running.
		Tag victimTag = TagAccessor.getTag(victim);
		IBMManagementBackend retVal = null;
		// An object with no tag yields null. A tagged object whose reference was never set throws
		// UnsupportedOperationException instead, so callers can tell "not tracked" from "tracked
		// but unbound".
		if (victimTag != null)
		{
			retVal = (IBMManagementBackend)victimTag.reference;
			if (retVal == null)
				throw new UnsupportedOperationException();
		}
		return retVal;
	}


	/**
	 * Empty body: the hook returns at once, so no memory notification loop runs from here.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/MemoryNotificationThread.processNotificationLoop()V")
		public static void processNotificationLoop(Tag victimTag, Object impl)
		{
		}

	/**
	 * Nothing is sent; the shutdown notification becomes a no-op that returns immediately.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/MemoryNotificationThreadShutdown.sendShutdownNotification()V")
		public static void sendShutdownNotification(Tag victimTag, Object impl)
		{
		}

	/**
	 * The operating-system notification loop is emptied the same way as the memory one above.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/OperatingSystemNotificationThread.processNotificationLoop()V")
		public static void OSNT_processNotificationLoop(Tag victimTag, Object impl)
		{
                }

	/**
	 * Shutdown for the operating-system notification thread likewise sends nothing.
	 */
	@MethodHookFor(override = false, method = "com/ibm/lang/management/internal/OperatingSystemNotificationThreadShutdown.sendShutdownNotification()V")
		public static void OS_sendShutdownNotification(Tag victimTag, Object impl)
		{
                }
}
