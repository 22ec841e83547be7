package renlera.api.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

/**
 * Limits a rule to HTTP requests of some URL patterns, or to any HTTP request.
 */
public final class ArmrApiFilter {

    private final ArmrBoolean allTargets;
    private final ArmrList urlPatterns;

    public ArmrApiFilter(ArmrBoolean allTargets, ArmrList urlPatterns) {
        this.allTargets = allTargets;
        this.urlPatterns = urlPatterns;
    }

    public ArmrBoolean onAllTargets() {
        return allTargets;
    }

    /**
     * The URL patterns as strings, such as "/api/*".
     */
    public ArmrList getUrlPatterns() {
        return urlPatterns;
    }

    @Override
    public String toString() {
        return allTargets == ArmrBoolean.TRUE ? "api all" : "api " + urlPatterns;
    }
}
