package renlera.api.sanitization;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The "name=value" settings of what a sanitization rule leaves unchecked.
 */
public final class ArmrIgnore implements ArmrObject {

    private final ArmrList configMap;

    public ArmrIgnore(ArmrList configMap) {
        this.configMap = configMap;
    }

    /**
     * The ArmrNamedValue settings, such as "parameter=comment" or "path-variable=[id, slug]".
     */
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public String toString() {
        return "ignore " + configMap;
    }
}
