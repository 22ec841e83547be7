/*
 * Wraps one sanitization rule and reads its flags once, at construction, so callers such as the
 * sanitization storage get plain Java booleans and a log severity without going back through the
 * rule's primitive types on each check. A wrapper's identity is that of its rule: wrappers around
 * equal rules are equal and share a hash.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSanitizationRuleWrapper implements ArmrRuleWrapper {

    private final ArmrSanitization rule;

    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final CefSeverity cefSeverity;
    private final boolean hasIgnore;

    private final boolean areUndeterminedValuesSafe;
    private final boolean isUndeterminedValuesLoggingOn;

    /**
     * Every flag is read here and frozen, so if the rule object changes later these fields keep
     * the values seen now. The severity is carried over through its string form into
     * CefSeverity.fromString.
     */
    public ArmrSanitizationRuleWrapper(ArmrSanitization rule) {
        this.rule = rule;
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
        this.hasIgnore = ArmrPrimitives.toJavaBoolean(rule.hasIgnore());
        this.cefSeverity = CefSeverity.fromString(rule.getAction().getSeverity().toString());

        this.areUndeterminedValuesSafe = ArmrPrimitives.toJavaBoolean(rule.areUndeterminedValuesSafe());
        this.isUndeterminedValuesLoggingOn = ArmrPrimitives.toJavaBoolean(rule.isUndeterminedValuesLoggingOn());
    }

    @Override
    public ArmrActionableRule getRule() {
        return this.rule;
    }

    @Override
    public boolean isAllowedOrDetect() {
        return this.isAllowedOrDetect;
    }

    @Override
    public boolean shouldLog() {
        return this.shouldLog;
    }

    public boolean hasIgnore() {
        return this.hasIgnore;
    }

    /**
     * Unlike the flags, the ignore section and the URI paths are read from the rule on each call
     * rather than cached.
     */
    public ArmrIgnore getIgnore() {
        return this.rule.getIgnore();
    }

    public boolean areUndeterminedValuesSafe() {
        return this.areUndeterminedValuesSafe;
    }

    public boolean isUndeterminedValuesLoggingOn() {
        return isUndeterminedValuesLoggingOn;
    }

    public CefSeverity getCefSeverity() {
        return cefSeverity;
    }

    public ArmrList getUriPaths() {
        return this.rule.getUriPaths();
    }

    /**
     * Delegates to the rule so that the hash stays consistent with equals, which also compares
     * only the wrapped rules.
     */
    @Override
    public int hashCode() {
        return this.rule.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ArmrSanitizationRuleWrapper)) {
            return false;
        }

        ArmrSanitizationRuleWrapper otherRuleWrapper = (ArmrSanitizationRuleWrapper) other;
        return ObjectsUtils.equals(this.rule, otherRuleWrapper.rule);
    }

}
