package valvirel.host.env;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectUtilsHostSpecific;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.lang.AccessHelper;

/**
 * Loads and initialises, at start-up, the helpers whose code depends on the host Java version, so
 * that they pick their host variant before any guest code runs.
 */
public final class HostSpecificLoader {

    private HostSpecificLoader() {
        throw new AgentInstantiationError();
    }

    public static void bootup() {
        UnsafeUtils.ensureClassInitialized(ReflectUtilsHostSpecific.class);
        UnsafeUtils.ensureClassInitialized(AccessHelper.class);
    }
}
