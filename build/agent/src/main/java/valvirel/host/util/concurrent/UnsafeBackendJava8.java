/*
 * Java 8 flavour of UnsafeBackend, created only through the static factory newInstance, which
 * stores the caller's throwOnAccess choice in the inherited field and, when the inherited IS_DEBUG
 * flag is on, logs whether virtual addressing is enabled. The atomic get-and-add and get-and-set
 * methods and the three memory fences keep no state of their own; each forwards its arguments
 * unchanged to the matching UnsafeUtils method and returns its result.
 */
package valvirel.host.util.concurrent;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.UnsafeUtils;

/**
 * The Java8 sun.misc.Unsafe
 *
 */
@Inaccessible
@KeepClass
public class UnsafeBackendJava8 extends UnsafeBackend
{
    /**
     * Protected so that instances come from newInstance or from subclasses.
     */
    protected UnsafeBackendJava8()
    {
    }

    @KeepClassMember
    public static UnsafeBackendJava8 newInstance(Class unsafeClass, boolean throwOnAccess)
    {
        UnsafeBackendJava8 backend = new UnsafeBackendJava8();
        backend.throwOnAccess = throwOnAccess;

        if (IS_DEBUG) {
            // Reads the static UnsafeBackend.useVirtualAddresses, so the log reports the
            // process-wide setting rather than anything specific to this instance.
            String state = UnsafeBackend.useVirtualAddresses
                    ? "enabled"
                    : "disabled";

            VMLog.info(LogCategory.SUN_MISC_UNSAFE, "Virtual addressing is " + state);
        }

        return backend;
    }

    public final int getAndAddInt(Object o, long offset, int delta)
    {
        return UnsafeUtils.getAndAddInt(o, offset, delta);
    }

    public final long getAndAddLong(Object o, long offset, long delta)
    {
        return UnsafeUtils.getAndAddLong(o, offset, delta);
    }

    public final int getAndSetInt(Object o, long offset, int newValue)
    {
        return UnsafeUtils.getAndSetInt(o, offset, newValue);
    }

    public final long getAndSetLong(Object o, long offset, long newValue)
    {
        return UnsafeUtils.getAndSetLong(o, offset, newValue);
    }

    public final Object getAndSetObject(Object o, long offset, Object newValue)
    {
        return UnsafeUtils.getAndSetObject(o, offset, newValue);
    }

    public void loadFence()
    {
        UnsafeUtils.loadFence();
    }

    public void storeFence()
    {
        UnsafeUtils.storeFence();
    }

    public void fullFence()
    {
        UnsafeUtils.fullFence();
    }
}
