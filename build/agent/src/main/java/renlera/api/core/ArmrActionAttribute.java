package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * What an action with attribute does to its target.
 */
public enum ArmrActionAttribute implements ArmrObject {
    /** Turns a plain server connection into TLS. */
    SECURE("secure"),
    /** Upgrades the TLS version of a connection. */
    UPGRADE_TLS("upgrade-tls"),
    /** Answers with a new HTTP response (settings: code=...). */
    NEW_RESPONSE("new-response"),
    /** Sets HTTP response headers (settings: header=value). */
    SET_HEADER("set-header");

    private final ArmrConstant name;

    private ArmrActionAttribute(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
