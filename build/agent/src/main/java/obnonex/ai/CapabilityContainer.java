package obnonex.ai;

import java.util.HashMap;
import java.util.Map;

import obnonex.Product;
import obnonex.apip.ApiDiscoveryAndDeliveryStatus;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationFile;
import obnonex.events.HostEvents;
import obnonex.utils.Flag;
import obnonex.utils.UserOptions;

/**
 * What this side of the agent offers to the agent core, by capability id. The core reads the map
 * by reflection when it starts and matches each object to its capability interface.
 */
public final class CapabilityContainer {

    private CapabilityContainer() {
    }

    public static Map<String, Object> getCapabilities() {
        final Product product = Product.getCurrentlyRunning(Flag.getValue(UserOptions.AGENT_ENVIRONMENT));
        product.initializeArmrInfo();

        final Map<String, Object> capabilities = new HashMap<String, Object>();
        capabilities.put("armr.supported.versions", product.getArmrInfo().getVersions());
        capabilities.put("rule.configuration.file", RuleConfigurationFile.getInstance());
        capabilities.put("common.events", HostEvents.getInstance());
        capabilities.put("apip.api.discovery.callback", ApiDiscoveryAndDeliveryStatus.getInstance());
        capabilities.put("apip.api.discovery.request.status", SimpleDiscoveryRequestStatus.getInstance());
        return capabilities;
    }
}
