package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * The algorithm (same-origin or synchronized-tokens) and settings of a CSRF rule.
 */
public final class ArmrCsrf {

    private final ArmrConstant algorithm;
    private final ArmrList configMap;

    public ArmrCsrf(ArmrConstant algorithm, ArmrList configMap) {
        this.algorithm = algorithm;
        this.configMap = configMap;
    }

    public ArmrConstant getAlgorithm() {
        return algorithm;
    }

    /**
     * The ArmrNamedValue settings, such as "hosts=[...]" or "token-name=...".
     */
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public String toString() {
        return "csrf " + algorithm + " " + configMap;
    }
}
