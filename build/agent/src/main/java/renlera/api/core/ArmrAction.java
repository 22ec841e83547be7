package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;

/**
 * The action of a rule with its logging settings.
 */
public interface ArmrAction {

    ArmrActionType getActionType();

    /**
     * The message logged with the rule's events; empty for the default message.
     */
    ArmrString getLogMessage();

    ArmrSeverity getSeverity();

    ArmrBoolean shouldLog();

    ArmrBoolean hasStacktrace();

    /**
     * The stacktrace setting ("full"), or null when hasStacktrace() is FALSE.
     */
    ArmrString getStacktrace();
}
