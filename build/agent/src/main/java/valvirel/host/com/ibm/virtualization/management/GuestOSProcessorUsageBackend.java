/*
 * Converts between a GuestOSProcessorUsage instance, carried as a plain Object, and a
 * GuestOSProcessorUsageStruct, using handles in the JMX self-test category. fromStruct builds the
 * object through its four-argument constructor, and toStruct copies back only the getters that
 * resolved.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

import static valvirel.core.config.BuiltInSelfTest.JMX;

@Inaccessible
public class GuestOSProcessorUsageBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = JMX;

	private static final MethodAccess GET_CPU_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getCpuTime()J", "com/ibm/virtualization/management/GuestOSProcessorUsage");
	private static final MethodAccess GET_TIME_STAMP = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTimestamp()J", "com/ibm/virtualization/management/GuestOSProcessorUsage");
	private static final MethodAccess GET_CPU_ENTITLEMENT = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getCpuEntitlement()F", "com/ibm/virtualization/management/GuestOSProcessorUsage");
	private static final MethodAccess GET_HOST_CPU_CLOCK_SPEED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getHostCpuClockSpeed()J", "com/ibm/virtualization/management/GuestOSProcessorUsage");

	/**
	 * The (JJFJ) descriptor fixes the argument order used in fromStruct: CPU time and timestamp as
	 * longs, entitlement as a float, host clock speed as a long. Reordering either side breaks the
	 * match.
	 */
	private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(SELF_TEST_CATEGORY, "com/ibm/virtualization/management/GuestOSProcessorUsage.<init>(JJFJ)V");

	/**
	 * Returns null when the struct is null, when the constructor did not resolve, or when
	 * newInstance raises IllegalArgumentException, so callers must handle null.
	 */
	public static Object fromStruct(GuestOSProcessorUsageStruct guestOSProcessorUsageStruct) {
		if(guestOSProcessorUsageStruct == null || !(CONSTRUCTOR.isSupported())) {
			return null;
		}

		try {
			return CONSTRUCTOR.newInstance(
					guestOSProcessorUsageStruct.getCpuTime(),
					guestOSProcessorUsageStruct.getTimeStamp(),
					guestOSProcessorUsageStruct.getCpuEntitlement(),
					guestOSProcessorUsageStruct.getHostCpuClockSpeed());
		} catch (IllegalArgumentException x) {
			return null;
		}
	}

	public static GuestOSProcessorUsageStruct toStruct(Object guestOSProcessorUsage) {
		if (guestOSProcessorUsage == null) return null;
		GuestOSProcessorUsageStruct struct = new GuestOSProcessorUsageStruct();

		// Getters that did not resolve are skipped, leaving those fields as the new struct holds
		// them; the struct is still returned.
		if(GET_CPU_TIME.isSupported()) struct.setCpuTime(GET_CPU_TIME.invokeLong(guestOSProcessorUsage));
		if(GET_TIME_STAMP.isSupported()) struct.setTimeStamp(GET_TIME_STAMP.invokeLong(guestOSProcessorUsage));
		// Entitlement is read with invokeFloat because its getter's descriptor returns F, while
		// the other three fields use invokeLong.
		if(GET_CPU_ENTITLEMENT.isSupported()) struct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(guestOSProcessorUsage));
		if(GET_HOST_CPU_CLOCK_SPEED.isSupported()) struct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(guestOSProcessorUsage));

		return struct;
	}
}
