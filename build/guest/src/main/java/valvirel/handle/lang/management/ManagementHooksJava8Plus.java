/*
 * Gathers every memory manager bean registered in ManagementHooks.Backends, together with the
 * memory pool beans, into one set of platform managed objects.
 */
package valvirel.handle.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.PlatformManagedObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Inaccessible
public final class ManagementHooksJava8Plus
{
    public static Set<PlatformManagedObject> getAllAvailableMXBeans0() {
        // The array is sized from the map, so toArray fills it in place with the map's keys, which
        // are the manager beans.
        MemoryManagerMXBean[] managers = new MemoryManagerMXBean[ManagementHooks.Backends.managersToBackends.size()];
        managers = ManagementHooks.Backends.managersToBackends.keySet().toArray(managers);

        List<PlatformManagedObject> list = new ArrayList<PlatformManagedObject>(managers.length);
        for (MemoryManagerMXBean manager : managers) {
            list.add(manager);
        }

        List<MemoryPoolMXBean> pools = ManagementHooks.getMemoryPoolMXBeans0(null, null);
        for (MemoryPoolMXBean pool : pools) {
            list.add(pool);
        }

        // Managers are added before pools, but the HashSet drops equal duplicates and does not
        // keep that order.
        return new HashSet<PlatformManagedObject>(list);
    }
}
