/*
 * Holds at most one untainted and one tainted rule for an operation and decides access from them.
 * withRule folds rules in one by one, building a new immutable instance whenever a slot changes,
 * and allowsAccessTo evaluates the result against a payload and the current request URL. A rule
 * counts only when its API filter matches the current request.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.apip.armr.handler.filter.UrlWildcardFilter;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

public final class ApipHandlerSpecification<R> {
    
    /**
     * Either field may be null; both are read directly by ApipOperationHandlerMaker in this
     * package.
     */
    final R untaintedRule;
    final R taintedRule;

    /**
     * Folds one more rule into previous, which is null for the first rule. The rule replaces the
     * stored rule of its kind when that slot is empty or hasHigherPriority(stored, rule) holds;
     * otherwise previous is returned unchanged.
     */
    public static <R extends ArmrDataInputsRule & ArmrActionableRule> ApipHandlerSpecification<R> withRule(ApipHandlerSpecification<R> previous, R rule, ArmrRulePriority priority) {
        if (DataInputsArmrRuleReader.isTainted(rule)) {
            if (previous == null) {
                return new ApipHandlerSpecification<R>(null, rule);
            } else if ((previous.taintedRule == null) || priority.hasHigherPriority(previous.taintedRule, rule)) {
                return new ApipHandlerSpecification<R>(previous.untaintedRule, rule);
            } else {
                return previous;
            }
        } else {
            if (previous == null) {
                return new ApipHandlerSpecification<R>(rule, null);
            } else if ((previous.untaintedRule == null) || priority.hasHigherPriority(previous.untaintedRule, rule)) {
                return new ApipHandlerSpecification<R>(rule, previous.taintedRule);
            } else {
                return previous;
            }
        }
    }    

    private ApipHandlerSpecification(R untaintedRule, R taintedRule) {
        this.untaintedRule = untaintedRule;
        this.taintedRule = taintedRule;
    }

    /**
     * A null spec, or an untainted rule whose action is ALLOW, allows at once. The tainted rule is
     * checked only when the payload carries taint from one of the sources named in its data
     * inputs; otherwise evaluation falls through to the untainted rule, and with no untainted rule
     * access is allowed.
     */
    public static <R extends ArmrDataInputsRule & ArmrActionableRule & ArmrApiFilterRule> boolean allowsAccessTo(ApipHandlerSpecification<R> spec, String payload) {
        if (spec == null) {
            return true;
        } else if ((spec.untaintedRule != null) && spec.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW) {
            return true;
        } else if (spec.taintedRule != null) {
            R taintedRule = spec.taintedRule;

            EnumSet<TaintSource> ruleTaintSources = ArmrRuleReader.createTaintSources(taintedRule.getDataInputs());
            if (TaintData.isTaintedWithAnyOfTaintSources(payload, ruleTaintSources)) {
                return checkRuleInApiContext(taintedRule);
            }
        }
            
        if (spec.untaintedRule != null) {
            return checkRuleInApiContext(spec.untaintedRule);
        } else {
            return true;
        } 
    }  

    /**
     * A rule outside the current API context does not block; inside it, the outcome is
     * ArmrRuleReader.isAllowedOrDetect.
     */
    private static <R extends ArmrActionableRule & ArmrApiFilterRule> boolean checkRuleInApiContext(R rule) {
        if (!appliesInCurrentApiContext(rule)) {
            return true;
        } else {
            return ArmrRuleReader.isAllowedOrDetect(rule);
        }
    }

    /**
     * A rule without a filter applies everywhere, even with no active request; a filtered rule
     * needs a current event and URI, and after that onAllTargets equal to TRUE, or any URL pattern
     * matching, makes it apply. For example, a filtered rule checked outside any servlet event
     * returns false here, so checkRuleInApiContext allows.
     */
    private static boolean appliesInCurrentApiContext(ArmrApiFilterRule rule) {
        ArmrApiFilter filter = rule.getApiFilter();
        if (filter == null) {
            return true;
        }
        
        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (currentEvent == null) {
            return false;
        }
        
        String currentUrl = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
        if (currentUrl == null) {
            return false;
        }

        if (filter.onAllTargets() == ArmrBoolean.TRUE) {
            return true;
        }

        for (String pattern : ArmrRuleReader.toStringArray(filter.getUrlPatterns())) {
            if (UrlWildcardFilter.forUrlPattern(pattern).accepts(currentUrl)) {
                return true;
            }
        }

        return false;
    }
}
