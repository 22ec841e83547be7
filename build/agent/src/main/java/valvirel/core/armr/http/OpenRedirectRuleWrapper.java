/*
 * Wraps one open-redirect HTTP rule and reads its settings once at construction: subdomain
 * exclusion, taint sources from data inputs, allow-or-detect mode and the logging flag. Callers
 * then query these cached values instead of re-reading the rule. logEvent builds and commits a CEF
 * event for a redirect, carrying the location, local address, local and server names, plus
 * extensions derived from taint data. Equality and hash depend only on the wrapped rule.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleWrapper;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectRuleWrapper implements ArmrRuleWrapper {

    // ========================================================================
    // FIELDS
    // ========================================================================

    private final ArmrLogger logger;
    private final ArmrHttp rule;

    private final boolean excludeSubdomains;
    private final EnumSet<TaintSource> taintSources;

    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;

    // ========================================================================
    // CONSTRUCTION
    // ========================================================================

    OpenRedirectRuleWrapper(ArmrLogger logger, ArmrHttp rule) {
        this.logger = logger;
        this.rule = rule;

        this.excludeSubdomains =
                ArmrPrimitives.toJavaBoolean(rule.getOpenRedirectConfiguration().shouldExcludeSubdomains());
        // Built from the rule's data inputs once, so later changes to the rule do not affect the
        // sources reported here.
        this.taintSources =
                ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.isAllowedOrDetect =
                ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog =
                ArmrRuleReader.shouldLog(rule);
    }

    // ========================================================================
    // PUBLIC API
    // ========================================================================

    @Override
    public ArmrHttp getRule() {
        return rule;
    }

    public boolean shouldExcludeSubdomains() {
        return excludeSubdomains;
    }

    /**
     * Returns the stored EnumSet itself, typed as a Set.
     */
    public Set<TaintSource> getTaintSources() {
        return taintSources;
    }

    @Override
    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    @Override
    public boolean shouldLog() {
        return shouldLog;
    }

    public void logEvent(String redirectLocation, TaintData[] taintData, String localIpAddress,
            String localName, String serverName) {
        // Returns before building anything when the rule is not set to log.
        if (!shouldLog()) {
            return;
        }

        // Whether this rule is above its CEF event limit is passed to the event builder. The event
        // is still built and committed here either way.
        final CefEvent event = logger.buildRuleExecutionEvent(
                getRule(), Messages.Http.openRedirectTo(redirectLocation),
                CefEventLimits.isAboveLimit(getRule()));

        event.addExtension("redirectLocation", redirectLocation);
        event.addExtension("localIpAddress", localIpAddress);
        event.addExtension("localName", localName);
        event.addExtension("serverName", serverName);

        // Taint-derived extensions are written after the four fixed extensions.
        ArmrTaintedRuleStorage.buildExtensionsFrom(taintData)
                .writeTo(event);

        // Committed last, after every extension has been attached.
        event.commit();
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped rule, which matches equals comparing only the rule.
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof OpenRedirectRuleWrapper)) {
            return false;
        }

        final OpenRedirectRuleWrapper otherRuleWrapper = (OpenRedirectRuleWrapper) other;
        return ObjectsUtils.equals(rule, otherRuleWrapper.rule);
    }

}
