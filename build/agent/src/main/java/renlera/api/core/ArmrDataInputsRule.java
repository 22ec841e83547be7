package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that may be limited to data coming from untrusted inputs (ArmrInput values).
 */
public interface ArmrDataInputsRule extends ArmrRule {

    /**
     * The ArmrInput values of the rule; an empty list when the rule is not limited to inputs.
     */
    ArmrList getDataInputs();
}
