package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The parts of an HTTP request that an input validation rule checks.
 */
public enum ArmrHttpValidationType implements ArmrObject {
    PARAMETERS("parameters"),
    COOKIES("cookies"),
    HEADERS("headers"),
    METHOD("method");

    private final ArmrConstant name;

    private ArmrHttpValidationType(String name) {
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
