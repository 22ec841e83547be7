/*
 * Holds at most one TCPtoSSL rule and answers whether server sockets should be upgraded to SSL.
 * Adding a second rule fails, lookups by parameter ignore the parameter, and equality depends only
 * on the held rule.
 */
package valvirel.host.jaf.tcptossl;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.ObjectsUtils;

/**
 * There must be only one rule in this rule set.
 *
 */
@Inaccessible
public class TCPtoSSLRuleSet extends RuleSet {

    /**
     * Null until addRule succeeds; null is the empty state.
     */
    private TCPtoSSLRule rule;

    @Override
    public Rule getRule(String parameter) {
        return getRule();
    }

    TCPtoSSLRule getRule() {
        return rule;
    }

    @Override
    public void addRule(Rule tcPtoSSLRule) throws InvalidRuleExceptionLinkFailure {
        // The cast throws ClassCastException for any other rule type, before the duplicate check
        // runs.
        TCPtoSSLRule sslRule = (TCPtoSSLRule)tcPtoSSLRule;
        if (rule != null) {
            throw new InvalidRuleExceptionLinkFailure("Rule duplicate, only one socket tcptossl rule is allowed to be defined.");
        }
        this.rule = sslRule;
    }

    @Override
    public boolean isEmpty() {
        return rule == null;
    }

    @Override
    public List<Rule> getAllRules() {
        if (rule == null) {
            return Collections.emptyList();
        }
        // A one-element read-only list; callers cannot replace the rule through it.
        return Collections.unmodifiableList(new ArrayList<Rule>(Arrays.asList(new TCPtoSSLRule[]{rule})));
    }

    boolean shouldUpgrade() {
        // isEmpty() is checked first so rule.isAllowed() is never called on null.
        return !isEmpty() && !rule.isAllowed();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TCPtoSSLRuleSet)){
            return false;
        }
        TCPtoSSLRuleSet otherRuleSet = (TCPtoSSLRuleSet)other;
        return ObjectsUtils.equals(rule, otherRuleSet.rule);
    }

    @Override
    public int hashCode() {
        // Matches equals: two sets holding equal rules, or both empty, hash alike.
        return ObjectsUtils.hash(rule);
    }


    @Override
    public RuleType getRuleType() {
        return RuleType.NETWORK_TCPTOSSL;
    }
}
