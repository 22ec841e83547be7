/*
 * Converts between the host-side GuestOSProcessorUsageStruct and the guest's internal
 * GuestOSProcessorUsage through descriptor-named accessors. The four getters are built at class
 * load, while the constructor is built by initAccess on the first fromStruct call. toStruct reads
 * cpu time, timestamp, float entitlement and clock speed. fromStruct hands the same four fields
 * back, in that order, to the (JJFJ) constructor.
 */
package valvirel.handle.com.ibm.virtualization.management.internal;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible
public class GuestOSProcessorUsageHooks {

    private static final MethodAccess GET_CPU_TIME =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getCpuTime()J");

    private static final MethodAccess GET_TIME_STAMP =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getTimestamp()J");

    private static final MethodAccess GET_CPU_ENTITLEMENT =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getCpuEntitlement()F");

    private static final MethodAccess GET_HOST_CPU_CLOCK_SPEED =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSProcessorUsage.getHostCpuClockSpeed()J");

    private static ConstructorAccess constructor;

    private static final void initAccess() {
        if (constructor != null) return;

        constructor =
                new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSProcessorUsage.<init>(JJFJ)V");
    }

    public static Object fromStruct(GuestOSProcessorUsageStruct struct) {
        if (struct == null) return null;

        try {
            // initAccess is inside the try, so an IllegalArgumentException while building the
            // accessor also returns null and leaves constructor null for the next call to retry.
            initAccess();
            return constructor.newInstance(struct.getCpuTime(), struct.getTimeStamp(), struct.getCpuEntitlement(), struct.getHostCpuClockSpeed());

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static GuestOSProcessorUsageStruct toStruct(Object gpUsage) {
        if (gpUsage == null) return null;

        GuestOSProcessorUsageStruct struct = new GuestOSProcessorUsageStruct();
        struct.setCpuTime(GET_CPU_TIME.invokeLong(gpUsage));
        struct.setTimeStamp(GET_TIME_STAMP.invokeLong(gpUsage));
        // Entitlement is the only float field: its getter descriptor ends in F, so it is read with
        // invokeFloat rather than invokeLong.
        struct.setCpuEntitlement(GET_CPU_ENTITLEMENT.invokeFloat(gpUsage));
        struct.setHostCpuClockSpeed(GET_HOST_CPU_CLOCK_SPEED.invokeLong(gpUsage));

        return struct;
    }
}
