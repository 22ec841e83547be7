package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action aimed at a target with an attribute, such as "protect http-response set-header" or
 * "protect connection secure", with its "name=value" settings.
 */
public interface ArmrActionWithAttribute extends ArmrAction {

    ArmrActionTarget getTarget();

    ArmrActionAttribute getAttribute();

    /**
     * The ArmrNamedValue settings of the action, such as the headers to set or the response code.
     */
    ArmrList getConfigMap();
}
