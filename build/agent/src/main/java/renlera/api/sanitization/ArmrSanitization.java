package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * A rule classifying HTTP input values of some URIs as malicious or safe.
 */
public interface ArmrSanitization extends ArmrActionableRule {

    /**
     * The URI paths as strings; empty for every URI.
     */
    ArmrList getUriPaths();

    ArmrBoolean hasIgnore();

    /**
     * The ignore settings, or null when hasIgnore() is FALSE.
     */
    ArmrIgnore getIgnore();

    /**
     * TRUE when values that cannot be classified count as safe.
     */
    ArmrBoolean areUndeterminedValuesSafe();

    ArmrBoolean isUndeterminedValuesLoggingOn();
}
