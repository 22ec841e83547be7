package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

/**
 * Words of the socket rules.
 */
public final class ArmrSocketConstants {

    public static final ArmrConstant ACCEPT_KEY = new ArmrConstant("accept");

    public static final ArmrConstant BIND_KEY = new ArmrConstant("bind");

    public static final ArmrConstant CONNECT_KEY = new ArmrConstant("connect");

    /** The IPv4 address that stands for every address. */
    public static final ArmrString IPV4_WILDCARD = new ArmrString("0.0.0.0");

    private ArmrSocketConstants() {
    }
}
