/*
 * Converts between a GuestOSMemoryUsage instance, carried as a plain Object, and a
 * GuestOSMemoryUsageStruct, using handles in the JMX self-test category. fromStruct builds the
 * object through its three-long constructor, and toStruct copies back whichever getters resolved.
 */
package valvirel.host.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

import static valvirel.core.config.BuiltInSelfTest.JMX;

@Inaccessible
public class GuestOSMemoryUsageBackend {
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = JMX;

	private static final MethodAccess GET_MEM_USED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMemUsed()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");
	private static final MethodAccess GET_TIME_STAMP = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTimestamp()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");
	private static final MethodAccess GET_MAX_MEM_LIMIT = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMaxMemLimit()J", "com/ibm/virtualization/management/GuestOSMemoryUsage");

	private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(SELF_TEST_CATEGORY, "com/ibm/virtualization/management/GuestOSMemoryUsage.<init>(JJJ)V");

	/**
	 * Returns null instead of throwing in three cases: the struct is null, the constructor did not
	 * resolve, or newInstance raises IllegalArgumentException. Arguments follow the (JJJ) order:
	 * memUsed, timestamp, maxMemLimit.
	 */
	public static Object fromStruct(GuestOSMemoryUsageStruct memoryUsageStruct) {
		if(memoryUsageStruct == null  || !(CONSTRUCTOR.isSupported())) {
			return null;
		}

		try {
			return CONSTRUCTOR.newInstance(memoryUsageStruct.getMemUsed(), memoryUsageStruct.getTimestamp(), memoryUsageStruct.getMaxMemLimit());
		} catch (IllegalArgumentException x) {
			return null;
		}
	}

	public static GuestOSMemoryUsageStruct toStruct(Object guestOSMemoryUsage) {
		// A null input yields null, not an empty struct.
		if (guestOSMemoryUsage == null) return null;
		GuestOSMemoryUsageStruct struct = new GuestOSMemoryUsageStruct();

		// Each getter is read only if it resolved; a missing one leaves that field as the new
		// struct holds it, so a partial struct is returned rather than null.
		if(GET_MEM_USED.isSupported()) struct.setMemUsed(GET_MEM_USED.invokeLong(guestOSMemoryUsage));
		if(GET_TIME_STAMP.isSupported()) struct.setTimestamp(GET_TIME_STAMP.invokeLong(guestOSMemoryUsage));
		if(GET_MAX_MEM_LIMIT.isSupported()) struct.setMaxMemLimit(GET_MAX_MEM_LIMIT.invokeLong(guestOSMemoryUsage));

		return struct;
	}
}
