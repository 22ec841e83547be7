package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEventType;
import valvirel.core.tainting.TaintSource;

/**
 * A collection of {@link Rule}s that operates on application objects of the same type.
 * There exists only one RuleSet instance per collection of rules.
 */
@Inaccessible
public abstract class RuleSet {
    /**
     * Factory method
     *
     * @param ruleType The {@code RuleType} that will be associated with this RuleSet
     * @return an empty RuleSet that will perform no operation (i.e. allow all operations to proceed).
     */
    public static RuleSet empty(final RuleType ruleType) {
        // Rule set with no rules. It equals only itself, so setNewRules replaces it with any other
        // instance.
        return new RuleSet() {
            @Override
            protected Rule getRule(String configuredParameter) {
                return null;
            }

            @Override
            public void addRule(Rule rule) throws InvalidRuleException {
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public List<? extends Rule> getAllRules() {
                return Collections.emptyList();
            }

            @Override
            public boolean equals(Object obj) {
                return this == obj;
            }

            @Override
            public int hashCode() {
                // Constant hash, consistent with identity equality.
                return 0;
            }

            @Override
            public RuleType getRuleType() {
                return ruleType;
            }
        };
    }

    /**
     * Fixed array of RuleSet instances.
     * Array size is the same as the number of cached instances in the {@link RuleType}
     * enum.
     * Each slot holds the RuleSet created by the {@link RuleFactory} for its RuleType.
     */
    private static RuleSet[] ruleSets;

    public static RuleSet[] newRuleSetArray() {
        // Slots are indexed by RuleType ordinal, and every slot is filled by the installed
        // RuleFactory. Building the array fails if no factory is installed.
        final RuleSet[] ruleSetArray = new RuleSet[RuleType.CACHED_VALUES.length];
        for (final RuleType ruleType : RuleType.CACHED_VALUES) {
            ruleSetArray[ruleType.ordinal()] = RuleFactory.createRuleSet(ruleType);
        }
        return ruleSetArray;
    }

    static {
        // Executed right when the RuleSet class is loaded.
        // This block needs to be put under the field ruleSets in order to initialize properly.
        ruleSets = newRuleSetArray();
    }

    /**
     * Replaces all rulesets with the ones contained in the given array that are different.
     *
     * @param newSets a RuleSet array indexed by {@link RuleType} ordinal, like {@code ruleSets}
     */
    public static void setNewRules(final Environment environment, final RuleSet[] newSets) {
        // A null array leaves the active rule sets unchanged.
        if (newSets == null) {
            return;
        }

        // Replace current rule sets only if rule sets in the new array are different
        for (final RuleType ruleType : RuleType.CACHED_VALUES) {
            final int ordinal = ruleType.ordinal();

            // Depends on each implementation's equals(): an equal new set is ignored and no link
            // or unlink events are logged. The old set is deactivated before the new one is
            // activated. This way its taint sources are disabled before the new set's sources are
            // enabled.
            if (!ruleSets[ordinal].equals(newSets[ordinal])) {
                ruleSets[ordinal].onRulesetDeactivated(environment);
                ruleSets[ordinal] = newSets[ordinal];
                ruleSets[ordinal].onRulesetActivated(environment);
            }
        }
    }

    /**
     * Union of the sources of all TaintedRules in this set; other rule kinds add nothing.
     */
    private EnumSet<TaintSource> requiredTaintSources() {
        final EnumSet<TaintSource> requiredSources = EnumSet.noneOf(TaintSource.class);

        for (final Rule rule : getAllRules()) {
            if (rule instanceof TaintedRule) {
                final TaintedRule taintedRule = (TaintedRule) rule;
                for (TaintSource source : taintedRule.getTaintSources()) {
                    VMLog.debug(LogCategory.TAINTING, "Enabling taint source: " + source);
                    requiredSources.add(source);
                }
            }
        }

        return requiredSources;
    }

    public static RuleSet getRuleSet(final RuleType ruleType) {
        return ruleSets[ruleType.ordinal()];
    }

    private void logRuleLinking() {
        for (final Rule rule : getAllRules()) {
            // getAllRules() may contain null entries; they are skipped.
            if (rule == null) {
                continue;
            }

            rule.logRuleLifecycleEvent(CefEventType.LINK_RULE);
        }
    }

    private void logRuleCleared() {
        for (final Rule rule : getAllRules()) {
            if (rule == null) {
                continue;
            }

            rule.logRuleLifecycleEvent(CefEventType.UNLINK_RULE);
            rule.logRuleLifecycleEvent(CefEventType.UNLOAD_RULE);
        }
    }

    public static boolean isEmpty(final RuleType ruleType) {
        return getRuleSet(ruleType).isEmpty();
    }

    public static Rule getRule(
            final RuleType ruleType,
            final String configuredParameter) {
        // A null parameter returns null without consulting the rule set.
        if (configuredParameter == null) {
            return null;
        }

        return getRuleSet(ruleType).getRule(configuredParameter);
    }

    /**
     * Stops at the first rejected rule; rules added before it stay in the set.
     */
    public final void addAll(final Collection<? extends Rule> rules) throws InvalidRuleException {
        for (final Rule rule : rules) {
            addRule(rule);
        }
    }

    /**
     * add a rule to this RuleSet.
     * If a rule whose {@code configuredParameter} matches the one in the given rule parameter,
     * then the new Rule will replace the older Rule.
     *
     * @param rule the rule to add to this rule set
     * @throws InvalidRuleException if the rule parameter is invalid
     */
    public abstract void addRule(final Rule rule) throws InvalidRuleException;

    protected abstract Rule getRule(final String configuredParameter);

    public abstract RuleType getRuleType();

    public abstract boolean isEmpty();

    public abstract List<? extends Rule> getAllRules();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    protected void onRulesetActivated(Environment environment) {
        logRuleLinking();
        // Only tainted rule types change tainting state in the environment.
        if (getRuleType().isTainted()) {
            environment.setTaintingEnabled(requiredTaintSources());
        }
    }

    protected void onRulesetDeactivated(Environment environment) {
        logRuleCleared();
        if (getRuleType().isTainted()) {
            environment.setTaintingDisabled(requiredTaintSources());
        }
    }
}
