package renlera.api.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrObjectIterator;

/**
 * Which SQL injection attempts a SQL rule reacts to: successful ones (the query syntax changed)
 * and failed ones (the database reported an error), with "name=value" settings.
 */
public final class ArmrSqlInjection {

    private static final ArmrConstant PERMIT = new ArmrConstant("permit");
    private static final ArmrConstant QUERY_PROVIDED = new ArmrConstant("query-provided");

    private final ArmrBoolean successfulAttempt;
    private final ArmrBoolean failedAttempt;
    private final ArmrList configuration;

    public ArmrSqlInjection(ArmrBoolean successfulAttempt, ArmrBoolean failedAttempt, ArmrList configuration) {
        this.successfulAttempt = successfulAttempt;
        this.failedAttempt = failedAttempt;
        this.configuration = configuration;
    }

    public ArmrBoolean onSuccessfulAttempt() {
        return successfulAttempt;
    }

    public ArmrBoolean onFailedAttempt() {
        return failedAttempt;
    }

    /**
     * TRUE when the setting "permit=query-provided" lets a query pass whose whole text comes from
     * the rule's inputs.
     */
    public ArmrBoolean shouldPermitQueryProvided() {
        return configuration.contains(new ArmrNamedValue(PERMIT, QUERY_PROVIDED));
    }

    public ArmrNamedValueIterator getConfigurationIterator() {
        final ArmrObjectIterator it = configuration.getObjectIterator();
        return new ArmrNamedValueIterator() {
            @Override
            public ArmrBoolean hasNext() {
                return it.hasNext();
            }

            @Override
            public ArmrNamedValue next() {
                ArmrObject next = it.next();
                return (ArmrNamedValue) next;
            }
        };
    }

    @Override
    public String toString() {
        return "injection successful-attempt=" + successfulAttempt + " failed-attempt=" + failedAttempt
                + " " + configuration;
    }
}
