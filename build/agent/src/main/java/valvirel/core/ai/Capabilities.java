package valvirel.core.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.cef.CefEventListener;

/**
 * The capabilities the agent core reads from the start-up side, by the ids under which it offers them.
 */
public final class Capabilities {

    private Capabilities() {
    }

    /**
     * Supported ARMR versions as pairs of {major, minor}.
     */
    public static final Capability<int[][]> ARMR_SUPPORTED_VERSIONS =
            Capability.required("armr.supported.versions", int[][].class);

    public static final Capability<RuleConfigurationFile> RULE_CONFIGURATION_FILE =
            Capability.optional("rule.configuration.file", RuleConfigurationFile.class);

    public static final Capability<CefEventListener> COMMON_EVENTS =
            Capability.required("common.events", CefEventListener.class);

    public static final Capability<ApiDiscoveryCallback> APIP_API_DISCOVERY_CALLBACK =
            Capability.optional("apip.api.discovery.callback", ApiDiscoveryCallback.class);

    public static final Capability<ApiDiscoveryRequestStatus> APIP_API_DISCOVERY_REQUEST_STATUS =
            Capability.optional("apip.api.discovery.request.status", ApiDiscoveryRequestStatus.class);

    /**
     * Every capability above; the reflective SPI copies only these from the start-up's map.
     */
    public static final List<Capability<?>> ALL_CAPABILITIES = Collections.unmodifiableList(Arrays.<Capability<?>>asList(
            ARMR_SUPPORTED_VERSIONS,
            RULE_CONFIGURATION_FILE,
            COMMON_EVENTS,
            APIP_API_DISCOVERY_CALLBACK,
            APIP_API_DISCOVERY_REQUEST_STATUS
    ));
}
