package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * What an action with attribute acts on.
 */
public enum ArmrActionTarget implements ArmrObject {
    CONNECTION("connection"),
    HTTP_RESPONSE("http-response");

    private final ArmrConstant name;

    private ArmrActionTarget(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
