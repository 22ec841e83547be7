package valvirel.core.apip.spring.boot.discovery;

import valvirel.core.apip.integration.DiscoveryController;
import valvirel.core.trampolines.SpringBootApplicationStartTrampoline;

/**
 * Keeps the application context when Spring Boot reports the application ready, and lets API
 * discovery begin.
 */
public final class SpringBootApplicationStartTrampolineImpl extends SpringBootApplicationStartTrampoline {
    @Override
    protected void onApplicationReadyImpl(Object runListeners, Object context, Object duration) {
        SpringBootApplicationContextAccess.PROVIDER.setApplicationContext(context);
        DiscoveryController.onApplicationReady();
    }
}
