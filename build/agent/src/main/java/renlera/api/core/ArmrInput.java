package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The untrusted data sources a rule can be limited to.
 */
public enum ArmrInput implements ArmrObject {
    HTTP("http"),
    DATABASE("database"),
    DESERIALIZATION("deserialization");

    private final ArmrConstant name;

    private ArmrInput(String name) {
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
