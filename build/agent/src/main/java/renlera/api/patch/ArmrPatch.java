package renlera.api.patch;

import renlera.api.core.ArmrRule;

/**
 * A rule that runs its code block at a location of a function of the application.
 */
public interface ArmrPatch extends ArmrRule {

    ArmrFunction getFunction();

    ArmrLocation getLocation();
}
