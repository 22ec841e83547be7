package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

/**
 * Backend for {@link java.lang.management.ClassLoadingMXBean}: the guest's class loading figures
 * are those of the host VM, whose loaders load the guest classes.
 */
@Inaccessible
public class ClassLoadingMXBeanBackend {
    private final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

    public int getLoadedClassCount() {
        return classLoadingMXBean.getLoadedClassCount();
    }

    public long getTotalLoadedClassCount() {
        return classLoadingMXBean.getTotalLoadedClassCount();
    }

    public long getUnloadedClassCount() {
        return classLoadingMXBean.getUnloadedClassCount();
    }

    public boolean isVerbose() {
        return classLoadingMXBean.isVerbose();
    }

    /**
     * Sets verbose class loading of the whole host VM.
     */
    public void setVerbose(boolean value) {
        classLoadingMXBean.setVerbose(value);
    }
}
