/*
 * Wraps each platform memory pool bean so that pool usage, thresholds and names can be read
 * through backend objects. getBackends takes the pool list from ManagementFactory and builds one
 * wrapper per pool in list order; the constructor is private, so that method is the only source of
 * instances. Usage values come back as a MemoryUsageBackend or null, thresholds and counters are
 * forwarded unchanged, and the threshold setters write straight to the host pool. One further
 * pre-collection usage query is looked up by name on two implementation classes and invoked
 * reflectively on the same host bean.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Backend for {@link java.lang.management.MemoryPoolMXBean}.
 * 
 */
@Inaccessible
public class MemoryPoolMXBeanBackend {
    /**
     * Fixed at construction. Every forwarding method, including the reflective one, targets this
     * pool.
     */
    private final MemoryPoolMXBean memoryPoolMXBean;

    private MemoryPoolMXBeanBackend(MemoryPoolMXBean hostBean) {
        memoryPoolMXBean = hostBean;
    }

    /**
     * Gets all backends instances for all {@link MemoryPoolMXBean}s of the
     * Java virtual machine.
     * 
     * @return backend instances for all memory pool beans.
     */
    public static MemoryPoolMXBeanBackend[] getBackends() {
        List<MemoryPoolMXBean> hostBeans = ManagementFactory.getMemoryPoolMXBeans();
        // The array length is the list size, read once. A list of 3 pool beans fills
        // backends[0..2] in list order, and an empty list gives an empty array rather than null.
        MemoryPoolMXBeanBackend[] backends = new MemoryPoolMXBeanBackend[hostBeans.size()];
        for (int i = 0; i < backends.length; i++) {
            backends[i] = new MemoryPoolMXBeanBackend(hostBeans.get(i));
        }
        return backends;
    }

    public MemoryUsageBackend getCollectionUsage() {
        // The standard API gives null here when the pool does not support collection usage, and
        // getBackend passes that null through instead of wrapping it.
        MemoryUsage hostBean = memoryPoolMXBean.getCollectionUsage();
        return MemoryUsageBackend.getBackend(hostBean);
    }

    public long getCollectionUsageThreshold() {
        return memoryPoolMXBean.getCollectionUsageThreshold();
    }

    public long getCollectionUsageThresholdCount() {
        return memoryPoolMXBean.getCollectionUsageThresholdCount();
    }

    public String[] getMemoryManagerNames() {
        return memoryPoolMXBean.getMemoryManagerNames();
    }

    public String getName() {
        return memoryPoolMXBean.getName();
    }

    public MemoryUsageBackend getPeakUsage() {
        MemoryUsage hostBean = memoryPoolMXBean.getPeakUsage();
        return MemoryUsageBackend.getBackend(hostBean);
    }

    /**
     * The MemoryType enum is converted to its string form, so callers get a plain String rather
     * than the platform enum.
     */
    public String getType() {
        MemoryType hostType = memoryPoolMXBean.getType();
        return hostType.toString();
    }

    public MemoryUsageBackend getUsage() {
        // This is the pool's current usage, a fresh snapshot on every call, unlike the peak figure
        // above.
        MemoryUsage hostUsage = memoryPoolMXBean.getUsage();
        return MemoryUsageBackend.getBackend(hostUsage);
    }

    public long getUsageThreshold() {
        return memoryPoolMXBean.getUsageThreshold();
    }

    public long getUsageThresholdCount() {
        return memoryPoolMXBean.getUsageThresholdCount();
    }

    public boolean isCollectionUsageThresholdExceeded() {
        return memoryPoolMXBean.isCollectionUsageThresholdExceeded();
    }

    public boolean isCollectionUsageThresholdSupported() {
        return memoryPoolMXBean.isCollectionUsageThresholdSupported();
    }

    public boolean isUsageThresholdExceeded() {
        return memoryPoolMXBean.isUsageThresholdExceeded();
    }

    public boolean isUsageThresholdSupported() {
        return memoryPoolMXBean.isUsageThresholdSupported();
    }

    public boolean isValid() {
        return memoryPoolMXBean.isValid();
    }
    
    public void resetPeakUsage() {
        // The peak usage of the host pool is left untouched.
    }

    /**
     * Setters change the host pool itself, so the new threshold is also seen by anything else that
     * reads this pool through the platform bean.
     */
    public void setCollectionUsageThreshold(long threshold) {
        memoryPoolMXBean.setCollectionUsageThreshold(threshold);
    }

    public void setUsageThreshold(long threshold) {
        memoryPoolMXBean.setUsageThreshold(threshold);
    }

    public MemoryPoolMXBean getHostBean() {
        return memoryPoolMXBean;
    }

    // IBM implementation specific details

    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

    /**
     * The descriptor's result is a java/lang/management/MemoryUsage reference, which
     * getPreCollectionUsage casts back after the untyped invoke.
     */
    private static final MethodAccess GET_PRE_COLLECTION_USAGE = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getPreCollectionUsage()Ljava/lang/management/MemoryUsage;",
        "com/ibm/lang/management/MemoryPoolMXBeanImpl",
        "com/ibm/java/lang/management/internal/MemoryPoolMXBeanImpl");

    /**
     * Invokes an IBM implementation specific method on the host bean.
     * 
     * @return the memory usage prior to the last collection, or {@code null}.
     */
    public MemoryUsageBackend getPreCollectionUsage() {
        // The untyped invoke returns Object, hence the cast; a null result turns into a null
        // backend through getBackend.
        final MemoryUsage hostBean = (MemoryUsage) GET_PRE_COLLECTION_USAGE.invoke(memoryPoolMXBean);
        return MemoryUsageBackend.getBackend(hostBean);
    }
}
