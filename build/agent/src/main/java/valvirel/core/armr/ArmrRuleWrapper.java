package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

/**
 * A rule together with the values read from it once, when it is stored, so the checks don't read
 * them from the rule on every call.
 */
public interface ArmrRuleWrapper {

    ArmrActionableRule getRule();

    /**
     * @return true if the action of the rule is ALLOW or DETECT
     */
    boolean isAllowedOrDetect();

    /**
     * @return true if the executions of the rule are logged
     */
    boolean shouldLog();
}
