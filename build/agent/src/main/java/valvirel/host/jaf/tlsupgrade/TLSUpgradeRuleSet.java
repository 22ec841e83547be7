/*
 * Keeps TLS upgrade rules keyed by local port, where 0 is the wildcard covering every port, and
 * allows at most one rule per key. Lookups for a socket try its exact port first and then the
 * wildcard, and the wildcard alone decides whether all ports are upgraded.
 */
package valvirel.host.jaf.tlsupgrade;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.parser.SocketParser;

/**
 * Ports can either be wildcard (0) or a TCP port number, both types are unique.
 *
 */
@Inaccessible
public class TLSUpgradeRuleSet extends RuleSet {

    /**
     * Keyed by each rule's getLocalPortNumber(); duplicate keys are rejected in addRule.
     */
    private final HashMap<Integer, TLSUpgradeRule> rulesMap = new HashMap<Integer, TLSUpgradeRule>();

    @Override
    public Rule getRule(String portNumber) {
        return getRule(SocketParser.getSourcePortNumber(portNumber).intValue());
    }

    TLSUpgradeRule getRule(int localPort) {
        return rulesMap.get(localPort);
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        TLSUpgradeRule sslRule = (TLSUpgradeRule)rule;
        Integer localPort = sslRule.getLocalPortNumber();
        if (rulesMap.containsKey(localPort)) {
            throw new InvalidRuleExceptionLinkFailure(Messages.RulesValidation.duplicateTlsUpgrade(localPort));
        }
        rulesMap.put(localPort, sslRule);
    }

    @Override
    public boolean isEmpty() {
        return rulesMap.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // A read-only snapshot copy whose order follows the HashMap and is unspecified.
        return Collections.unmodifiableList(new ArrayList<Rule>(rulesMap.values()));
    }

    private boolean ruleExistsForPort(int port) {
        return rulesMap.containsKey(port);
    }

    TLSUpgradeRule getRuleForPortOrAllPorts(int port) {
        TLSUpgradeRule ruleForSpecificPort = getRule(port);
        // Example: with rules for ports 0 and 443, port 443 gets its own rule and port 8443 gets
        // the port 0 rule; with no port 0 rule, 8443 gets null.
        return ruleForSpecificPort == null ? getRule(0) : ruleForSpecificPort;
    }

    boolean shouldUpgradeAllPorts() {
        // The existence check prevents calling isAllowed() on a null rule when no wildcard exists.
        return ruleExistsForPort(0) && !getRule(0).isAllowed();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TLSUpgradeRuleSet)) {
            return false;
        }
        TLSUpgradeRuleSet otherRuleSet = (TLSUpgradeRuleSet)other;
        return rulesMap.equals(otherRuleSet.rulesMap);
    }

    @Override
    public int hashCode() {
        return rulesMap.hashCode();
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.NETWORK_TLSUPGRADE;
    }
}
