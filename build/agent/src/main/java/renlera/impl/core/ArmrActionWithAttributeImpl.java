package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;

/**
 * A rule action with a target and an attribute, as read from a rules file.
 */
public final class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {

    private final ArmrActionTarget target;
    private final ArmrActionAttribute attribute;
    private final ArmrList configMap;

    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
            ArmrBoolean log, ArmrString stacktrace, ArmrActionTarget target, ArmrActionAttribute attribute,
            ArmrList configMap) {
        super(actionType, logMessage, severity, log, stacktrace);
        this.target = target;
        this.attribute = attribute;
        this.configMap = configMap;
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public String toString() {
        return super.toString() + " " + target + " " + attribute;
    }
}
