package valvirel.host.env;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.agent.secure.SecureAgentRuleFactory;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.jaf.tcptossl.TCPtoSSLRule;
import valvirel.host.jaf.tcptossl.TCPtoSSLRuleSet;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRule;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeRuleSet;

/**
 *
 * {@link HostRuleFactory} is used to instantiate various Java Application Firewall (JAF) rule-related classes.
 *
 * Creation of Secure Agent rules is delegated to {@link SecureAgentRuleFactory}.
 * Instantiation of Elevate specific JAF rules is implemented by an overridden
 * methods in the {@link HostRuleFactory} class.
 */
@Inaccessible
public final class HostRuleFactory extends SecureAgentRuleFactory
{
    /**
     * Creates a rule set for a given {@link RuleType}.
     *
     * @param ruleType
     *        The rule type to use.
     *
     * @return The new {@link RuleSet} object.
     */
    @Override
    protected RuleSet createRuleSetImpl(RuleType ruleType)
    {
        // Only the two network transport rule sets are built here. Every other type goes to the
        // secure agent factory.
        switch(ruleType)
        {
            case NETWORK_TCPTOSSL:
                return new TCPtoSSLRuleSet();
            case NETWORK_TLSUPGRADE:
                return new TLSUpgradeRuleSet();

            default:
                return super.createRuleSetImpl(ruleType);
        }
    }

    /**
     * Instantiates a JAF rule implementation.
     *
     * @param ruleType
     *        The rule type to instantiate.
     * @param parameter
     *        The rule parameters.
     * @param action
     *        The action to be associated with this rule.
     * @param parentRule
     *        The rule parent if any.
     * @param armrRule
     *        The RenleRa rule this rule is created from.
     *
     * @return The new rule to be added to a ruleset.
     *
     * @throws InvalidRuleException
     *        Throws {@link InvalidRuleException} if the rule is invalid.
     */
    @Override
    protected Rule createRuleImpl(RuleType ruleType, String parameter, Action action, Rule parentRule,
            ArmrActionableRule armrRule) throws InvalidRuleException
    {
        // Dispatches by category first, then by type. Within NETWORK, only TCP-to-SSL and TLS
        // upgrade rules are built here, and neither receives parentRule.
        switch(ruleType.getCategory())
        {
            case NETWORK:
                switch(ruleType)
                {
                    case NETWORK_TCPTOSSL:
                        return new TCPtoSSLRule(parameter, action, armrRule);
                    case NETWORK_TLSUPGRADE:
                        return new TLSUpgradeRule(parameter, action, armrRule);

                    default:
                        return super.createRuleImpl(ruleType, parameter, action, parentRule, armrRule);
                }
            default:
                break;
        }
        // Categories other than NETWORK end up here, in the superclass factory.
        return super.createRuleImpl(ruleType, parameter, action, parentRule, armrRule);
    }
}
