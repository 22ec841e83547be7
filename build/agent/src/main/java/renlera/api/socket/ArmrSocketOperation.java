package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * The socket operation of a socket rule (accept, bind or connect) with its client and server
 * targets. A port range of 0 to 0 means every port.
 */
public interface ArmrSocketOperation {

    ArmrBoolean onServerSocket();

    ArmrBoolean onClientSocket();

    /**
     * The IP address of the target of that side, or null when it is given as a host name.
     */
    ArmrString getTargetIpAddress(ArmrSocketType socketType);

    ArmrAddress getTargetAddress(ArmrSocketType socketType);

    ArmrInteger getTargetToPort(ArmrSocketType socketType);

    ArmrInteger getTargetFromPort(ArmrSocketType socketType);

    /**
     * One of ArmrSocketConstants ACCEPT_KEY, BIND_KEY and CONNECT_KEY.
     */
    ArmrConstant getOperationName();
}
