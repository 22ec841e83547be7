package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The security features of HTTP rules.
 */
public enum ArmrHttpFeaturePattern implements ArmrObject {
    INPUT_VALIDATION("input-validation"),
    XSS("xss"),
    CSRF("csrf"),
    OPEN_REDIRECT("open-redirect"),
    SET_HEADERS("set-headers"),
    SESSION_FIXATION("session-fixation"),
    RESPONSE_HEADER_INJECTION("header-injection");

    private final ArmrConstant name;

    private ArmrHttpFeaturePattern(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
