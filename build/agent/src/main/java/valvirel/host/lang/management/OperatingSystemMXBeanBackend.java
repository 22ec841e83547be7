/*
 * Wraps the platform OperatingSystemMXBean captured at construction and exposes its standard,
 * com.sun.management and IBM extended readings as plain methods. Standard java.lang.management
 * calls go straight to the bean. The com.sun.management getters are looked up once in the static
 * initializer as Method objects and invoked reflectively through ReflectionUtils. The IBM getters
 * are MethodAccess handles resolved from JVM method descriptors against implementation class
 * names. IBM usage objects from the host are wrapped in IBMProcessorUsageBackend or
 * IBMMemoryUsageBackend, and wrappers passed in are unwrapped with getHostUsage before the call.
 * All lookups are static and shared by every instance; each instance holds only its bean.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.com.ibm.lang.management.IBMMemoryUsageBackend;
import valvirel.host.com.ibm.lang.management.IBMProcessorUsageBackend;

@Inaccessible
public class OperatingSystemMXBeanBackend {
	
	private static final Method GET_OPEN_FILE_DESCRIPTOR_COUNT; 		// com.sun.management.UnixOperatingSystemMXBean's methods
	private static final Method GET_MAX_FILE_DESCRIPTOR_COUNT;
	private static final Method GET_PROCESS_CPU_TIME; 		      		// com.sun.management.OperatingSystemMXBean's methods
	private static final Method GET_COMMITTED_VIRTUAL_MEMORY_SIZE;				
	private static final Method GET_TOTAL_SWAP_SPACE_SIZE;		
	private static final Method GET_FREE_SWAP_SPACE_SIZE;
	private static final Method GET_FREE_PHYSICAL_MEMORY_SIZE;		
	private static final Method GET_TOTAL_PHYSICAL_MEMORY_SIZE;		
	private static final Method GET_SYSTEM_CPU_LOAD;
	private static final Method GET_PROCESS_CPU_LOAD;
	
	/**
	 * This handle is built directly from one string that holds both the internal class name and
	 * the method descriptor, where Z means a boolean return. As a field initializer it runs before
	 * the static block, because static initializers run in textual order.
	 */
	private static final MethodAccess IS_USE_CONTAINER_SUPPORT = new MethodAccess<>(BuiltInSelfTest.JMX,
			"jdk/internal/platform/cgroupv1/Metrics.isUseContainerSupport()Z");
	
	/**
	 * Assigned in the static block, not inline, and passed to every getMethodAccess call below.
	 */
	private static final BuiltInSelfTest SELF_TEST_CATEGORY;
	
	// com.ibm.lang.management.OperatingSystemMXBean's methods
	private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/OperatingSystemMXBeanImpl";
	/**
	 * The IBM class-name constants are internal names with slashes, the same form the method
	 * descriptors use, not dotted binary names.
	 */
	private static final String OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/java/lang/management/internal/OperatingSystemMXBeanImpl";
	private static final MethodAccess GET_PROCESSING_CAPACITY;
	private static final MethodAccess GET_PROCESS_PHYSICAL_MEMORY_SIZE;
	private static final MethodAccess GET_PROCESS_PRIVATE_MEMORY_SIZE;
	private static final MethodAccess GET_TOTAL_PHYSICAL_MEMORY;
	private static final MethodAccess IS_DLPAR_ENABLED;
	private static final MethodAccess GET_PROCESS_VIRTUAL_MEMORY_SIZE;
	
	// com.ibm.lang.management extended operating system methods
	private static final String EXTENDED_OPERATING_SYSTEM_CLASS_STR = "com/ibm/lang/management/ExtendedOperatingSystem";
	private static final String EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/lang/management/internal/ExtendedOperatingSystemMXBeanImpl";
	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE;
	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE_WITH_PARAM;
	private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE;
	private static final MethodAccess RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM;
	private static final MethodAccess RETRIEVE_MEMORY_USAGE;
	private static final MethodAccess RETRIEVE_MEMORY_USAGE_WITH_PARAM;
	private static final MethodAccess GET_HARDWARE_MODEL;
	/**
	 * Bound to the host ProcessorUsage class and used only by
	 * retrieveProcessorUsage(IBMProcessorUsageBackend[]) to allocate an array of that component
	 * type.
	 */
	private static final ObjectAccess OBJECT_PU;
	
	static {
		// Each method is looked up by the fully qualified interface name and the method name
		// alone, with no parameter types, since every one of these getters takes no arguments.
		GET_OPEN_FILE_DESCRIPTOR_COUNT = ReflectionUtils.getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getOpenFileDescriptorCount");
		GET_MAX_FILE_DESCRIPTOR_COUNT = ReflectionUtils.getJvmMethod("com.sun.management.UnixOperatingSystemMXBean", "getMaxFileDescriptorCount");
		
		GET_PROCESS_CPU_TIME = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuTime");
		GET_COMMITTED_VIRTUAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getCommittedVirtualMemorySize");
		GET_TOTAL_SWAP_SPACE_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalSwapSpaceSize");
		GET_FREE_SWAP_SPACE_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreeSwapSpaceSize");
		GET_FREE_PHYSICAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getFreePhysicalMemorySize");
		GET_TOTAL_PHYSICAL_MEMORY_SIZE = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getTotalPhysicalMemorySize");
		// These two return double, so their wrappers use invokeDouble with 0.0, where the long
		// getters pass 0L.
		GET_SYSTEM_CPU_LOAD = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getSystemCpuLoad");
		GET_PROCESS_CPU_LOAD = ReflectionUtils.getJvmMethod("com.sun.management.OperatingSystemMXBean", "getProcessCpuLoad");
		
		// This assignment must stay before the lookups that read it, because Java's
		// definite-assignment rule rejects reading a blank static final before it is assigned.
		SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
		
		GET_PROCESSING_CAPACITY = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessingCapacity()I",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		GET_PROCESS_PHYSICAL_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessPhysicalMemorySize()J",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		GET_PROCESS_PRIVATE_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessPrivateMemorySize()J",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		GET_TOTAL_PHYSICAL_MEMORY = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTotalPhysicalMemory()J",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		// Only the first implementation class is named for this lookup, and isDLPAREnabled checks
		// isSupported before it invokes the handle.
		IS_DLPAR_ENABLED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "isDLPAREnabled()Z",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR);
		GET_PROCESS_VIRTUAL_MEMORY_SIZE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getProcessVirtualMemorySize()J",
				OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR, OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		
		// The processor and memory usage lookups come in pairs, as the descriptors show: one takes
		// no argument, and the other takes an existing usage object or array of the same type that
		// it returns.
		RETRIEVE_PROCESSOR_USAGE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveProcessorUsage()[Lcom/ibm/lang/management/ProcessorUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		RETRIEVE_PROCESSOR_USAGE_WITH_PARAM = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveProcessorUsage([Lcom/ibm/lang/management/ProcessorUsage;)[Lcom/ibm/lang/management/ProcessorUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		RETRIEVE_TOTAL_PROCESSOR_USAGE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveTotalProcessorUsage()Lcom/ibm/lang/management/ProcessorUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveTotalProcessorUsage(Lcom/ibm/lang/management/ProcessorUsage;)Lcom/ibm/lang/management/ProcessorUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		RETRIEVE_MEMORY_USAGE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveMemoryUsage()Lcom/ibm/lang/management/MemoryUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		RETRIEVE_MEMORY_USAGE_WITH_PARAM = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
				"retrieveMemoryUsage(Lcom/ibm/lang/management/MemoryUsage;)Lcom/ibm/lang/management/MemoryUsage;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		GET_HARDWARE_MODEL = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getHardwareModel()Ljava/lang/String;",
				EXTENDED_OPERATING_SYSTEM_CLASS_STR, EXTENDED_OPERATING_SYSTEM_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
		
		OBJECT_PU = new ObjectAccess<>(BuiltInSelfTest.JMX, "com/ibm/lang/management/ProcessorUsage");
	}
	
	/**
	 * Fetched once per instance from ManagementFactory. It is the receiver of every reflective and
	 * MethodAccess call in this class.
	 */
	private final OperatingSystemMXBean operatingSystemMXBean;

	public OperatingSystemMXBeanBackend() {
		operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	}
	
	// java.lang.management.OperatingSystemMXBean
	
	public String getArch() {
		return this.operatingSystemMXBean.getArch();
	}

	public int getAvailableProcessors() {
		return this.operatingSystemMXBean.getAvailableProcessors();
	}

	public String getName() {
		return this.operatingSystemMXBean.getName();
	}

	public String getVersion() {
		return this.operatingSystemMXBean.getVersion();
	}

	public double getSystemLoadAverage() {
		return this.operatingSystemMXBean.getSystemLoadAverage();
	}
	
	// UnixOperatingSystemMXBean (com.sun.management)
	
	public long getOpenFileDescriptorCount() {
		// Every com.sun.management getter follows this pattern: the static Method is invoked on
		// the bean with an empty argument array. The call is reflective because the field's
		// declared type, OperatingSystemMXBean, does not have this method, so a direct call would
		// not compile.
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_OPEN_FILE_DESCRIPTOR_COUNT, this.operatingSystemMXBean, new Object[0]);
	}

	public long getMaxFileDescriptorCount() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_MAX_FILE_DESCRIPTOR_COUNT, this.operatingSystemMXBean, new Object[0]);
	}
	
	// OperatingSystemMXBean (com.sun.management)
	
	public long getProcessCpuTime() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_PROCESS_CPU_TIME, this.operatingSystemMXBean, new Object[0]);
	}
	
	public long getFreePhysicalMemorySize() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_FREE_PHYSICAL_MEMORY_SIZE, this.operatingSystemMXBean, new Object[0]);
	}

	public long getTotalPhysicalMemorySize() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_TOTAL_PHYSICAL_MEMORY_SIZE, this.operatingSystemMXBean, new Object[0]);
	}
	
	public long getCommittedVirtualMemorySize() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_COMMITTED_VIRTUAL_MEMORY_SIZE, this.operatingSystemMXBean, new Object[0]);
	}

	public long getTotalSwapSpaceSize() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_TOTAL_SWAP_SPACE_SIZE, this.operatingSystemMXBean, new Object[0]);
	}
	
	public long getFreeSwapSpaceSize() {
		return ReflectionUtils.invokeLong(0L, OperatingSystemMXBeanBackend.GET_FREE_SWAP_SPACE_SIZE, this.operatingSystemMXBean, new Object[0]);
	}
	
	public double getSystemCpuLoad() {
		return ReflectionUtils.invokeDouble(0.0, OperatingSystemMXBeanBackend.GET_SYSTEM_CPU_LOAD, this.operatingSystemMXBean, new Object[0]);
	}

	public double getProcessCpuLoad() {
		return ReflectionUtils.invokeDouble(0.0, OperatingSystemMXBeanBackend.GET_PROCESS_CPU_LOAD, this.operatingSystemMXBean, new Object[0]);
	}
	
	/**
	 * Returns the wrapped bean itself, so callers can reach methods this class does not wrap.
	 */
	public OperatingSystemMXBean getHostBean() {
		return this.operatingSystemMXBean;
	}
	
	// OperatingSystemMXBean (com.ibm.lang.management)
	
	public int getProcessingCapacity() {
		// The IBM getters call their handles on the bean with no isSupported check, unlike
		// isDLPAREnabled and isUseContainerSupport.
		return OperatingSystemMXBeanBackend.GET_PROCESSING_CAPACITY.invokeInt(this.operatingSystemMXBean);
	}
	
	public long getProcessPhysicalMemorySize() {
		return OperatingSystemMXBeanBackend.GET_PROCESS_PHYSICAL_MEMORY_SIZE.invokeLong(this.operatingSystemMXBean);
	}
	
	public long getProcessPrivateMemorySize() {
		return OperatingSystemMXBeanBackend.GET_PROCESS_PRIVATE_MEMORY_SIZE.invokeLong(this.operatingSystemMXBean);
	}
	
	public long getTotalPhysicalMemory() {
		return OperatingSystemMXBeanBackend.GET_TOTAL_PHYSICAL_MEMORY.invokeLong(this.operatingSystemMXBean);
	}
	
	public boolean isDLPAREnabled() {
		if (OperatingSystemMXBeanBackend.IS_DLPAR_ENABLED.isSupported()) {
			return OperatingSystemMXBeanBackend.IS_DLPAR_ENABLED.invokeBoolean(this.operatingSystemMXBean);
		}
		
		return false;
	}
	
	public long getProcessVirtualMemorySize() {
		return OperatingSystemMXBeanBackend.GET_PROCESS_VIRTUAL_MEMORY_SIZE.invokeLong(this.operatingSystemMXBean);
	}
	
	// container support is assumed when the host cannot tell
	public static boolean isUseContainerSupport() {
		if (OperatingSystemMXBeanBackend.IS_USE_CONTAINER_SUPPORT.isSupported()) {
			// This method is static and has no bean, so null is passed as the receiver.
			return OperatingSystemMXBeanBackend.IS_USE_CONTAINER_SUPPORT.invokeBoolean(null);
		}
		
		return true;
	}
	
	// ExtendedOperatingSystem (com.ibm.lang.management)
	
	public IBMProcessorUsageBackend[] retrieveProcessorUsage() {
		// The host's ProcessorUsage[] arrives typed as Object and is cast to Object[], which array
		// covariance allows, so each element can be wrapped. A null from the host is returned as
		// null, and an empty array gives an empty wrapper array.
		final Object[] hostUsages = (Object[]) OperatingSystemMXBeanBackend.RETRIEVE_PROCESSOR_USAGE.invoke(this.operatingSystemMXBean);
		
		if (hostUsages != null) {
			final IBMProcessorUsageBackend[] backends = new IBMProcessorUsageBackend[hostUsages.length];
			int index = 0;
			for (Object usage : hostUsages) {
				// Each wrapper is built from the host object at the same index, so element order
				// matches the host array.
				backends[index++] = IBMProcessorUsageBackend.newBackend(usage);
			}
			return backends;
		}
		
		return null;
	}
	
	/**
	 * A null backends array is forwarded as a null argument. Otherwise every wrapper is unwrapped,
	 * and a null element throws NullPointerException at backend.getHostUsage().
	 */
	public IBMProcessorUsageBackend[] retrieveProcessorUsage(IBMProcessorUsageBackend[] backends) {
		Object[] hostUsages = null;
		
		if (backends != null) {
			// The array is allocated through OBJECT_PU rather than as new Object[] so that its
			// runtime type is ProcessorUsage[], which the descriptor's parameter requires. A plain
			// Object[] is not assignable to that parameter.
			hostUsages = OperatingSystemMXBeanBackend.OBJECT_PU.allocateArray(backends.length);
			int index = 0;
			for (IBMProcessorUsageBackend backend : backends) {
				hostUsages[index++] = backend.getHostUsage();
			}
		}
		
		// the array is passed as a single argument, not spread as varargs
		final Object[] hostUsagesRet = (Object[]) OperatingSystemMXBeanBackend.RETRIEVE_PROCESSOR_USAGE_WITH_PARAM.invoke(this.operatingSystemMXBean,
				new Object[] { hostUsages });
		
		// The host's result is wrapped into a new array through newBackend. For example, two
		// wrappers in give two host objects to the call, and the two host objects returned come
		// back as a fresh array of two wrappers, not the array passed in.
		if (hostUsagesRet != null) {
			final IBMProcessorUsageBackend[] backendsRet = new IBMProcessorUsageBackend[hostUsagesRet.length];
			int index = 0;
			for (Object usage : hostUsagesRet) {
				backendsRet[index++] = IBMProcessorUsageBackend.newBackend(usage);
			}
			return backendsRet;
		}
		
		return null;
	}
	
	public IBMProcessorUsageBackend retrieveTotalProcessorUsage() {
		// The host result goes straight to newBackend, with no null check in this method.
		return IBMProcessorUsageBackend.newBackend(OperatingSystemMXBeanBackend.RETRIEVE_TOTAL_PROCESSOR_USAGE.invoke(this.operatingSystemMXBean));
	}
	
	public IBMProcessorUsageBackend retrieveTotalProcessorUsage(IBMProcessorUsageBackend newBackend) {
		// The argument must not be null, because its getHostUsage() is called before the host
		// method runs and a null throws NullPointerException here.
		return IBMProcessorUsageBackend.newBackend(OperatingSystemMXBeanBackend.RETRIEVE_TOTAL_PROCESSOR_USAGE_WITH_PARAM.invoke(this.operatingSystemMXBean,
				newBackend.getHostUsage()));
	}
	
	public IBMMemoryUsageBackend retrieveMemoryUsage() {
		return IBMMemoryUsageBackend.newBackend(OperatingSystemMXBeanBackend.RETRIEVE_MEMORY_USAGE.invoke(this.operatingSystemMXBean));
	}
	
	public IBMMemoryUsageBackend retrieveMemoryUsage(IBMMemoryUsageBackend newBackend) {
		// The memory-usage pair follows the same unwrap-and-rewrap path: the passed wrapper's host
		// object is the argument, and the MemoryUsage the host returns is wrapped by
		// IBMMemoryUsageBackend.newBackend.
		return IBMMemoryUsageBackend.newBackend(OperatingSystemMXBeanBackend.RETRIEVE_MEMORY_USAGE_WITH_PARAM.invoke(this.operatingSystemMXBean,
				newBackend.getHostUsage()));
	}
	
	public String getHardwareModel() {
		// Read through invokeString on the bean, like the other ExtendedOperatingSystem calls,
		// with no support check.
		return OperatingSystemMXBeanBackend.GET_HARDWARE_MODEL.invokeString(this.operatingSystemMXBean);
	}
}
