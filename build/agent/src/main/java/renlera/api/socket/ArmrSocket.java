package renlera.api.socket;

import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on accepting, binding or connecting sockets.
 */
public interface ArmrSocket extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrSocketOperation getSocketOperation();
}
