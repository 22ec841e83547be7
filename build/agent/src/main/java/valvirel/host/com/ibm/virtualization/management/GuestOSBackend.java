package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

import static valvirel.core.config.BuiltInSelfTest.JMX;

/**
 * Host side of one guest GuestOS: the usage figures come from a GuestOS of the host VM, reached
 * reflectively, and are handed back as structs. A host without GuestOS answers with an exception.
 */
@Inaccessible
public class GuestOSBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = JMX;

	private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(SELF_TEST_CATEGORY, "com/ibm/virtualization/management/GuestOS.<init>()V");
	private static final MethodAccess RETRIEVE_PROCESSOR_USAGE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "retrieveProcessorUsage()Lcom/ibm/virtualization/management/GuestOSProcessorUsage;", "com/ibm/virtualization/management/GuestOS");
	private static final MethodAccess RETRIEVE_MEMORY_USAGE = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "retrieveMemoryUsage()Lcom/ibm/virtualization/management/GuestOSMemoryUsage;", "com/ibm/virtualization/management/GuestOS");

	private Object hostGuestOS;

	private synchronized Object getHostGuestOS() throws Exception {
		if (hostGuestOS == null) {
			if (!CONSTRUCTOR.isSupported()) {
				throw new Exception("GuestOS is not available on the host");
			}
			hostGuestOS = CONSTRUCTOR.newInstance();
		}
		return hostGuestOS;
	}

	public GuestOSProcessorUsageStruct retrieveProcessorUsage() throws Exception {
		Object guestOS = getHostGuestOS();
		if (!RETRIEVE_PROCESSOR_USAGE.isSupported()) {
			throw new Exception("GuestOS.retrieveProcessorUsage is not available on the host");
		}
		return GuestOSProcessorUsageBackend.toStruct(RETRIEVE_PROCESSOR_USAGE.invoke(guestOS));
	}

	/**
	 * Fills the given struct with the current figures and returns it.
	 */
	public GuestOSProcessorUsageStruct retrieveProcessorUsage(GuestOSProcessorUsageStruct struct) throws Exception {
		if (struct == null) {
			throw new NullPointerException();
		}
		GuestOSProcessorUsageStruct current = retrieveProcessorUsage();
		if (current != null) {
			struct.setCpuTime(current.getCpuTime());
			struct.setTimeStamp(current.getTimeStamp());
			struct.setCpuEntitlement(current.getCpuEntitlement());
			struct.setHostCpuClockSpeed(current.getHostCpuClockSpeed());
		}
		return struct;
	}

	public GuestOSMemoryUsageStruct retrieveMemoryUsage() throws Exception {
		Object guestOS = getHostGuestOS();
		if (!RETRIEVE_MEMORY_USAGE.isSupported()) {
			throw new Exception("GuestOS.retrieveMemoryUsage is not available on the host");
		}
		return GuestOSMemoryUsageBackend.toStruct(RETRIEVE_MEMORY_USAGE.invoke(guestOS));
	}

	/**
	 * Fills the given struct with the current figures and returns it.
	 */
	public GuestOSMemoryUsageStruct retrieveMemoryUsage(GuestOSMemoryUsageStruct struct) throws Exception {
		if (struct == null) {
			throw new NullPointerException();
		}
		GuestOSMemoryUsageStruct current = retrieveMemoryUsage();
		if (current != null) {
			struct.setMemUsed(current.getMemUsed());
			struct.setTimestamp(current.getTimestamp());
			struct.setMaxMemLimit(current.getMaxMemLimit());
		}
		return struct;
	}
}
