/*
 * A limiter bound to a BaseRule. When the limit trips, it emits the threshold-reached event for
 * the rule's actionable ArmrRule.
 */
package valvirel.core.logging;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

class CefEventLimiterForRule extends CefEventLimiter
{

    private final BaseRule rule;


    CefEventLimiterForRule(ArmrLogger armrLogger, BaseRule rule)
    {
        super(armrLogger);
        this.rule = rule;
    }


    @Override
    protected void generateThreasholdReachedEvent()
    {
        generateThresholdReachedEvent(rule.getArmrActionableRule());
    }

}
