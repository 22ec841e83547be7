package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Factory methods for crating instances of {@link RuleSet} and {@link Rule}
 */
@Inaccessible
public abstract class RuleFactory {
    /**
     * Installed once through install() and read by getFactory() for every RuleSet and Rule
     * created.
     */
    private static RuleFactory impl;

    /**
     * Sets the factory implementation.
     *
     * @param jafFactory factory implementation to set
     */
    public static synchronized void install(RuleFactory jafFactory) {
        // A second install is reported to SingletonGuard. If the guard returns normally, the new
        // factory still replaces the old one.
        if (impl != null) {
            SingletonGuard.onAttemptToSetAgain("RuleFactory is already set");
        }
        impl = jafFactory;
    }

    private static RuleFactory getFactory() {
        final RuleFactory factory = impl;

        // If the guard returns normally, null is returned to the caller.
        if (factory == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "RuleFactory is not loaded");
        }

        return factory;
    }

    /**
     * Procedure for the creation of an empty {@link RuleSet} instance that
     * will contain rules of the given {@code RuleType}.
     *
     * @param ruleType the {@code RuleType} that the new RuleSet will hold
     * @return the newly created {@link RuleSet} instance
     */
    protected abstract RuleSet createRuleSetImpl(RuleType ruleType);

    static RuleSet createRuleSet(RuleType ruleType) {
        return getFactory().createRuleSetImpl(ruleType);
    }

    /**
     * Creates one Rule instance per parameter, in the same order that the
     * parameters wre given to this procedure.
     */
    static List<Rule> generateRulesFromParameter(
            RuleType ruleType,
            String parameter,
            ArmrActionableRule armrRule) throws InvalidRuleException {
        // A single parameter is treated as a one-element list. The action is taken from the ARMR
        // rule itself.
        return generateRulesFromParameters(
                ruleType,
                Arrays.asList(parameter),
                Action.fromArmrAction(armrRule.getAction()),
                armrRule);
    }

    /**
     * Creates one Rule instance per parameter, in the same order as the given parameters
     * appear in the {@code parameters} collection.
     * The first created rule is passed as the parent of all following rules.
     */
    static List<Rule> generateRulesFromParameters(
            RuleType ruleType,
            List<String> parameters,
            Action action,
            ArmrActionableRule armrRule) throws InvalidRuleException {

        // An empty parameter list yields an empty list, and createRuleImpl is never called.
        List<Rule> rules = new ArrayList<Rule>();
        Rule parentRule = null;
        for (String param : parameters) {
            Rule rule = createRule(
                    ruleType,
                    param,
                    action,
                    parentRule,
                    armrRule);

            // Only the first rule becomes parent. For parameters [a, b, c], a has no parent, and b
            // and c both get a as parent, not their predecessor.
            if (parentRule == null) {
                parentRule = rule;
            }
            rules.add(rule);
        }

        return rules;
    }

    protected abstract Rule createRuleImpl(
            RuleType ruleType,
            String parameter,
            Action action,
            Rule parentRule,
            ArmrActionableRule armrRule) throws InvalidRuleException;

    private static Rule createRule(
            RuleType ruleType,
            String parameter,
            Action action,
            Rule parentRule,
            ArmrActionableRule armrRule) throws InvalidRuleException {
        return getFactory().createRuleImpl(
                ruleType,
                parameter,
                action,
                parentRule,
                armrRule);
    }

}
