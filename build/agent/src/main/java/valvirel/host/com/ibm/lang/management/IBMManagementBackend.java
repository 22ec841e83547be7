/*
 * Wraps IBM J9 management beans reached by reflection and falls back to fixed values when a bean
 * or method is not available on the host. The static factories look up a platform MXBean by
 * interface name and wrap the result, which may be null. Each instance method first checks that
 * the bean is non-null and that its accessor is supported. Only then does it invoke the accessor;
 * otherwise it returns a default. getCpuUtilizationImpl is separate: it is static and resolves its
 * accessors lazily, once, under the class lock, trying the public sysinfo class before the
 * internal one. Thread CPU usage passes through JvmCpuMonitorInfoBackend to convert between host
 * objects and JvmCpuMonitorInfoStruct.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Union of all management-factory like classes, that are provided by the IBMJ9
 */
@Inaccessible
public class IBMManagementBackend {

	/**
	 * Every method accessor in this class is created with this JMX category.
	 */
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

	/**
	 * Name of the class
	 * com.ibm.lang.management.SysinfoCpuTime
	 */
	private static final String SYS_INFO_CPU_TIME_CLASS_STR = "com/ibm/lang/management/SysinfoCpuTime" ;
	/**
	 * Alternative location of the sysinfo class, tried only when the accessor on the public class
	 * reports unsupported.
	 */
	private static final String SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/lang/management/internal/SysinfoCpuTime";
	/**
	 * These slash-separated names are used for method lookup, while getBean takes the dotted form
	 * of the same interfaces.
	 */
	private static final String PROCESSOR_MX_BEAN_CLASS_STR = "com/ibm/lang/management/ProcessorMXBean";
	private static final String UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR = "com/ibm/lang/management/UnixOperatingSystemMXBean";
	private static final String JVM_CPU_MONITOR_MX_BEAN_CLASS_STR = "com/ibm/lang/management/JvmCpuMonitorMXBean";
	private static final String HYPERVISOR_MX_BEAN_CLASS_STR = "com/ibm/virtualization/management/HypervisorMXBean";

	
	private static final MethodAccess
			GET_NUMBER_PHYSICAL_CPUS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getNumberPhysicalCPUs()I", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess
			GET_NUMBER_ONLINE_CPUS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getNumberOnlineCPUs()I", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess
			GET_NUMBER_BOUND_CPUS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getNumberBoundCPUs()I", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess
			GET_NUMBER_ENTITLED_CPUS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getNumberEntitledCPUs()I", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_NUMBER_TARGET_CPUS = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "getNumberTargetCPUs()I", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess SET_NUMBER_ENTITLED_CPUS = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "setNumberEntitledCPUs(I)V", PROCESSOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_MAX_FILE_DESCRIPTOR_COUNT = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "getMaxFileDescriptorCount()J", UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_OPEN_FILE_DESCRIPTOR_COUNT = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, "getOpenFileDescriptorCount()J", UNIX_OPERATING_SYSTEM_MX_BEAN_CLASS_STR);

