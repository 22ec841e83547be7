/*
 * Stores at most one path-traversal rule per traversal type, keyed by the lowercased type, so
 * "Absolute" and "absolute" count as the same entry. getRule lowercases its argument too, which
 * lets PathTraversalBackend find rules by the absolute and relative keys.
 */
package valvirel.core.jaf.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valvirel.core.Messages;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

public class PathTraversalRuleSet extends RuleSet {

    private HashMap<String, PathTraversalRule> rules = new HashMap<>(2);

 	@Override
    protected Rule getRule(String ruleParameter) {
        // A null parameter throws NullPointerException from toLowerCase.
        return rules.get(ruleParameter.toLowerCase());
    }

    @Override
    public void addRule(Rule rule) throws InvalidRuleExceptionLinkFailure {
        String traversalType = ((PathTraversalRule)rule).getTraversalType().toLowerCase();

        // A second rule for a type that is already present is rejected rather than replacing the
        // first.
        if (rules.containsKey(traversalType)) {
            throw new InvalidRuleExceptionLinkFailure(
                    Messages.RulesValidation.duplicatePathTraversal(traversalType)
            );
        }

        rules.put(traversalType, (PathTraversalRule) rule);
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public List<Rule> getAllRules() {
        // The list is new on each call; its order follows HashMap iteration and is not fixed.
        return new ArrayList<Rule>(rules.values());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if(!(other instanceof PathTraversalRuleSet)) {
            return false;
        }

        PathTraversalRuleSet otherRuleSet = (PathTraversalRuleSet) other;

        return rules.equals(otherRuleSet.rules);
    }

    @Override
    public int hashCode() {
        return rules.hashCode();
    }

    @Override
    public RuleType getRuleType() {
        return RuleType.PATH_TRAVERSAL;
    }
}
