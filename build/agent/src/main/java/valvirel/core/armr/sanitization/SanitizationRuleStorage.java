/*
 * Stores sanitization rules in three tiers keyed by URI path and picks the one that applies to a
 * request URI. addRule files each path of a rule into an exact-path map, a wildcard lookup table
 * or a single catch-all slot. findRule checks those tiers in that order, so an exact path beats a
 * wildcard match, which in turn beats the catch-all. commit logs each stored rule as linked, and
 * clear drops the event limits of each rule before emptying all three tiers; the class also builds
 * the log events for a payload that a rule classified as malicious or could not classify.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefEventType;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public class SanitizationRuleStorage extends ArmrBoundedRuleStorage<ArmrSanitization> {

    /**
     * Holds the paths that carry a wildcard, stored without the wildcard and together with where
     * the wildcard sat.
     */
    private final UriPathWithWildcardLookupTable<ArmrSanitizationRuleWrapper> urisWithWildcardSanitizationRules
            = new UriPathWithWildcardLookupTable<>();
    private final Map<String, ArmrSanitizationRuleWrapper> uriSpecificSanitizationRules = new HashMap<>();
    /**
     * Rule used when no exact or wildcard path matches. It stays null until a rule is added that
     * has no paths, a wildcard-only path, or a path that is empty once wildcards are removed.
     */
    private ArmrSanitizationRuleWrapper allUrisSanitizationRuleWrapper;

    public SanitizationRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Returns null when no tier holds a rule for the URI, for example when only path rules exist
     * and none of them covers it.
     */
    public ArmrSanitizationRuleWrapper findRule(String uri) {
        ArmrSanitizationRuleWrapper rule = this.uriSpecificSanitizationRules.get(uri);
        if (rule != null) {
            return rule;
        }

        rule = this.urisWithWildcardSanitizationRules.match(uri);
        if (rule != null) {
            return rule;
        }

        return this.allUrisSanitizationRuleWrapper;
    }

    @Override
    public boolean addRule(ArmrSanitization sanitizationRule) {
        ArmrObjectIterator it = sanitizationRule.getUriPaths().getObjectIterator();

        // A rule that lists no URI paths applies to all URIs.
        if(!ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            return this.setAllUrisSanitizationRule(sanitizationRule);
        }

        // Each path of the rule is filed on its own, so one rule can sit under several keys. A
        // duplicate on any path stops the loop and makes the method return false.
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            ArmrObject uriPath = it.next();
            String uri = uriPath.toString();

            UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
            // A path that is only a wildcard, or one that is empty after its wildcards are
            // removed, makes the rule the catch-all and ends processing of the rule's remaining
            // paths.
            if(UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                return this.setAllUrisSanitizationRule(sanitizationRule);
            }

            final String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);
            if("".equals(uriDecoded)) {
                return this.setAllUrisSanitizationRule(sanitizationRule);
            }

            if(UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                if (this.uriSpecificSanitizationRules.containsKey(uri)) {
                    this.logger.logRuleLinkError(sanitizationRule, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                }

                this.uriSpecificSanitizationRules.put(uriDecoded, new ArmrSanitizationRuleWrapper(sanitizationRule));
            } else {
                // A wildcard path counts as a duplicate when the table already returns a rule for
                // its wildcard-free form, so a new path that an earlier wildcard entry already
                // matches is refused.
                if(this.urisWithWildcardSanitizationRules.match(uriDecoded) != null) {
                    this.logger.logRuleLinkError(sanitizationRule, "Rule duplicate, attempt to add second Sanitization rule");
                    return false;
                }

                this.urisWithWildcardSanitizationRules.add(uriDecoded, uriWildcardLocation, new ArmrSanitizationRuleWrapper(sanitizationRule));
            }
        }

        return true;
    }

    /**
     * Only one catch-all rule is kept; a second one is logged as a duplicate and refused with
     * false.
     */
    private boolean setAllUrisSanitizationRule(ArmrSanitization rule) {
        if(this.allUrisSanitizationRuleWrapper != null) {
            this.logger.logRuleLinkError(rule, "Rule duplicate, attempt to add second Sanitization rule");
            return false;
        }

        this.allUrisSanitizationRuleWrapper = new ArmrSanitizationRuleWrapper(rule);
        return true;
    }

    @Override
    public boolean isEmpty() {
        return this.urisWithWildcardSanitizationRules.isEmpty()
                && this.uriSpecificSanitizationRules.isEmpty()
                && this.allUrisSanitizationRuleWrapper == null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SANITIZATION;
    }

    @Override
    public boolean commit() {
        // Logs a link event for each stored rule, tier by tier, and always reports success.
        for(ArmrSanitizationRuleWrapper ruleWrapper : this.urisWithWildcardSanitizationRules.getAllValues()) {
            this.logger.logRuleLink(ruleWrapper.getRule());
        }

        for(ArmrSanitizationRuleWrapper ruleWrapper : this.uriSpecificSanitizationRules.values()) {
            this.logger.logRuleLink(ruleWrapper.getRule());
        }

        if(this.allUrisSanitizationRuleWrapper != null) {
            this.logger.logRuleLink(this.allUrisSanitizationRuleWrapper.getRule());
        }

        return true;
    }

    @Override
    public void clear() {
        // Event limits are cleared for each rule before its tier is emptied, because the wrappers
        // cannot be reached once the tier is gone.
        for(ArmrSanitizationRuleWrapper ruleWrapper : this.urisWithWildcardSanitizationRules.getAllValues()) {
            CefEventLimits.clear(ruleWrapper.getRule());
        }
        this.urisWithWildcardSanitizationRules.clear();

        for(ArmrSanitizationRuleWrapper ruleWrapper : this.uriSpecificSanitizationRules.values()) {
            CefEventLimits.clear(ruleWrapper.getRule());
        }
        this.uriSpecificSanitizationRules.clear();

        if(this.allUrisSanitizationRuleWrapper != null) {
            CefEventLimits.clear(this.allUrisSanitizationRuleWrapper.getRule());
            this.allUrisSanitizationRuleWrapper = null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SanitizationRuleStorage)) {
            return false;
        }

        SanitizationRuleStorage otherStorage = (SanitizationRuleStorage) other;
        return ObjectsUtils.equals(this.urisWithWildcardSanitizationRules, otherStorage.urisWithWildcardSanitizationRules)
                && ObjectsUtils.equals(this.uriSpecificSanitizationRules, otherStorage.uriSpecificSanitizationRules)
                && ObjectsUtils.equals(this.allUrisSanitizationRuleWrapper, otherStorage.allUrisSanitizationRuleWrapper);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(this.urisWithWildcardSanitizationRules, this.uriSpecificSanitizationRules,
                this.allUrisSanitizationRuleWrapper);
    }

    public CefEvent buildSanitizationCEFEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
        return this.logger.buildRuleExecutionEvent(ruleWrapper.getRule(), "A payload has been classified as malicious",
                CefEventLimits.isAboveLimit(ruleWrapper.getRule()));
    }

    /**
     * Unlike the malicious-payload event, this one is built directly with the severity cached in
     * the wrapper and uses no storage state, so the method is static.
     */
    public static CefEvent buildUndeterminedCefEvent(ArmrSanitizationRuleWrapper ruleWrapper) {
        CefEvent event = new CefEvent(ruleWrapper.getRule(),
                CefEventType.EXECUTE_RULE, ruleWrapper.getCefSeverity(), CefEventLimits.isAboveLimit(ruleWrapper.getRule()));
        event.addExtension("msg", "A payload could not be classified");
        return event;
    }
}
