package valvirel.core.armr;

import renlera.api.core.ArmrRule;

/**
 * Base class of the storages that hold ARMR rules of one kind and answer the checks made against
 * them.<br>
 * T - generic type parameter - type of rule kept in storage
 */
public abstract class ArmrRuleStorage<T extends ArmrRule> {

    /**
     * Logs the link errors and executions of the stored rules.
     */
    protected final ArmrLogger logger;

    protected ArmrRuleStorage(ArmrLogger logger) {
        this.logger = logger;
    }

    /**
     * Adds a rule to this storage.
     *
     * @param rule the rule to add
     * @return true if the rule was taken, false if it was rejected (and logged)
     */
    public abstract boolean addRule(T rule);

    /**
     * @return true if the storage holds no rule
     */
    public abstract boolean isEmpty();

    public ArmrLogger getLogger() {
        return logger;
    }
}
