package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Where a response header injection rule looks for CR/LF injection.
 */
public enum ArmrHttpInjectionType implements ArmrObject {
    HEADERS("headers"),
    COOKIES("cookies");

    private final ArmrConstant name;

    private ArmrHttpInjectionType(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
