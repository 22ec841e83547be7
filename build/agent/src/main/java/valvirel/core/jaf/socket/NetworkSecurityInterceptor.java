/*
 * Decides whether a socket connection to a host, address and port is allowed, by handing the check
 * to the loaded socket rule storage with a fixed SocketRuleType. Until the environment has booted,
 * or while no socket rules are loaded, every check answers true.
 */
package valvirel.core.jaf.socket;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.Environment;

@Inaccessible
public class NetworkSecurityInterceptor {

    /**
     * Instances hold only the final rule type, so one instance can serve many checks.
     */
    public static NetworkSecurityInterceptor forRuleType(final SocketRuleType ruleType) {
        return new NetworkSecurityInterceptor(ruleType);
    }

    private final SocketRuleType ruleType;

    private NetworkSecurityInterceptor(final SocketRuleType ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * Delegates with a null host name, leaving the decision to address and port.
     */
    public boolean isAllowed(final byte[] ipAddress, final int port) {
        return this.isAllowed(null, ipAddress, port);
    }

    public boolean isAllowed(final String hostName, final byte[] ipAddress, final int port) {
        final Environment environment = Environment.getEnvironment();
        if (!environment.isBooted())
            return true;

        final ArmrSocketRuleStorage socketRuleStorage = (ArmrSocketRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SOCKET);
        if (socketRuleStorage == null)
            return true;

        return socketRuleStorage.checkAccess(this.ruleType, hostName, ipAddress, port);
    }

}