	/**
	 * Variant that takes a JvmCpuMonitorInfo argument; GET_THREADS_CPU_USAGE2 is the no-argument
	 * form.
	 */
	private static final MethodAccess GET_THREADS_CPU_USAGE1 = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY,
			"getThreadsCpuUsage(Lcom/ibm/lang/management/JvmCpuMonitorInfo;)Lcom/ibm/lang/management/JvmCpuMonitorInfo;",
					JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_THREADS_CPU_USAGE2 = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, 
			"getThreadsCpuUsage()Lcom/ibm/lang/management/JvmCpuMonitorInfo;", JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess SET_THREAD_CATEGORY = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, 
			"setThreadCategory(JLjava/lang/String;)I", JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_THREAD_CATEGORY = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, 
			"getThreadCategory(J)Ljava/lang/String;", JVM_CPU_MONITOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess IS_ENVIRONMENT_VIRTUAL= MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, 
			"isEnvironmentVirtual()Z", HYPERVISOR_MX_BEAN_CLASS_STR);

	private static final MethodAccess GET_VENDOR = MethodAccess.getMethodAccess(
			SELF_TEST_CATEGORY, 
			"getVendor()Ljava/lang/String;", HYPERVISOR_MX_BEAN_CLASS_STR);

	/**
	 * Resolves the interface through the bootstrap loader (null loader) without initializing it,
	 * then asks ManagementFactory for the platform bean that implements it; a class absent from
	 * the host yields null instead of an exception.
	 */
	public static Object getBean(String name) {
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = Class.forName(name, false, null);
			return ManagementFactory.getPlatformMXBean(clazz);
		} catch(ClassNotFoundException missing) {
			return null;
		}
	}

	/**
	 * Host bean this instance delegates to; it can be null when getBean found nothing, so every
	 * instance method checks it before invoking.
	 */
	private final Object genericManagementObject;

	private IBMManagementBackend(Object genericManagementObject) {
		this.genericManagementObject = genericManagementObject;
	}

	/**
	 * Wraps whatever getBean returns, so a backend exists even when the bean is missing, and its
	 * getters then fall back to defaults.
	 */
	public static IBMManagementBackend getProcessorMXBeanImplBackend() {
		Object impl = getBean("com.ibm.lang.management.ProcessorMXBean");
		return new IBMManagementBackend(impl);
	}

	public int getNumberPhysicalCPUs() {
		// Falls back to 1 when there is no bean or the host lacks the method, so callers see a
		// single CPU rather than zero; the other CPU counts below follow the same rule.
		if (genericManagementObject == null ||
				!GET_NUMBER_PHYSICAL_CPUS.isSupported()) {
			return 1;
		} else {
			return GET_NUMBER_PHYSICAL_CPUS.invokeInt(genericManagementObject);
		}
	}

	public int getNumberOnlineCPUs() {
		if (genericManagementObject == null ||
				!GET_NUMBER_ONLINE_CPUS.isSupported()) {
			return 1;
		} else {
			return GET_NUMBER_ONLINE_CPUS.invokeInt(genericManagementObject);
		}
	}

	public int getNumberBoundCPUs() {
		if (genericManagementObject == null ||
				!GET_NUMBER_BOUND_CPUS.isSupported()) {
			return 1;
		} else {
			return GET_NUMBER_BOUND_CPUS.invokeInt(genericManagementObject);
		}
	}

	public int getNumberEntitledCPUs() {
		if (genericManagementObject == null ||
				!GET_NUMBER_ENTITLED_CPUS.isSupported()) {
			return 1;
		} else {
			return GET_NUMBER_ENTITLED_CPUS.invokeInt(genericManagementObject);
		}
	}

	public int getNumberTargetCPUs() {
		if (genericManagementObject == null ||
				!GET_NUMBER_TARGET_CPUS.isSupported()) {
			return 1;
		} else {
			return GET_NUMBER_TARGET_CPUS.invokeInt(genericManagementObject);
		}
	}

	/**
	 * Does nothing when the bean or method is missing, so the request is silently dropped.
	 */
	public void setNumberEntitledCPUs(int number) {
		if (genericManagementObject == null ||
				!SET_NUMBER_ENTITLED_CPUS.isSupported()) {
			return;
		} else {
			SET_NUMBER_ENTITLED_CPUS.invoke(genericManagementObject, number);
		}
	}

	public static IBMManagementBackend getUnixOperatingSystemMXBean() {
		Object impl = getBean("com.ibm.lang.management.UnixOperatingSystemMXBean");
		return new IBMManagementBackend(impl);
	}

	public long getMaxFileDescriptorCount() {
		if (genericManagementObject == null ||
				!GET_MAX_FILE_DESCRIPTOR_COUNT.isSupported()) {
			// Defaults differ per method: 1024 for the maximum here, 1 for the open count below.
			return 1024;
		} else {
			return GET_MAX_FILE_DESCRIPTOR_COUNT.invokeLong(genericManagementObject);
		}
	}

	public long getOpenFileDescriptorCount() {
		if (genericManagementObject == null ||
				!GET_OPEN_FILE_DESCRIPTOR_COUNT.isSupported()) {
			return 1;
		} else {
			return GET_OPEN_FILE_DESCRIPTOR_COUNT.invokeLong(genericManagementObject);
		}
	}
	
	/**
	 * Sysinfo snapshot accessors, resolved on the first getCpuUtilizationImpl call and only
	 * touched under that method's class-level lock.
	 */
	private static MethodAccess getCpuUtilizationImpl;
	private static MethodAccess getTimestamp;
	private static MethodAccess getStatus;
	private static MethodAccess getNumberOfCpus;
	private static MethodAccess getCpuTime;
	private static MethodAccess getProcessCpuTime;

	/**
	 * @return array of long values holding latest sysinfo snapshot:
	 *     [0] timestamp
	 *     [1] cpuTime
	 *     [2] cpuNumbers
	 *     [3] status
	 *     [4] processCpuTime
	 */
	public static synchronized long[] getCpuUtilizationImpl() {
		// On the first call only, all six accessors are resolved; later calls reuse them, because
		// this field is then non-null even if the method is unsupported.
		if (getCpuUtilizationImpl == null) {
			getCpuUtilizationImpl = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getCpuUtilizationImpl()L" + SYS_INFO_CPU_TIME_CLASS_STR + ";",	SYS_INFO_CPU_TIME_CLASS_STR);
			// If the public class lacks the method, the lookup is retried with the internal class
			// name, which serves as both the declaring class and the return type.
			if (!getCpuUtilizationImpl.isSupported()) {
				getCpuUtilizationImpl = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
						"getCpuUtilizationImpl()L" + SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9 + ";",	SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
			}
			// Each getter is given both candidate class names, since the snapshot may come from
			// either class tried above.
			getTimestamp = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getTimestamp()J",	SYS_INFO_CPU_TIME_CLASS_STR, SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
			getStatus = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getStatus()I", SYS_INFO_CPU_TIME_CLASS_STR, SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
			getNumberOfCpus = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getNumberOfCpus()J",	SYS_INFO_CPU_TIME_CLASS_STR, SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
			getCpuTime = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getCpuTime()J",	SYS_INFO_CPU_TIME_CLASS_STR, SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
			getProcessCpuTime = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,
					"getProcessCpuTime()J",	SYS_INFO_CPU_TIME_CLASS_STR, SYS_INFO_CPU_TIME_CLASS_STR_JAVA8PLUS_IBMJ9);
		}
		// Slots left unfilled stay zero; for example, with no sysinfo class at all the caller gets
		// {0, 0, 0, 0, 0}.
		long[] nativeValues = new long[5];
		if (getCpuUtilizationImpl == null ||
				!getCpuUtilizationImpl.isSupported()) {
			return nativeValues;
		} else {
			Object hostImpl = getCpuUtilizationImpl.invoke(null);
			// A null snapshot from the host also yields the all-zero array.
			if (hostImpl == null) {
				return nativeValues;
			}
			// Each field is read independently, so a missing getter leaves only its own slot at
			// zero.
			if (getTimestamp.isSupported()) {
				nativeValues[0] = getTimestamp.invokeLong(hostImpl);
			}
			if (getCpuTime.isSupported()) {
				nativeValues[1] = getCpuTime.invokeLong(hostImpl);
			}
			if (getNumberOfCpus.isSupported()) {
				nativeValues[2] = getNumberOfCpus.invokeLong(hostImpl);
			}
			if (getStatus.isSupported()) {
				// getStatus returns an int, which is widened into long slot 3.
				nativeValues[3] = getStatus.invokeInt(hostImpl);
			}
			if (getProcessCpuTime.isSupported()) {
				nativeValues[4] = getProcessCpuTime.invokeLong(hostImpl);
			}
			return nativeValues;
		}
	}	
	public static IBMManagementBackend getJvmCpuMonitorBackend() {
		Object impl = getBean("com.ibm.lang.management.JvmCpuMonitorMXBean");
		return new IBMManagementBackend(impl);
	}

	/**
	 * Converts the struct to a host JvmCpuMonitorInfo, passes it to the bean, and converts the
	 * host result back. Without the bean or method it ignores the argument and returns a fresh
	 * default struct.
	 */
	public JvmCpuMonitorInfoStruct getThreadsCpuUsage(JvmCpuMonitorInfoStruct struct) {
		if (genericManagementObject == null ||
				!GET_THREADS_CPU_USAGE1.isSupported()) {
			return new JvmCpuMonitorInfoStruct();
		} else {
			Object jvmCpuInfo = GET_THREADS_CPU_USAGE1.invoke(genericManagementObject,
					JvmCpuMonitorInfoBackend.fromStruct(struct));
			return JvmCpuMonitorInfoBackend.toStruct(jvmCpuInfo);
		}
	}

	public JvmCpuMonitorInfoStruct getThreadsCpuUsage() {
		if (genericManagementObject == null ||
				!GET_THREADS_CPU_USAGE2.isSupported()) {
			return new JvmCpuMonitorInfoStruct();
		} else {
			Object jvmCpuInfo = GET_THREADS_CPU_USAGE2.invoke(genericManagementObject);
			return JvmCpuMonitorInfoBackend.toStruct(jvmCpuInfo);
		}
	}

	/**
	 * Returns -1 when the bean or method is missing; otherwise it passes the host's int result
	 * through unchanged.
	 */
	public int setThreadCategory(long id, String category) {
		if (genericManagementObject == null ||
				!SET_THREAD_CATEGORY.isSupported()) {
			return -1;
		} else {
			return SET_THREAD_CATEGORY.invokeInt(
					genericManagementObject, id, category);
		}
	}

	/**
	 * Returns null when the category cannot be queried, so callers must handle a null category.
	 */
	public String getThreadCategory(long id) {
		if (genericManagementObject == null ||
				!GET_THREAD_CATEGORY.isSupported()) {
			return null;
		} else {
			return GET_THREAD_CATEGORY.invokeString(genericManagementObject, id);
		}
	}


	public static IBMManagementBackend getHypervisorMXBeanBackend() {
		Object impl = getBean(
				"com.ibm.virtualization.management.HypervisorMXBean");
		return new IBMManagementBackend(impl);
	}

	/**
	 * Reports false, meaning not virtual, when the hypervisor bean or method is unavailable;
	 * getVendor likewise returns null in that case.
	 */
	public boolean isEnvironmentVirtual() {
		if (genericManagementObject == null ||
				!IS_ENVIRONMENT_VIRTUAL.isSupported()) {
			return false;
		} else {
			return IS_ENVIRONMENT_VIRTUAL.invokeBoolean(genericManagementObject);
		}
	}

	public String getVendor() {
		if (genericManagementObject == null ||
				!GET_VENDOR.isSupported()) {
			return null;
		} else {
			return GET_VENDOR.invokeString(genericManagementObject);
		}
	}
}
