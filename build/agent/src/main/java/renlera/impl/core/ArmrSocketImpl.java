package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;

/**
 * A socket rule read from a rules file, with its operation and its client and server targets.
 */
public final class ArmrSocketImpl extends ArmrRuleImpl implements ArmrSocket {

    /**
     * The host and port range of one side of a socket operation. The host is an IP address when
     * it is written as one, else a host name.
     */
    public static final class Target implements ArmrAddress {
        private final ArmrString hostname;
        private final ArmrString ipAddress;
        private final ArmrInteger fromPort;
        private final ArmrInteger toPort;

        public Target(String host, boolean isIpAddress, int fromPort, int toPort) {
            this.hostname = isIpAddress ? null : new ArmrString(host);
            this.ipAddress = isIpAddress ? new ArmrString(host) : null;
            this.fromPort = new ArmrInteger(fromPort);
            this.toPort = new ArmrInteger(toPort);
        }

        @Override
        public ArmrString getHostname() {
            return hostname;
        }

        @Override
        public ArmrString getIpAddress() {
            return ipAddress;
        }

        @Override
        public ArmrBoolean hasHostname() {
            return hostname == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
        }

        @Override
        public ArmrBoolean hasIpAddress() {
            return ipAddress == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
        }

        @Override
        public String toString() {
            return (ipAddress != null ? ipAddress : hostname) + " " + fromPort + "-" + toPort;
        }
    }

    private final ArmrSocketOperation operation;

    /**
     * @param client the client side target, or null when the rule is not about client sockets
     * @param server the server side target, or null when the rule is not about server sockets
     */
    public ArmrSocketImpl(Common common, final ArmrConstant operationName, final Target client, final Target server) {
        super(ArmrRuleType.SOCKET, common);
        this.operation = new ArmrSocketOperation() {
            private Target side(ArmrSocketType socketType) {
                return socketType == ArmrSocketType.SERVER ? server : client;
            }

            @Override
            public ArmrBoolean onServerSocket() {
                return server == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
            }

            @Override
            public ArmrBoolean onClientSocket() {
                return client == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
            }

            @Override
            public ArmrString getTargetIpAddress(ArmrSocketType socketType) {
                Target target = side(socketType);
                return target == null ? null : target.getIpAddress();
            }

            @Override
            public ArmrAddress getTargetAddress(ArmrSocketType socketType) {
                return side(socketType);
            }

            @Override
            public ArmrInteger getTargetToPort(ArmrSocketType socketType) {
                Target target = side(socketType);
                return target == null ? null : target.toPort;
            }

            @Override
            public ArmrInteger getTargetFromPort(ArmrSocketType socketType) {
                Target target = side(socketType);
                return target == null ? null : target.fromPort;
            }

            @Override
            public ArmrConstant getOperationName() {
                return operationName;
            }

            @Override
            public String toString() {
                return operationName + " client " + client + " server " + server;
            }
        };
    }

    @Override
    public ArmrSocketOperation getSocketOperation() {
        return operation;
    }
}
