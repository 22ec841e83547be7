package valvirel.core.ai;

/**
 * Provider behind {@link AgentInterface}: hands out the implementation of a capability.
 */
public interface AgentInterfaceSpi {

    /**
     * @return the implementation of the capability, or null if there is none
     */
    <T> T getCapability(Capability<T> capability);
}
