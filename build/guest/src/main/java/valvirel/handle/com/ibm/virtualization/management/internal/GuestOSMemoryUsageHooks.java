/*
 * Converts between the host-side GuestOSMemoryUsageStruct and the guest's internal
 * GuestOSMemoryUsage through descriptor-named accessors. toStruct fills a new struct from the
 * three long getters. fromStruct feeds the struct's used memory, timestamp and limit, in that
 * order, to the (JJJ) constructor, so a struct holding 512, 1000 and 2048 becomes newInstance(512,
 * 1000, 2048).
 */
package valvirel.handle.com.ibm.virtualization.management.internal;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.com.ibm.virtualization.management.GuestOSMemoryUsageStruct;

@Inaccessible
public class GuestOSMemoryUsageHooks {

    private static final MethodAccess GET_MEM_USED =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSMemoryUsage.getMemUsed()J");

    private static final MethodAccess GET_TIME_STAMP =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSMemoryUsage.getTimestamp()J");

    private static final MethodAccess GET_MAX_MEM_LIMIT =
            new MethodAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSMemoryUsage.getMaxMemLimit()J");

    /**
     * Stays null until the first fromStruct call builds it in initAccess; the getters above are
     * built at class load instead.
     */
    private static ConstructorAccess constructor;

    private static final void initAccess() {
        if (constructor != null) return;

        constructor =
                new ConstructorAccess(BuiltInSelfTest.JMX, "com/ibm/virtualization/management/internal/GuestOSMemoryUsage.<init>(JJJ)V");
    }

    public static Object fromStruct(GuestOSMemoryUsageStruct struct) {
        if (struct == null) return null;

        try {
            // initAccess is inside the try, so an IllegalArgumentException from building the
            // accessor returns null and leaves constructor null, to be tried again on the next
            // call.
            initAccess();
            return constructor.newInstance(struct.getMemUsed(), struct.getTimestamp(), struct.getMaxMemLimit());

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static GuestOSMemoryUsageStruct toStruct(Object info) {
        if (info == null) return null;

        GuestOSMemoryUsageStruct struct = new GuestOSMemoryUsageStruct();
        struct.setMemUsed(GET_MEM_USED.invokeLong(info));
        struct.setTimestamp(GET_TIME_STAMP.invokeLong(info));
        struct.setMaxMemLimit(GET_MAX_MEM_LIMIT.invokeLong(info));

        return struct;
    }
}
