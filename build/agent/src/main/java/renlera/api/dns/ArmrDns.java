package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on DNS lookups of one host name, or of every host.
 */
public interface ArmrDns extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrBoolean onAllTargets();

    /**
     * The host name looked up; empty when onAllTargets() is TRUE.
     */
    ArmrString getLookupTarget();
}
