package renlera.api.apiprotect;

import renlera.api.core.ArmrRule;

/**
 * A rule that may be limited to HTTP requests of an API.
 */
public interface ArmrApiFilterRule extends ArmrRule {

    /**
     * The filter, or null when the rule applies everywhere.
     */
    ArmrApiFilter getApiFilter();
}
