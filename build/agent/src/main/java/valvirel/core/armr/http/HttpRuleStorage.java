/*
 * Routes each HTTP rule to one of seven sub-storages. The rule's security feature picks the
 * storage, and for header injection and CSRF the injection type or CSRF algorithm does too. Every
 * rule a sub-storage accepts is also kept in a local set. That set drives link logging at commit,
 * CEF-limit clearing and unlink/unload logging at clear, and equality. The validate methods look
 * up a target by URI and name and run its committed pipeline. They return the input unchanged when
 * no rules exist, no target matches, or validation throws. Rules are added first, then committed,
 * then queried, and clear resets every storage and the set.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.utils.StringUtils;

/**
 * Container for storing HTTP rules.
 */
@Inaccessible
public final class HttpRuleStorage extends ArmrBoundedRuleStorage<ArmrHttp> {

    // ========================================================================
    // CONSTANTS
    // ========================================================================

    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
    /**
     * Read once when the class loads. Every failure path below logs only when this is set, so
     * outside debug mode failures produce no log at all.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    // ==========================================================================
    // FIELDS
    // ==========================================================================

    private final AuthenticateStorage authenticateStorage;
    private final CsrfRuleStorage csrfStorage;
    private final CsrfStpRuleStorage csrfStpStorage;
    private final HttpInputValidationStorage inputValidationStorage;
    private final OpenRedirectStorage openRedirectStorage;
    private final HttpInjectionStorage headersInjectionStorage;
    private final HttpInjectionStorage cookiesInjectionStorage;
    /**
     * Holds only rules some sub-storage accepted. As a HashSet, a rule accepted twice appears
     * once, so it is logged once at commit and once at clear. This set alone decides equals and
     * hashCode.
     */
    private final Set<ArmrHttp> rulesInStorage;

    /**
     * Starts true, becomes false at the first accepted rule, and goes back to true only in clear.
     * It is not recomputed from the sub-storages.
     */
    private boolean isEmpty;

    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================

    public HttpRuleStorage(ArmrLogger logger) {
        super(logger);

        this.authenticateStorage = new AuthenticateStorage(logger);
        this.csrfStorage = new CsrfRuleStorage(logger);
        this.csrfStpStorage = new CsrfStpRuleStorage(logger);
        this.inputValidationStorage = new HttpInputValidationStorage(logger);
        this.openRedirectStorage = new OpenRedirectStorage(logger);
        // Headers and cookies use two separate instances of the same storage type, chosen in
        // addRule by the rule's injection type.
        this.headersInjectionStorage = new HttpInjectionStorage(logger);
        this.cookiesInjectionStorage = new HttpInjectionStorage(logger);
        this.rulesInStorage = new HashSet<ArmrHttp>();
        this.isEmpty = true;
    }

    // ========================================================================
    // PUBLIC API
    // ========================================================================

    @Override
    public boolean addRule(ArmrHttp httpRule) {
        boolean ruleAdded = false;

        // Each branch forwards to exactly one sub-storage. Unsupported features, injection types
        // or CSRF algorithms are logged as link errors and leave ruleAdded false.
        switch (httpRule.getSecurityFeature()) {
            case INPUT_VALIDATION:
                ruleAdded = getInputValidationStorage().addRule(httpRule);
                break;
            case OPEN_REDIRECT:
                ruleAdded = openRedirectStorage.addRule(httpRule);
                break;
            case RESPONSE_HEADER_INJECTION:
                // HEADERS goes to the headers storage and COOKIES to the cookies storage. Any
                // other injection type is logged and rejected.
                if (ArmrHttpInjectionType.HEADERS == httpRule.getInjectionType()) {
                    ruleAdded = headersInjectionStorage.addRule(httpRule);
                } else if (ArmrHttpInjectionType.COOKIES == httpRule.getInjectionType()) {
                    ruleAdded = cookiesInjectionStorage.addRule(httpRule);
                } else {
                    logger.logRuleLinkError(httpRule, "unknown injection type " + httpRule.getInjectionType());
                }
                break;
            case CSRF:
                // The algorithm constant is matched with equals. Same-origin rules go to
                // csrfStorage, synchronized-token rules go to csrfStpStorage, and anything else is
                // rejected.
                final ArmrConstant algorithm = httpRule.getCsrfConfiguration().getAlgorithm();
                if (ArmrHttpConstants.SAME_ORIGIN_KEY.equals(algorithm)) {
                    ruleAdded = csrfStorage.addRule(httpRule);
                } else if (ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(algorithm)) {
                    ruleAdded = csrfStpStorage.addRule(httpRule);
                } else {
                    logger.logRuleLinkError(httpRule, "http rule not supported yet");
                }
                break;
            case SESSION_FIXATION:
                ruleAdded = authenticateStorage.addRule(httpRule);
                break;
            default:
                logger.logRuleLinkError(httpRule, "http rule not supported yet");
                break;
        }

        // Only accepted rules are tracked, so a rejected rule is never logged as linked, unlinked
        // or unloaded.
        if (ruleAdded) {
            rulesInStorage.add(httpRule);
            this.isEmpty = false;
        }

        return ruleAdded;
    }

    HttpInputValidationStorage getInputValidationStorage() {
        return inputValidationStorage;
    }

    public CsrfRuleStorage getCsrfStorage() {
        return csrfStorage;
    }

    public CsrfStpRuleStorage getCsrfStpStorage() {
        return csrfStpStorage;
    }

