package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on starting processes.
 */
public interface ArmrProcess extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    /**
     * The executable path patterns as strings.
     */
    ArmrList getProcessList();
}
