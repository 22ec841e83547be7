package valvirel.core.apip.integration;

import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationContextAccess;
import valvirel.core.config.Flag;

/**
 * Runs API discovery when the console asks for it: once the application is ready, a daemon thread
 * checks the request every ten seconds and discovers the endpoints of each new request.
 * oceanic.apip.discovery.delay adds a wait, in milliseconds, before each discovery.
 */
public final class DiscoveryController implements Runnable {
    private static final long CHECK_INTERVAL_MS = 10000L;

    private static volatile DiscoveryController installed;

    private final AgentDiscoveryRequestAdapter request;
    private final DiscoveryStatusCallback callback;
    private final SpringBootApplicationContextAccess provider;
    private boolean started;

    private DiscoveryController(AgentDiscoveryRequestAdapter request, DiscoveryStatusCallback callback,
        SpringBootApplicationContextAccess provider) {
        this.request = request;
        this.callback = callback;
        this.provider = provider;
    }

    public static void install(AgentDiscoveryRequestAdapter request, DiscoveryStatusCallback callback,
        SpringBootApplicationContextAccess provider) {
        installed = new DiscoveryController(request, callback, provider);
    }

    /**
     * Called when the application context is ready; starts the checks once.
     */
    public static void onApplicationReady() {
        final DiscoveryController controller = installed;
        if (controller != null) {
            controller.startOnce();
        }
    }

    private synchronized void startOnce() {
        if (started) {
            return;
        }
        started = true;
        final Thread thread = new Thread(this, "API discovery");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        boolean requestHandled = false;
        while (true) {
            final boolean requested = request.shouldDiscover();
            if (requested && !requestHandled) {
                discover();
            }
            // A request is handled once; the next one comes after the console withdrew it.
            requestHandled = requested;
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private void discover() {
        callback.discoveryStarted();
        try {
            final int delay = Flag.getIntOrZero("oceanic.apip.discovery.delay");
            if (delay > 0) {
                Thread.sleep(delay);
            }
            callback.discoveryCompleted(provider.getRequestMappings());
        } catch (Exception failed) {
            callback.discoveryFailed(String.valueOf(failed));
        }
    }
}
