package renlera.api.core;

/**
 * A rule that takes an action (allow, detect or protect) when it applies.
 */
public interface ArmrActionableRule extends ArmrRule {

    ArmrAction getAction();
}
