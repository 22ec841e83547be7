package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;

/**
 * A sanitization rule read from a rules file.
 */
public final class ArmrSanitizationImpl extends ArmrRuleImpl implements ArmrSanitization {

    private final ArmrList uriPaths;
    private final ArmrIgnore ignore;
    private final ArmrBoolean undeterminedValuesSafe;
    private final ArmrBoolean undeterminedValuesLogging;

    public ArmrSanitizationImpl(Common common, ArmrList uriPaths, ArmrIgnore ignore,
            ArmrBoolean undeterminedValuesSafe, ArmrBoolean undeterminedValuesLogging) {
        super(ArmrRuleType.SANITIZATION, common);
        this.uriPaths = uriPaths;
        this.ignore = ignore;
        this.undeterminedValuesSafe = undeterminedValuesSafe;
        this.undeterminedValuesLogging = undeterminedValuesLogging;
    }

    @Override
    public ArmrList getUriPaths() {
        return uriPaths;
    }

    @Override
    public ArmrBoolean hasIgnore() {
        return ignore == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
    }

    @Override
    public ArmrIgnore getIgnore() {
        return ignore;
    }

    @Override
    public ArmrBoolean areUndeterminedValuesSafe() {
        return undeterminedValuesSafe;
    }

    @Override
    public ArmrBoolean isUndeterminedValuesLoggingOn() {
        return undeterminedValuesLogging;
    }
}
