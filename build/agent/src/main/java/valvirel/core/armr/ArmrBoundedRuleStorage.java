package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * A rule storage that stands for all the rules of one {@link ArmrRuleType}. ArmrRules fills a
 * pending storage per type, commits it when it becomes active and clears the one it replaces.<br>
 * T - generic type parameter - type of rule kept in storage
 */
public abstract class ArmrBoundedRuleStorage<T extends ArmrRule> extends ArmrRuleStorage<T> {

    protected ArmrBoundedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * @return the rule type whose rules this storage holds
     */
    public abstract ArmrRuleType getRuleType();

    /**
     * Makes the added rules take effect (links them).
     *
     * @return true on success; false if the rules could not be activated
     */
    public abstract boolean commit();

    /**
     * Deactivates the rules of this storage when it is replaced.
     */
    public abstract void clear();
}
