package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;

/**
 * A rule action as read from a rules file or built for an internal rule.
 */
public class ArmrActionImpl implements ArmrAction {

    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrSeverity severity;
    private final ArmrBoolean log;
    private final ArmrString stacktrace;

    /**
     * @param stacktrace the stacktrace setting, or null for none
     */
    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
            ArmrBoolean log, ArmrString stacktrace) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.log = log;
        this.stacktrace = stacktrace;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return log;
    }

    @Override
    public ArmrBoolean hasStacktrace() {
        return stacktrace == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
    }

    @Override
    public ArmrString getStacktrace() {
        return stacktrace;
    }

    @Override
    public String toString() {
        return actionType.toString();
    }
}
