/*
 * A limiter bound to one ArmrRule. When the limit trips, it emits the threshold-reached event for
 * that same rule.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;

class CefEventLimiterForArmrRule extends CefEventLimiter
{

    private final ArmrRule rule;


    CefEventLimiterForArmrRule(ArmrLogger armrLogger, ArmrRule rule)
    {
        super(armrLogger);
        this.rule = rule;
    }


    @Override
    protected void generateThreasholdReachedEvent()
    {
        generateThresholdReachedEvent(rule);
    }

}
