/*
 * Converts between the host-side GuestOSProcessorUsageStruct and the guest's
 * GuestOSProcessorUsage, which is reached only through descriptor-named accessors. Both directions
 * first call initClassMembers, which builds the four getters and the constructor on first use.
 * toStruct reads cpu time, timestamp, float entitlement and clock speed into a new struct.
 * fromStruct passes those fields back in the same order to the (JJFJ) constructor.
 */
package valvirel.handle.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible
public class GuestOSProcessorUsageHooks {

    private static MethodAccess GET_CPU_TIME;
    private static MethodAccess GET_TIME_STAMP;
    private static MethodAccess GET_CPU_ENTITLEMENT;
    private static MethodAccess GET_HOST_CPU_CLOCK_SPEED;

    private static ConstructorAccess CONSTRUCTOR;
    /**
     * This flag is written last in initClassMembers. Because it is volatile, a thread that reads
     * true also sees the accessor fields assigned before it. Concurrent first callers may each run
     * the body and assign fresh accessors.
     */
    private static volatile boolean initialized = false;

    private static void initClassMembers() {
        if (initialized) return;

        GET_CPU_TIME =
                new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/GuestOSProcessorUsage.getCpuTime()J");

        GET_TIME_STAMP =
                new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/GuestOSProcessorUsage.getTimestamp()J");

        GET_CPU_ENTITLEMENT =
                new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/GuestOSProcessorUsage.getCpuEntitlement()F");

        GET_HOST_CPU_CLOCK_SPEED =
                new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/GuestOSProcessorUsage.getHostCpuClockSpeed()J");

        CONSTRUCTOR =
                new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/GuestOSProcessorUsage.<init>(JJFJ)V");

        initialized = true;
    }

    public static Object fromStruct(GuestOSProcessorUsageStruct struct) {
        if (struct == null) return null;

        // This call is outside the try, so an IllegalArgumentException while building the
        // accessors propagates instead of becoming a null result.
        initClassMembers();

        try {
            return CONSTRUCTOR.newInstance(struct.getCpuTime(), struct.getTimeStamp(), struct.getCpuEntitlement(), struct.getHostCpuClockSpeed());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static GuestOSProcessorUsageStruct toStruct(Object gpUsage) {
        if (gpUsage == null) return null;

        initClassMembers();

        GuestOSProcessorUsageStruct struct = new GuestOSProcessorUsageStruct();
        struct.setCpuTime(GET_CPU_TIME.invokeLong(gpUsage));
        struct.setTimeStamp(GET_TIME_STAMP.invokeLong(gpUsage));
        // Entitlement is the only float field: its getter descriptor ends in F, so it is read with
        // invokeFloat.
        struct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(gpUsage));
        struct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(gpUsage));

        return struct;
    }
}
