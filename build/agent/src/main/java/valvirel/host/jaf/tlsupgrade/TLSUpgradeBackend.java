/*
 * Lazily creates one shared backend that decides, once at construction, whether every port is
 * TLS-upgraded, and logs upgrades against the matching port rule or the wildcard rule.
 */
package valvirel.host.jaf.tlsupgrade;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Determines whether sockets should be upgraded to TLS and logs the upgrades.
 *
 */
@Inaccessible
public class TLSUpgradeBackend {
    private static TLSUpgradeBackend backend;
    /**
     * Fixed when the instance is built; later changes to the rule set do not alter isTLSUpgrade().
     */
    private final boolean isTLSUpgradeEnabled;

    public static TLSUpgradeBackend getInstance() {
        if (backend == null) {
            backend = new TLSUpgradeBackend();
        }
        return backend;
    }

    private TLSUpgradeBackend() {
        this.isTLSUpgradeEnabled = getRuleSet().shouldUpgradeAllPorts();
    }

    private TLSUpgradeRuleSet getRuleSet() {
        return (TLSUpgradeRuleSet)RuleSet.getRuleSet(RuleType.NETWORK_TLSUPGRADE);
    }

    public void logSecurityEvent(int localPort, String protocols) {
        TLSUpgradeRuleSet tlsUpgradeRuleSet = getInstance().getRuleSet();
        if (tlsUpgradeRuleSet.isEmpty()) {
            return;
        }
        // Falls back to the wildcard rule for port 0; when neither rule exists nothing is logged.
        TLSUpgradeRule rule = tlsUpgradeRuleSet.getRuleForPortOrAllPorts(localPort);
        if (rule != null) {
            rule.logEvent(localPort, protocols);
        }
    }

    public static boolean isTLSUpgrade() {
        return getInstance().isTLSUpgradeEnabled;
    }
}
