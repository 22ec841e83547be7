package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Backend for {@link java.lang.management.MemoryMXBean}.
 * 
 */
@Inaccessible
public class MemoryMXBeanBackend {
    /**
     * ManagementFactory hands back the platform's single MemoryMXBean, so every instance of this
     * class wraps that same host bean. It is both the target of the standard calls and the
     * receiver passed to every MethodAccess invoke below.
     */
    private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    public MemoryUsageBackend getHeapMemoryUsage() {
        // MemoryUsage is an immutable snapshot taken at call time, so the returned backend does
        // not follow later heap changes; callers must call again for fresh figures.
        MemoryUsage hostBean = memoryMXBean.getHeapMemoryUsage();
        return MemoryUsageBackend.getBackend(hostBean);
    }

    public MemoryUsageBackend getNonHeapMemoryUsage() {
        MemoryUsage hostBean = memoryMXBean.getNonHeapMemoryUsage();
        return MemoryUsageBackend.getBackend(hostBean);
    }

    public int getObjectPendingFinalizationCount() {
        return memoryMXBean.getObjectPendingFinalizationCount();
    }

    public boolean isVerbose() {
        return memoryMXBean.isVerbose();
    }

    public void setVerbose(boolean value) {
        memoryMXBean.setVerbose(value);
    }

    public MemoryMXBean getHostBean() {
        return memoryMXBean;
    }

    // IBM implementation specific details

    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
    /**
     * Both class names are binary names written with slashes, and both are passed to each lookup
     * below so that either implementation class can supply the method.
     */
    private static final String MEMORY_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/MemoryMXBeanImpl"; 
    private static final String MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/java/lang/management/internal/MemoryMXBeanImpl"; 
    
    /**
     * Descriptor ()Z means no arguments and a boolean result, which is why
     * isSetMaxHeapSizeSupported reads it with invokeBoolean.
     */
    private static final MethodAccess IS_SET_MAX_HEAP_SIZE_SUPPORTED = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "isSetMaxHeapSizeSupported()Z", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_CURRENT_GC_THREADS = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getCurrentGCThreads()I", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAXIMUM_GC_THREADS = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getMaximumGCThreads()I", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * Descriptor ()J gives a long result, read through invokeLong; the other long-valued lookups
     * that follow share this shape.
     */
    private static final MethodAccess GET_GC_MASTER_THREAD_CPU_USED = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getGCMasterThreadCpuUsed()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_GC_SLAVE_THREAD_CPU_USED = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getGCSlaveThreadsCpuUsed()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAX_HEAP_SIZE = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getMaxHeapSize()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MAX_HEAP_SIZE_LIMIT = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getMaxHeapSizeLimit()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MIN_HEAP_SIZE = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getMinHeapSize()J", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * The descriptor's result is a java/lang/String reference, so getGCMode reads it with
     * invokeString rather than with a primitive variant.
     */
    private static final MethodAccess GET_GC_MODE = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "getGCMode()Ljava/lang/String;", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    /**
     * Descriptor (J)V takes one long and returns nothing, so setMaxHeapSize passes the size as the
     * single extra argument to the untyped invoke and ignores any result.
     */
    private static final MethodAccess SET_MAX_HEAP_SIZE = MethodAccess.getMethodAccess(
        SELF_TEST_CATEGORY, "setMaxHeapSize(J)V", MEMORY_MX_BEAN_IMPL_CLASS_STR,
        MEMORY_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    public boolean isSetMaxHeapSizeSupported() {
        return IS_SET_MAX_HEAP_SIZE_SUPPORTED.invokeBoolean(memoryMXBean);
    }

    public int getCurrentGCThreads() {
        return GET_CURRENT_GC_THREADS.invokeInt(memoryMXBean);
    }

    public int getMaximumGCThreads() {
        return GET_MAXIMUM_GC_THREADS.invokeInt(memoryMXBean);
    }

    public long getGCMasterThreadCpuUsed() {
        return GET_GC_MASTER_THREAD_CPU_USED.invokeLong(memoryMXBean);
    }

    public long getGCSlaveThreadsCpuUsed() {
        return GET_GC_SLAVE_THREAD_CPU_USED.invokeLong(memoryMXBean);
    }

    public long getMaxHeapSize() {
        return GET_MAX_HEAP_SIZE.invokeLong(memoryMXBean);
    }

    public long getMaxHeapSizeLimit() {
        return GET_MAX_HEAP_SIZE_LIMIT.invokeLong(memoryMXBean);
    }

    public long getMinHeapSize() {
        return GET_MIN_HEAP_SIZE.invokeLong(memoryMXBean);
    }

    public String getGCMode() {
        return GET_GC_MODE.invokeString(memoryMXBean);
    }

    public void setMaxHeapSize(long size) {
        // This changes the platform bean itself, not a copy, so the new size affects anything else
        // that reads heap settings from the host bean.
        SET_MAX_HEAP_SIZE.invoke(memoryMXBean, size);
    }
}
