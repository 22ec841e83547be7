package valvirel.core.apip.integration;

/**
 * Told how an API discovery went.
 */
public interface DiscoveryStatusCallback {
    void discoveryStarted();

    void discoveryFailed(String reason);

    /**
     * @param endpoints the request mappings found, e.g. "{GET [/orders/{id}]}"
     */
    void discoveryCompleted(String[] endpoints);
}
