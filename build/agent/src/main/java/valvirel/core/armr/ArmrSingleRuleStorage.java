/*
 * Keeps at most one actionable rule, and logs a link error with the subclass's message whenever a
 * second rule is added. Equality and hash code depend only on the stored rule.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.utils.ObjectsUtils;

/**
 * Basic rule storage that can keep only one ArmrActionableRule at a time.<br>
 * T - generic type parameter - type of rule to be kept in storage
 */
public abstract class ArmrSingleRuleStorage<T extends ArmrActionableRule> extends ArmrRuleStorage<T> {

    protected T armrRule;

    protected ArmrSingleRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    protected abstract String ruleDuplicateMessage();

    @Override
    public boolean addRule(T rule) {
        // A second rule is rejected and the first one is kept, so clearRules must run before a new
        // rule can be stored.
        if (armrRule != null) {
            logger.logRuleLinkError(rule, ruleDuplicateMessage());
            return false;
        }
        armrRule = rule;
        return true;
    }

    public void clearRules() {
        armrRule = null;
    }

    @Override
    public boolean isEmpty() {
        return armrRule == null;
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(armrRule);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The wildcard check lets storages of different subclasses compare equal when they hold
        // equal rules or are both empty.
        if (!(other instanceof ArmrSingleRuleStorage<?>)) return false;
        ArmrSingleRuleStorage<?> otherSingleRuleStorage = (ArmrSingleRuleStorage<?>) other;

        return ObjectsUtils.equals(armrRule, otherSingleRuleStorage.armrRule);
    }

}
