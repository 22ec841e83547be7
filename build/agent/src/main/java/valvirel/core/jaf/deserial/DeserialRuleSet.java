/*
 * Holds at most one "dos" rule and one "system" rule for deserialization hardening, in two fields
 * that addRule fills and the other methods read. Rules are selected by their parameter string. A
 * slot that was never filled counts as disabled for isEmpty and getAllRules.
 */
package valvirel.core.jaf.deserial;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class DeserialRuleSet extends RuleSet {

    private DeserialRule dosProtectionRule;
    private DeserialRule systemProtectionRule;

    @Override
    protected Rule getRule(String ruleParameter) {
        // The lookup is exact and case-sensitive. Any other parameter, including null, yields
        // null.
        if ("dos".equals(ruleParameter)) {
            return dosProtectionRule;

        } else if ("system".equals(ruleParameter)) {
            return systemProtectionRule;
        }

        return null;
    }

    @Override
    public void addRule(Rule newRule) throws InvalidRuleExceptionLinkFailure {
        String newRuleParameter = newRule.getParameter();

        // A null parameter is rejected before the name comparisons, because no slot could be
        // chosen for it.
        if (newRuleParameter == null) {
            throw new InvalidRuleExceptionLinkFailure("Missing marshal rule parameter");
        }

        // Each slot accepts one rule: the first "dos" rule is stored and a second one throws. The
        // cast throws ClassCastException for a rule that is not a DeserialRule. A parameter
        // matching neither name passes both checks and returns without storing anything.
        if ("dos".equals(newRuleParameter)) {
            if (dosProtectionRule == null) {
                dosProtectionRule = (DeserialRule)newRule;
            }
            else {
                throwRuleDuplicateException(newRuleParameter);
            }
        }

        if ("system".equals(newRuleParameter)) {
            if (systemProtectionRule == null) {
                systemProtectionRule = (DeserialRule)newRule;
            }
            else {
                throwRuleDuplicateException(newRuleParameter);
            }
        }
    }

    /**
     * Always throws, with a duplicate message that names the parameter.
     */
    private void throwRuleDuplicateException(String newRuleParameter) throws InvalidRuleExceptionLinkFailure {
        throw new InvalidRuleExceptionLinkFailure(
                Messages.RulesValidation.duplicateDeserialRule(newRuleParameter)
        );
    }

    @Override
    public boolean isEmpty() {
        // The set is empty only when neither slot is filled.
        return !isDosProtectionEnabled() && !isSystemProtectionEnabled();
    }

    @Override
    public List<Rule> getAllRules() {
        // The list is new on each call and holds up to two entries, the dos rule before the system
        // rule.
        ArrayList<Rule> rules = new ArrayList<>(2);

        if (isDosProtectionEnabled())
            rules.add(dosProtectionRule);

        if (isSystemProtectionEnabled())
            rules.add(systemProtectionRule);

        return rules;
    }

    public boolean isDosProtectionEnabled() {
        return dosProtectionRule != null;
    }

    public boolean isSystemProtectionEnabled() {
        return systemProtectionRule != null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DeserialRuleSet)) {
            return false;
        }

        DeserialRuleSet otherRuleSet = (DeserialRuleSet) other;

        // Equality and hashCode both depend only on the two slots, so they stay consistent with
        // each other.
        return ObjectsUtils.equals(dosProtectionRule, otherRuleSet.dosProtectionRule) &&
                ObjectsUtils.equals(systemProtectionRule, otherRuleSet.systemProtectionRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(dosProtectionRule, systemProtectionRule);
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.DESERIAL_HARDEN;
    }
}
