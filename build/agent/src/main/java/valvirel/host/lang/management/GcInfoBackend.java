/*
 * Reads a host com.sun.management.GcInfo reflectively and returns plain values or
 * MemoryUsageBackend arrays, so callers never handle the host type. Each accessor builds its
 * MethodAccess or FieldAccess on first call and keeps it in a static field for later calls.
 * Per-pool usage maps are turned into arrays ordered by GarbageCollectorMXBeanBackend's cached
 * pool names, so index i in the before and after arrays refers to the same pool.
 */
package valvirel.host.lang.management;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.zones.KernelClassVerifier;

/**
 * GcInfoBackend provides Valvirel-level access to a host VM GcInfo
 * without exposing the host GcInfo class.
 *
 */
public final class GcInfoBackend {
    /**
     * Null until the accessor that uses each handle runs for the first time.
     */
    private static MethodAccess getId;
    private static MethodAccess getStartTime;
    private static MethodAccess getEndTime;

    private static MethodAccess<Map> getMemoryUsageBeforeGc;
    private static MethodAccess<Map> getMemoryUsageAfterGc;
    private static MethodAccess<Map> getLastGcInfo;

    private static FieldAccess extAttributes;

    /**
     * Reads the host's extAttributes field directly rather than calling a method. When the JMX
     * self test is enabled, each non-null element is checked, and a non-kernel class is reported
     * through the self test while the array is still returned.
     */
    public static Object[] extAttributes(Object hostGcInfo) {
        Object[] result;
        if (extAttributes == null) {
            extAttributes = new FieldAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.extAttributes");
        }
        result = (Object[])extAttributes.getObject(hostGcInfo);
        // ext attributes must only hold kernel class instances
        if (result != null && BuiltInSelfTest.JMX.isEnabled()) {
            for (Object next : result) {
                if (next != null && !KernelClassVerifier.isKernelClass(next.getClass())) {
                    BuiltInSelfTest.JMX.fail("Invalid object type '" + next.getClass() + "' for ext attribute");
                }
            }
        }

        return result;
    }

    /**
     * Declaring type for getLastGcInfo, which is on the com.sun.management extension interface
     * rather than on java.lang.management.GarbageCollectorMXBean.
     */
    private static final String GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR = "com/sun/management/GarbageCollectorMXBean";

    /**
     * Called with the bean held by GarbageCollectorMXBeanBackend; the host GcInfo comes back
     * untyped.
     */
    static Object getLastGcInfo(GarbageCollectorMXBean bean) {

        if (getLastGcInfo == null) {
            getLastGcInfo = new MethodAccess(BuiltInSelfTest.JMX, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR + ".getLastGcInfo()Lcom/sun/management/GcInfo;");
        }

        return getLastGcInfo.invoke(bean);
    }


    /**
     * The id and the start and end time accessors share one pattern: resolve the handle once, then
     * invoke it on the given object, which must be a host GcInfo.
     */
    public static long getId(Object hostGcInfo) {
        if (getId == null) {
            getId = new MethodAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.getId()J");
        }
        return getId.invokeLong(hostGcInfo);
    }

    public static long getStartTime(Object hostGcInfo) {
        if (getStartTime == null) {
            getStartTime = new MethodAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.getStartTime()J");
        }
        return getStartTime.invokeLong(hostGcInfo);
    }

    public static long getEndTime(Object hostGcInfo) {
        if (getEndTime == null) {
            getEndTime = new MethodAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.getEndTime()J");
        }
        return getEndTime.invokeLong(hostGcInfo);
    }


    public static MemoryUsageBackend[] getMemoryUsageBeforeGc(Object hostGcInfo) {
        if (getMemoryUsageBeforeGc == null) {
            getMemoryUsageBeforeGc = new MethodAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.getMemoryUsageBeforeGc()Ljava/util/Map;");
        }
        // The host map is keyed by pool name; getMemoryUsageBackends rebuilds it as an array in
        // pool order.
        return getMemoryUsageBackends(getMemoryUsageBeforeGc.invoke(hostGcInfo));
    }

    public static MemoryUsageBackend[] getMemoryUsageAfterGc(Object hostGcInfo) {
        if (getMemoryUsageAfterGc == null) {
            getMemoryUsageAfterGc = new MethodAccess(BuiltInSelfTest.JMX, "com/sun/management/GcInfo.getMemoryUsageAfterGc()Ljava/util/Map;");
        }
        return getMemoryUsageBackends(getMemoryUsageAfterGc.invoke(hostGcInfo));
    }


    /**
     * Builds an array indexed like getAllPoolNames. For example, names ["A","B"] and the map
     * {B:u1, A:u0} give [backend(u0), backend(u1)]. A null map gives null. A size mismatch or a
     * missing pool is only reported to the JMX self test.
     */
    private static MemoryUsageBackend[] getMemoryUsageBackends(Map<String, MemoryUsage> map) {
        if (map == null) {
            return null;
        }
        String[] poolNames = GarbageCollectorMXBeanBackend.getAllPoolNames();
        MemoryUsageBackend[] backends = new MemoryUsageBackend[map.size()];
        // The array length comes from the map but the loop runs over poolNames, so the two counts
        // are expected to match.
        if (backends.length != poolNames.length) {
            BuiltInSelfTest.JMX.failIfEnabled("GcInfo data does not match");
        }
        for (int i = 0; i < poolNames.length; i++) {
            MemoryUsage m = map.get(poolNames[i]);
            if (m == null) {
                BuiltInSelfTest.JMX.failIfEnabled("MemoryUsage not found");
            }
            // A pool missing from the map reaches getBackend as null.
            backends[i] = MemoryUsageBackend.getBackend(m);
        }
        return backends;
    }

}
