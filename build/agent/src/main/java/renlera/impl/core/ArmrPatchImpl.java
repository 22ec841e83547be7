package renlera.impl.core;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;

/**
 * A patch rule read from a rules file.
 */
public final class ArmrPatchImpl extends ArmrRuleImpl implements ArmrPatch {

    private final ArmrFunction function;
    private final ArmrLocation location;

    public ArmrPatchImpl(Common common, ArmrFunction function, ArmrLocation location) {
        super(ArmrRuleType.PATCH, common);
        this.function = function;
        this.location = location;
    }

    @Override
    public ArmrFunction getFunction() {
        return function;
    }

    @Override
    public ArmrLocation getLocation() {
        return location;
    }
}
