package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;

/**
 * A DNS rule read from a rules file.
 */
public final class ArmrDnsImpl extends ArmrRuleImpl implements ArmrDns {

    private final ArmrBoolean allTargets;
    private final ArmrString lookupTarget;

    public ArmrDnsImpl(Common common, ArmrBoolean allTargets, ArmrString lookupTarget) {
        super(ArmrRuleType.DNS, common);
        this.allTargets = allTargets;
        this.lookupTarget = lookupTarget;
    }

    @Override
    public ArmrBoolean onAllTargets() {
        return allTargets;
    }

    @Override
    public ArmrString getLookupTarget() {
        return lookupTarget;
    }
}
