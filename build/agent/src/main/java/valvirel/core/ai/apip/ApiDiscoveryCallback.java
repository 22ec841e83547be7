package valvirel.core.ai.apip;

/**
 * Capability that receives the progress of an API discovery run.
 */
public interface ApiDiscoveryCallback {

    void discoveryStarted();

    void discoveryFailed(String reason);

    /**
     * @param apiDescription the discovered endpoints as one line of JSON
     */
    void discoveryCompleted(String apiDescription);
}
