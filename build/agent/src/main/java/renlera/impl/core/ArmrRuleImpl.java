package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * The settings every rule read from a rules file has, whatever its type. Each rule type extends
 * it with its own settings and interface; rules are equal only to themselves.
 */
public abstract class ArmrRuleImpl implements ArmrRule {

    /**
     * The common settings of a rule as the reader collects them. Action, inputs, API filter and
     * code stay null where the rule has none.
     */
    public static final class Common {
        public ArmrString name;
        public ArmrApp app;
        public ArmrList targetOSList;
        public ArmrMetadata metadata;
        public ArmrAction action;
        public ArmrList dataInputs;
        public ArmrApiFilter apiFilter;
        public ArmrCode code;
    }

    private final ArmrRuleType ruleType;
    private final ArmrString name;
    private final ArmrApp app;
    private final ArmrList targetOSList;
    private final ArmrMetadata metadata;
    private final ArmrAction action;
    private final ArmrList dataInputs;
    private final ArmrApiFilter apiFilter;
    private final ArmrCode code;

    protected ArmrRuleImpl(ArmrRuleType ruleType, Common common) {
        this.ruleType = ruleType;
        this.name = common.name;
        this.app = common.app;
        this.targetOSList = common.targetOSList;
        this.metadata = common.metadata;
        this.action = common.action;
        this.dataInputs = common.dataInputs;
        this.apiFilter = common.apiFilter;
        this.code = common.code;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public ArmrString getRuleName() {
        return name;
    }

    @Override
    public ArmrApp getApp() {
        return app;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    @Override
    public ArmrCode getCode() {
        return code;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    public ArmrAction getAction() {
        return action;
    }

    public ArmrList getDataInputs() {
        return dataInputs;
    }

    public ArmrApiFilter getApiFilter() {
        return apiFilter;
    }

    @Override
    public String toString() {
        return ruleType + " \"" + name + "\" of " + app;
    }
}
