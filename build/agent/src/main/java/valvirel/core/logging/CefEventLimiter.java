/*
 * Rate-limits events per rule. Each limiter counts calls to isAboveLimit; once the count passes
 * the configured maximum, it blocks for the configured delay and emits one threshold-reached event
 * through its subclass. The factories return the shared NO_LIMITS limiter, which never blocks,
 * when limits are unset.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.jaf.BaseRule;

public abstract class CefEventLimiter
{

    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();
    private static final CefEventLimiter NO_LIMITS = new CefEventLimiter(ARMR_LOGGER)
    {
        @Override
        public boolean isAboveLimit()
        {
            return false;
        }


        @Override
        protected void generateThreasholdReachedEvent()
        {
            // NOP
        }
    };

    protected ArmrLogger armrLogger;

    public static CefEventLimiter makeInstance(ArmrLogger armrLogger, BaseRule rule)
    {
        if (CefEventLimits.areLimitsSet())
        {
            return new CefEventLimiterForRule(armrLogger, rule);
        }
        return NO_LIMITS;
    }

    static CefEventLimiter makeInstance(ArmrLogger armrLogger, ArmrRule rule)
    {
        if (CefEventLimits.areLimitsSet())
        {
            return new CefEventLimiterForArmrRule(armrLogger, rule);
        }
        return NO_LIMITS;
    }

    private volatile int counter = 0;
    /**
     * Starts one millisecond in the past so the first call does not fall inside a blocked window.
     */
    private volatile long limitTimeMillis = System.currentTimeMillis() - 1;


    protected CefEventLimiter(ArmrLogger armrLogger)
    {
        this.armrLogger = armrLogger;
    }

    /**
     * With a maximum of 3 and a delay of 10, calls one to three return false. The fourth trips the
     * limit, resets the count and returns true, and every call in the next 10 seconds returns true
     * without being counted. Elapsed time alone never resets the count.
     */
    public boolean isAboveLimit()
    {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this)
        {
            if (currentTimeMillis < limitTimeMillis)
            {
                return true;
            }
            counter++;
            if (counter > CefEventLimits.MAX_EVENTS_PER_RULE)
            {
                setNextTimeMillisLimit(currentTimeMillis);
                counter = 0;
                // Runs inside the lock, so only the call that trips the limit emits the threshold
                // event.
                generateThreasholdReachedEvent();
                return true;
            }
        }
        return false;
    }

    private void setNextTimeMillisLimit(long currentTimeMillis)
    {
        // MAX_EVENTS_DELAY is given in seconds
        limitTimeMillis = currentTimeMillis + (1000 * CefEventLimits.MAX_EVENTS_DELAY);
    }

    protected abstract void generateThreasholdReachedEvent();


    protected static void generateThresholdReachedEvent(ArmrRule armrRule)
    {
        // Created with isAboveLimit false so the notice itself reaches all services.
        CefEvent event = new CefEvent(armrRule, CefEventType.LINK_RULE, CefSeverity.LOW, false);
        ArmrLogger.outcomeSuccess(event);
        event.addExtension("msg", CefEventLimits.THRESHOLD_REACHED_MESSAGE);
        event.commit();
    }

}
