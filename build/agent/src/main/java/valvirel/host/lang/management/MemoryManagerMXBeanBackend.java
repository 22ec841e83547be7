package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.util.List;

/**
 * Backend for {@link java.lang.management.MemoryManagerMXBean}.
 * 
 * <p>
 * Also supports {@link java.lang.management.GarbageCollectorMXBean} via
 * {@link GarbageCollectorMXBeanBackend}.
 * 
 */
@Inaccessible
public class MemoryManagerMXBeanBackend {
    private final MemoryManagerMXBean memoryManagerMXBean;

    /**
     * Package-private so that GarbageCollectorMXBeanBackend can call it and the backend is built
     * only from a host bean.
     */
    MemoryManagerMXBeanBackend(MemoryManagerMXBean hostBean) {
        memoryManagerMXBean = hostBean;
    }

    /**
     * Gets all backends instances for all {@link MemoryManagerMXBean}s of the
     * Java virtual machine.
     * 
     * @return backend instances for all memory manager beans.
     */
    public static MemoryManagerMXBeanBackend[] getBackends() {
        // The array is a snapshot of the managers that exist at this call, in the host's list
        // order.
        List<MemoryManagerMXBean> hostBeans = ManagementFactory.getMemoryManagerMXBeans();
        MemoryManagerMXBeanBackend[] backends = new MemoryManagerMXBeanBackend[hostBeans.size()];
        for (int i = 0; i < backends.length; i++) {
            MemoryManagerMXBean bean = hostBeans.get(i);
            // Collectors get the subclass so that callers can test for GC-specific data with
            // instanceof. All other managers get the plain backend.
            if (bean instanceof GarbageCollectorMXBean) {
                backends[i] = new GarbageCollectorMXBeanBackend((GarbageCollectorMXBean) bean);
            } else {
                backends[i] = new MemoryManagerMXBeanBackend(bean);
            }
        }
        return backends;
    }

    public String[] getMemoryPoolNames() {
        return memoryManagerMXBean.getMemoryPoolNames();
    }

    public String getName() {
        return memoryManagerMXBean.getName();
    }

    public boolean isValid() {
        return memoryManagerMXBean.isValid();
    }
}