    public OpenRedirectStorage getOpenRedirectStorage() {
        return openRedirectStorage;
    }

    /**
     * Returns the parameter's target pipeline output, or the original value. Any Throwable from
     * the lookup or the pipeline is swallowed, and the value is then returned as received.
     */
    String validateParameter(String uri, String name, String value) {
        // Skips the target lookup entirely when no parameter, cookie or header rules exist.
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForParameter(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);

        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation"
                        + " for parameter (name: " + name + ", value:" + value + ")", t);
            }
        }

        return value;
    }

    /**
     * Same flow as validateParameter, but the target is looked up among cookie rules.
     */
    String validateCookie(String uri, String name, String value) {
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForCookie(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);

        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation"
                        + " for cookie (name: " + name + ", value:" + value + ")", t);
            }
        }

        return value;
    }

    /**
     * Same flow as validateParameter, but the target is looked up among header rules.
     */
    String validateHeader(String uri, String name, String value) {
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForHeader(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);

        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation"
                        + " for header (name: " + name + ", value:" + value + ")", t);
            }
        }

        return value;
    }

    /**
     * Gated on method rules rather than input rules. A null or empty URI returns the method
     * unchanged, since the method target is looked up by URI alone.
     */
    String validateMethod(String uri, String method) {
        if (!inputValidationStorage.hasMethodValidationRules() || StringUtils.isNullOrEmpty(uri)) {
            return method;
        }

        try {
            final InputValidationTarget target = inputValidationStorage.getTargetForMethod(uri);
            if (target == null) {
                return method;
            }
            return target.getValidationPipeline().run(method);

        } catch (Throwable t) {
            if (IS_DEBUG) {
                // Unlike the other validators, failures here go to the HTTP category at debug
                // level, with the stack trace logged separately.
                VMLog.debug(LOG_CATEGORY, "Failed to perform input validation for method: " + method);
                VMLog.debugWithTrace(LOG_CATEGORY, t);
            }
        }

        return method;
    }

    ArmrHttp getHeaderInjectionRule(String uri) {
        return headersInjectionStorage.getRule(uri);
    }

    ArmrHttp getCookieInjectionRule(String uri) {
        return cookiesInjectionStorage.getRule(uri);
    }

    @Override
    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean hasAuthenticateSessionRule() {
        return !authenticateStorage.isEmpty();
    }

    /**
     * True if either gate used by the validate methods would let validation run.
     */
    boolean hasInputValidationRules() {
        return inputValidationStorage.hasInputValidationRules()
                || inputValidationStorage.hasMethodValidationRules();
    }

    /**
     * Checks only the same-origin storage; synchronized-token rules do not count here.
     */
    boolean hasCSRFRules() {
        return !csrfStorage.isEmpty();
    }

    boolean hasHeaderInjectionRules() {
        return headersInjectionStorage.hasHeaderInjectionRules();
    }

    /**
     * The cookies storage answers through the same query method as the headers storage, because
     * both are HttpInjectionStorage instances.
     */
    boolean hasCookiesInjectionRules() {
        return cookiesInjectionStorage.hasHeaderInjectionRules();
    }

    /**
     * Returns false for a null URI or when no same-origin rules exist. It also returns false when
     * the check itself throws.
     */
    public boolean shouldValidateUriCSRFOrigins(String uri) {
        if (uri == null || csrfStorage.isEmpty()) {
            return false;
        }

        try {
            return csrfStorage.shouldValidateUri(uri);

        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.debug(LogCategory.CSRF_SAME_ORIGIN, "Failed to check if URI should be validated");
                VMLog.__assert(false, t);
            }
            return false;
        }
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    /**
     * The input validation, open redirect and injection storages are committed here. Link events
     * are logged only after the commits succeed, and any Throwable makes this return false.
     */
    @Override
    public boolean commit() {
        // The commits run in this order. If one throws, the remaining storages are not committed
        // and no link events are logged.
        try {
            this.inputValidationStorage.commit();
            this.openRedirectStorage.commit();
            this.headersInjectionStorage.commit();
            this.cookiesInjectionStorage.commit();

            logRuleLinkEvents();
            return true;

        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Failed to commit the HTTP rule storage");
                VMLog.__assert(false, t);
            }

            return false;
        }
    }

    @Override
    public void clear() {
        // All seven sub-storages are cleared, including the CSRF and authenticate storages that
        // commit does not touch.
        authenticateStorage.clearRules();
        inputValidationStorage.clearRules();
        openRedirectStorage.clear();
        headersInjectionStorage.clearRules();
        cookiesInjectionStorage.clearRules();
        csrfStorage.clearRules();
        csrfStpStorage.clearRules();

        // For each accepted rule, its CEF event limits are reset, then unlink and unload are
        // logged, before the set is emptied.
        for (ArmrHttp rule : rulesInStorage) {
            CefEventLimits.clear(rule);
            logger.logRuleUnlink(rule);
            logger.logRuleUnload(rule);
        }

        rulesInStorage.clear();
        this.isEmpty = true;
    }

    private void logRuleLinkEvents() {
        for (ArmrHttp storedRule : rulesInStorage) {
            logger.logRuleLink(storedRule);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HttpRuleStorage)) {
            return false;
        }

        final HttpRuleStorage otherStorage = (HttpRuleStorage) other;
        // Compares only the accepted-rule sets. Two storages that accepted the same rules are
        // equal whatever state their sub-storages are in.
        return rulesInStorage.equals(otherStorage.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }

}
