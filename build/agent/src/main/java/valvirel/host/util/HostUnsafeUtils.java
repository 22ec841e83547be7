package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.UnsafeUtils;

/**
 * Memory copies on the host's Unsafe for the guest's Unsafe backend.
 */
@Inaccessible
public final class HostUnsafeUtils {

    private HostUnsafeUtils() {
        throw new AgentInstantiationError();
    }

    public static void copyMemory(long srcAddress, long destAddress, long bytes) {
        UnsafeUtils.UNSAFE.copyMemory(srcAddress, destAddress, bytes);
    }

    public static void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {
        UnsafeUtils.UNSAFE.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
    }
}
