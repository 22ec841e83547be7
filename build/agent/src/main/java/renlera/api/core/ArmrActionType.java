package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The kinds of rule action.
 */
public enum ArmrActionType implements ArmrObject {
    ALLOW("allow"),
    DETECT("detect"),
    PROTECT("protect");

    private final ArmrConstant name;

    private ArmrActionType(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
