package obnonex.apip;

import java.io.IOException;

import obnonex.safezone.Logger;

/**
 * Progress of one API discovery and the delivery of its result. The agent core reports through
 * the API discovery callback capability; a completed discovery is delivered on a thread of its
 * own through the transport, once one is set.
 */
public final class ApiDiscoveryAndDeliveryStatus {

    public enum DiscoveryStatus {
        NOT_STARTED,
        DISCOVERY_FAILED,
        DELIVERY_IN_PROGRESS,
        DELIVERY_FAILED,
        SUCCESS
    }

    private static final ApiDiscoveryAndDeliveryStatus INSTANCE = new ApiDiscoveryAndDeliveryStatus(Logger.getInstance());

    private final Logger logger;
    private volatile ApiDiscoveryTransport transport;
    private volatile DiscoveryStatus discoveryStatus = DiscoveryStatus.NOT_STARTED;
    private volatile long discoveryTimestamp;

    public ApiDiscoveryAndDeliveryStatus(Logger logger) {
        this.logger = logger;
    }

    /**
     * The discovery status of this JVM.
     */
    public static ApiDiscoveryAndDeliveryStatus getInstance() {
        return INSTANCE;
    }

    public void setTransport(ApiDiscoveryTransport transport) {
        this.transport = transport;
    }

    public DiscoveryStatus getDiscoveryStatus() {
        return discoveryStatus;
    }

    /**
     * When the last discovery was delivered, in epoch milliseconds.
     */
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }

    public void discoveryStarted() {
        discoveryStatus = DiscoveryStatus.NOT_STARTED;
    }

    public void discoveryFailed(String reason) {
        logger.debug("API discovery failed: " + reason);
        discoveryStatus = DiscoveryStatus.DISCOVERY_FAILED;
    }

    /**
     * @param apiDescription the discovered API as one line of JSON
     */
    public void discoveryCompleted(final String apiDescription) {
        final ApiDiscoveryTransport currentTransport = transport;
        if (currentTransport == null) {
            discoveryStatus = DiscoveryStatus.DELIVERY_FAILED;
            return;
        }
        discoveryStatus = DiscoveryStatus.DELIVERY_IN_PROGRESS;
        final Thread delivery = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    currentTransport.sendApiDiscoveryRequest(apiDescription);
                    discoveryTimestamp = System.currentTimeMillis();
                    discoveryStatus = DiscoveryStatus.SUCCESS;
                } catch (IOException ioe) {
                    logger.debug("API discovery delivery failed: " + ioe.getMessage());
                    discoveryStatus = DiscoveryStatus.DELIVERY_FAILED;
                }
            }
        }, "API discovery delivery");
        delivery.setDaemon(true);
        delivery.start();
    }
}
