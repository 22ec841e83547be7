/*
 * Holds the rate-limit settings, read from flags at class load, and one CefEventLimiter per
 * ArmrRule, created on first use. isAboveLimit looks up or creates the rule's limiter and asks it.
 * clear drops that limiter so the rule starts counting afresh.
 */
package valvirel.core.logging;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.Flag;

public final class CefEventLimits
{

    // Do NOT change these FINAL flags to something non final!
    protected static final int MAX_EVENTS_PER_RULE = Flag.getInteger("oceanic.MaxEventsPerRule");
    protected static final int MAX_EVENTS_DELAY = Flag.getInteger("oceanic.MaxEventsDelay");
    /**
     * With values of 100 and 60, this reads "Events count reached 100 threshold. Events delivery
     * will resume after 60 seconds."
     */
    static final String THRESHOLD_REACHED_MESSAGE = "Events count reached " + MAX_EVENTS_PER_RULE +
                                                    " threshold. Events delivery will resume after " +
                                                    MAX_EVENTS_DELAY + " seconds.";

    /**
     * Limits apply only when the user set both flags. Otherwise every check returns false and no
     * limiter is stored.
     */
    private static final boolean ARE_LIMITS_SET =
            Flag.isSpecifiedByUser("oceanic.MaxEventsPerRule") &&
            Flag.isSpecifiedByUser("oceanic.MaxEventsDelay");

    private static final ArmrLogger ARMR_LOGGER = new ArmrLogger();

    private static final ConcurrentHashMap<ArmrRule, CefEventLimiter> ARMR_RULE_LIMITS =
            new ConcurrentHashMap<ArmrRule, CefEventLimiter>();


    public static boolean isAboveLimit(ArmrRule rule)
    {
        if (!ARE_LIMITS_SET)
        {
            return false;
        }

        CefEventLimiter cefEventLimiter = ARMR_RULE_LIMITS.get(rule);
        if (cefEventLimiter == null)
        {
            // putIfAbsent keeps the first limiter stored for a rule, so racing callers share one
            // counter and a losing thread's new limiter is discarded.
            synchronized (ARMR_RULE_LIMITS)
            {
                CefEventLimiter created = CefEventLimiter.makeInstance(ARMR_LOGGER, rule);
                CefEventLimiter existing = ARMR_RULE_LIMITS.putIfAbsent(rule, created);
                cefEventLimiter = existing != null ? existing : created;
            }
        }
        return cefEventLimiter.isAboveLimit();
    }

    static boolean areLimitsSet()
    {
        return ARE_LIMITS_SET;
    }


    public static void clear(ArmrRule armrRule)
    {
        if (!ARE_LIMITS_SET || armrRule == null)
        {
            return;
        }
        ARMR_RULE_LIMITS.remove(armrRule);
    }

}
