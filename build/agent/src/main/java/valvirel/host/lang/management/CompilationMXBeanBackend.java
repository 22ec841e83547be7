package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;

/**
 * Backend for {@link java.lang.management.CompilationMXBean}: the host VM's JIT compiler, which
 * compiles the guest code too. A host without a compiler has no bean: then there is no name, no
 * time monitoring and no compilation time.
 */
@Inaccessible
public class CompilationMXBeanBackend {
    private final CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();

    public String getName() {
        return compilationMXBean == null ? null : compilationMXBean.getName();
    }

    public boolean isCompilationTimeMonitoringSupported() {
        return compilationMXBean != null && compilationMXBean.isCompilationTimeMonitoringSupported();
    }

    public long getTotalCompilationTime() {
        if (!isCompilationTimeMonitoringSupported()) {
            throw new UnsupportedOperationException("Compilation time monitoring is not supported.");
        }
        return compilationMXBean.getTotalCompilationTime();
    }
}
