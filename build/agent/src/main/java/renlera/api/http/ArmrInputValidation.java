package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * The settings of an HTTP input validation rule: what is validated, by which built-in matchers
 * and by which regular expression.
 */
public final class ArmrInputValidation {

    private final ArmrHttpValidationType type;
    private final ArmrList targets;
    private final ArmrList builtInMatchers;
    private final ArmrString regexPattern;

    public ArmrInputValidation(ArmrHttpValidationType type, ArmrList targets, ArmrList builtInMatchers,
            ArmrString regexPattern) {
        this.type = type;
        this.targets = targets;
        this.builtInMatchers = builtInMatchers;
        this.regexPattern = regexPattern;
    }

    public ArmrHttpValidationType getType() {
        return type;
    }

    /**
     * The names of the parameters, cookies or headers to validate; empty for all of them.
     */
    public ArmrList getTargets() {
        return targets;
    }

    /**
     * ArmrPatternMatcher values, or ArmrHttpMethodMatcher values for method validation.
     */
    public ArmrList getBuiltInMatchers() {
        return builtInMatchers;
    }

    public ArmrBoolean hasRegexPattern() {
        return regexPattern == null ? ArmrBoolean.FALSE : ArmrBoolean.TRUE;
    }

    public ArmrString getRegexPattern() {
        return regexPattern;
    }

    @Override
    public String toString() {
        return "validate " + type + " " + targets + " matchers " + builtInMatchers
                + (regexPattern == null ? "" : " regex " + regexPattern);
    }
}
