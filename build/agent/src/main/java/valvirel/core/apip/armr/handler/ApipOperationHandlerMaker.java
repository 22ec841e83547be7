/*
 * Turns ApipHandlerSpecification objects into ApipOperationHandler instances, delegating rule
 * registration, reporting and base handler creation to an OperationHandlerMaker. Handlers are
 * created lazily per rule and cached in two maps, one for untainted and one for tainted use, and
 * each handler for a rule with an API filter is wrapped so it applies only in that context. Taint
 * sources of every tainted handler created are collected for getTaintSources and createReport.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.apip.armr.handler.filter.ApiContextFilters;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.tainting.TaintSource;

public final class ApipOperationHandlerMaker<P, R extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule> {
    
    private final TaintOperationHandler.TaintStringExtractor<P> taintExtractor;

    private final OperationHandlerMaker<R, P> baseMaker;

    /**
     * Records tainted rules whose handler was never built because the same spec's untainted rule
     * is ALLOW.
     */
    private final Set<R> taintSuppressedByAllow = new HashSet<R>();

    /**
     * Grows as tainted handlers are created, so its contents depend on which specs have been
     * summoned so far.
     */
    private final Set<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);

    /**
     * Keyed by rule, so the rule type's equals and hashCode decide when two specs share one
     * handler.
     */
    private final Map<R, OperationHandler<P>> untaintedOperations = new HashMap<R, OperationHandler<P>>();

    private final Map<R, TaintOperationHandler<P>> taintedOperations = new HashMap<R, TaintOperationHandler<P>>();


    public ApipOperationHandlerMaker(TaintOperationHandler.TaintStringExtractor<P> taintExtractor, OperationHandlerMaker<R, P> baseMaker) {
        this.taintExtractor = taintExtractor;        
        this.baseMaker = baseMaker;
    }

    public ApipOperationHandlerMaker(TaintOperationHandler.TaintStringExtractor<P> taintExtractor, ArmrLogger logger, CefPayloadHandler<R, P> cefPayloadHandler) {
        this(taintExtractor, new OperationHandlerMaker<R, P>(logger, cefPayloadHandler));
    }

    public void register(R rule) {
        baseMaker.register(rule);
    } 

    public Collection<R> getKnownRules() {
        return baseMaker.getKnownRules();
    }

    /**
     * The spec must be non-null. An untainted ALLOW rule makes the tainted rule irrelevant, so its
     * handler is not created and its taint sources are not added to taintSources.
     */
    public ApipOperationHandler<P> summonHandler(ApipHandlerSpecification<R> spec) {
        OperationHandler<P> untaintedHandler = getUntaintedHandler(spec.untaintedRule);

        if ((spec.untaintedRule != null) && (spec.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW)) {
            if (spec.taintedRule != null) {
                taintSuppressedByAllow.add(spec.taintedRule);
            }
            return new ApipOperationHandler<P>(untaintedHandler, null);
        } else {
            TaintOperationHandler<P> taintedHandler = getTaintedHandler(spec.taintedRule);
            return new ApipOperationHandler<P>(untaintedHandler, taintedHandler);
        }
    }

    public ApipRuleUsageAndTaintReport<R> createReport() {
        // Copied so the report keeps the sources known now, unaffected by handlers created later;
        // getTaintSources, by contrast, returns the live set.
        EnumSet<TaintSource> reportTaintSources = EnumSet.copyOf(taintSources);
        
        return new ApipRuleUsageAndTaintReport<R>(reportTaintSources, baseMaker.createReport());
    }

    public Set<TaintSource> getTaintSources() {
        return taintSources;
    }

    private final OperationHandler<P> getUntaintedHandler(R rule) {
        if (rule == null) {
            return null;
        }

        // TODO: use synchronized summoning if rules can be added dynamically
        OperationHandler<P> existingHandler = untaintedOperations.get(rule);
        if (existingHandler != null) {
            return existingHandler;
        }

        // The rule is summoned from baseMaker once; later calls with an equal rule reuse the
        // stored handler.
        OperationHandler<P> newHandler = createOperationHandler(rule);
        untaintedOperations.put(rule, newHandler);
        return newHandler;
    }
    
    private final TaintOperationHandler<P> getTaintedHandler(R rule) {
        if (rule == null) {
            return null;
        }

        // TODO: use synchronized summoning if rules can be added dynamically
        TaintOperationHandler<P> existingHandler = taintedOperations.get(rule);
        if (existingHandler != null) {
            return existingHandler;
        }

        TaintOperationHandler<P> newHandler = createTaintedHandler(rule);
        taintedOperations.put(rule, newHandler);
        return newHandler;
    }

    /**
     * The tainted handler wraps its own base handler, separate from any untainted handler for the
     * same rule, and its taint sources join taintSources when it is built.
     */
    private TaintOperationHandler<P> createTaintedHandler(R rule) {
        OperationHandler<P> baseTaintedHandler = createOperationHandler(rule);
        TaintOperationHandler<P> result = TaintOperationHandler.create(rule, baseTaintedHandler, taintExtractor);
        taintSources.addAll(result.getTaintSources());
        return result;
    }
    
    private OperationHandler<P> createOperationHandler(R rule) {
        OperationHandler<P> baseHandler = baseMaker.summonHandler(rule);

        // A null filter returns the base handler unwrapped, so the rule applies regardless of
        // request URL.
        ArmrApiFilter filter = rule.getApiFilter();
        if (filter == null) {
            return baseHandler;
        } else {
            ApiContextFilter apiContextFilter = ApiContextFilters.forFilter(filter);
            return new ApiContextOperationHandler<P>(baseHandler, apiContextFilter);
        }
    }

}
