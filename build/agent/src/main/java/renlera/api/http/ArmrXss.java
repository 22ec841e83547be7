package renlera.api.http;

import renlera.api.ArmrList;

/**
 * The settings of an XSS rule ("policy=strict", "exclude=[...]").
 */
public final class ArmrXss {

    private final ArmrList configMap;

    public ArmrXss(ArmrList configMap) {
        this.configMap = configMap;
    }

    /**
     * The ArmrNamedValue settings.
     */
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public String toString() {
        return "xss " + configMap;
    }
}
