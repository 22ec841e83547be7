package valvirel.core.ai;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * An entry point into RASP into capabilities
 */
public final class AgentInterface {

    /**
     * Guards both setters so the null check and the assignment happen as one step.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so getCapability, which reads without the lock, sees a provider set on another
     * thread.
     */
    private static volatile AgentInterfaceSpi provider;

    private static boolean isFallback = false;

    /**
     * A primary SPI replaces whatever is installed, including a fallback. A repeated call is
     * reported through SingletonGuard before the assignment.
     */
    public static void setSpi(AgentInterfaceSpi spi) {
        synchronized (lock) {
            if (provider != null && !isFallback) {
                SingletonGuard.onAttemptToSetAgain(
                        BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface after it was already set"
                );
            }

            provider = spi;
            isFallback = false;
        }
    }

    /**
     * Whether any SPI is installed.
     */
    public static boolean hasSpiInstalled() {
        return provider != null;
    }

    /**
     * Fallback implementation. Installed only if no SPI has been set yet.
     */
    public static void setFallbackSpi(AgentInterfaceSpi spi) {
        synchronized (lock) {
            // A fallback never overrides an SPI that is already installed.
            if (provider == null) {
                provider = spi;
                isFallback = true;
            } else if (isFallback) {
                SingletonGuard.onAttemptToSetAgain(
                        BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface backup after it was already set"
                );
            }
        }
    }

    /**
     * Gets a capability.
     * Reports a self-test failure if no SPI has been set.
     *
     * @param capability to get
     * @param <T> type of the capability
     */
    public static <T> T getCapability(Capability<T> capability) {
        // Read the volatile field once so the null check and the call use the same provider.
        AgentInterfaceSpi spi = provider;

        if (spi == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.CLASSLOADING, "AgentInterface");
        }

        return spi.getCapability(capability);
    }
}
