package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;

/**
 * The target host of a socket rule, given as an IP address or as a host name.
 */
public interface ArmrAddress {

    ArmrString getHostname();

    ArmrString getIpAddress();

    ArmrBoolean hasHostname();

    ArmrBoolean hasIpAddress();
}
