/*
 * Holds the linked SQL-injection rules in two slots, one for a rule flagged for successful
 * attempts and one for a rule flagged for failed attempts, and one rule object may fill both.
 * addRule validates each rule and rejects any that would share a flag with a rule already held.
 * commit then links the held rules, builds the syntax verifier and the SQLIBackend, and enables
 * tainting for the inputs the rules name. clear logs each rule's removal, empties both slots and
 * disables the collected taint sources, and the two log methods emit events through the rule for
 * their case.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;

import java.util.EnumMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.jaf.sql.SQLSyntaxVerifier;
import valvirel.core.jaf.sql.TaintedParamInfo;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.ObjectsUtils;

public class SqlRuleStorage extends ArmrTaintedRuleStorage<ArmrSql> {

    /**
     * The only parameter name isValid accepts in the configuration of an injection directive.
     */
    public static final String PERMIT = "permit";
    private SQLIBackend sqliBackend;
    /**
     * Vendor and verifier taken from the successful-attempt rule that processRule last configured;
     * commit puts them as the single entry of the backend's verifier map, and clear resets both.
     */
    private SQLSyntaxVerifier<?> configuredVerifier;
    private DatabaseVendor configuredVendor;
    /**
     * Rule whose injection type flags successful attempts; it is the same object as
     * failedAttemptRule when one rule flags both cases.
     */
    private ArmrSql successfulAttemptRule;
    private ArmrSql failedAttemptRule;

    public SqlRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * Null until the first commit that keeps a rule; each such commit replaces it, and clear
     * leaves it unchanged.
     */
    public SQLIBackend getBackend() {
        return sqliBackend;
    }

    /**
     * True when both rules flag failed attempts or both flag successful attempts (&& binds tighter
     * than ||), meaning they would compete for the same slot.
     */
    private static boolean hasSameInjectionType(
            ArmrSql rule, ArmrSql newRule) {

        return rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE
                && newRule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE
                || rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE
                && newRule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE;
    }

    /**
     * True for a rule that flags failed attempts, does not flag successful ones, and names any
     * vendor other than "any".
     */
    private static boolean hasIncompatibleVendor(ArmrSql newRule) {
        return newRule.getSqlInjectionType().onSuccessfulAttempt() ==
                ArmrBoolean.FALSE
                && newRule.getSqlInjectionType().onFailedAttempt() ==
                ArmrBoolean.TRUE
                && !"any".equals(newRule.getVendor().getName()
                .toString());
    }

    @Override
    public boolean addRule(ArmrSql newRule) {
        // isValid has already logged the reason, so this only reports the rejection.
        if (!isValid(newRule)) {
            return false;
        }


        // The new rule is checked against both slots: with a successful-only rule held, a
        // failed-only rule fits, but a rule flagging both is rejected. A rule that flags neither
        // case passes, returns true and fills no slot.
        if (areRulesCompatible(successfulAttemptRule, newRule)
                && areRulesCompatible(failedAttemptRule, newRule)) {

            // A rule flagging both cases lands in both slots, which commit and clear detect by
            // reference comparison.
            if (newRule.getSqlInjectionType().onSuccessfulAttempt()
                    == ArmrBoolean.TRUE) {
                successfulAttemptRule = newRule;
            }

            if (newRule.getSqlInjectionType().onFailedAttempt()
                    == ArmrBoolean.TRUE) {
                failedAttemptRule = newRule;
            }

            return true;
        } else {
            logger.logRuleLinkError(newRule,
                    "Rule duplicate, duplicate failed-attempt or successful-attempt rule detected");

            return false;
        }
    }

    private boolean areRulesCompatible(ArmrSql oldRule,
                                       ArmrSql newRule) {

        if (oldRule == null) {
            return true;
        }

        return !hasSameInjectionType(oldRule, newRule);

    }


    /**
     * Rejects the vendor combination first, then requires every configuration entry to be named
     * permit. A rule with no configuration entries skips the loop and passes.
     */
    private boolean isValid(ArmrSql newRule) {
        if (hasIncompatibleVendor(newRule)) {
            logger.logRuleLinkError(newRule, "vendor \""
                    + newRule.getVendor().getName()
                    + "\" is not supported for failed-attempt configuration");
            return false;
        }

        ArmrNamedValueIterator configMap =
                newRule.getSqlInjectionType().getConfigurationIterator();

        while (configMap.hasNext() == ArmrBoolean.TRUE) {
            ArmrNamedValue param = configMap.next();
            if (!PERMIT.equals(param.getName().toString())
                    ) {
                logger.logRuleLinkError(newRule,
                        "unsupported parameter to the \"injection\" directive - "
                                + param);

                return false;
            }

            // Checked inside the loop, so it applies only when at least one permit entry exists.
            if (newRule.getSqlInjectionType().onSuccessfulAttempt()
                    == ArmrBoolean.FALSE) {
                logger.logRuleLinkError(newRule,
                        "permit paremeter is only supported in a \"successful-attempt\" injection case");
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isEmpty() {
        return successfulAttemptRule == null && failedAttemptRule == null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SQL;
    }

    @Override
    public void clear() {
        // When one rule fills both slots it is logged once, so its unlink and unload are not
        // reported twice.
        if (successfulAttemptRule != failedAttemptRule) {
            logRuleCleared(successfulAttemptRule);
            logRuleCleared(failedAttemptRule);
        } else {
            logRuleCleared(successfulAttemptRule);
        }

        successfulAttemptRule = null;
        failedAttemptRule = null;
        configuredVendor = null;
        configuredVerifier = null;

        // Tainting is disabled before the set is cleared, because the same collection tells the
        // environment which sources to turn off.
        Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
    }

    private void logRuleCleared(ArmrSql sqlRule) {
        if (sqlRule == null) {
            return;
        }

        logger.logRuleUnlink(sqlRule);
        CefEventLimits.clear(sqlRule);
        logger.logRuleUnload(sqlRule);
    }

    /**
     * Equality and hashCode use only the two rule slots, not the backend or the configured vendor.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SqlRuleStorage)) {
            return false;
        }

        SqlRuleStorage otherStorage = (SqlRuleStorage) other;

        return ObjectsUtils.equals(successfulAttemptRule, otherStorage.successfulAttemptRule)
                && ObjectsUtils.equals(failedAttemptRule, otherStorage.failedAttemptRule);

    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(successfulAttemptRule, failedAttemptRule);
    }

    @Override
    public boolean commit() {
        // Distinct rules are processed separately, while a shared rule is processed once and
        // mirrored into both slots, so its link log and taint sources are not added twice. A rule
        // that fails processing leaves its slot null.
        if (successfulAttemptRule != failedAttemptRule) {
            successfulAttemptRule = processRule(successfulAttemptRule)
                    ? successfulAttemptRule : null;
            failedAttemptRule = processRule(failedAttemptRule)
                    ? failedAttemptRule : null;
        } else {
            successfulAttemptRule = processRule(successfulAttemptRule)
                    ? successfulAttemptRule : null;
            failedAttemptRule = successfulAttemptRule;
        }

        // If no rule survived processing, no backend is built and tainting is not enabled.
        if (isEmpty()) {
            return false;
        }

        // The map holds at most one vendor, since only a rule flagging successful attempts sets
        // configuredVendor.
        EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> configuredVerifiers =
                new EnumMap<>(DatabaseVendor.class);
        if (configuredVendor != null) {
            configuredVerifiers.put(configuredVendor, configuredVerifier);
        }
        sqliBackend = new SQLIBackend(configuredVerifiers, this);
        Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);

        return true;
    }

    /**
     * Reads the vendor options as strings and resolves the vendor name. For a successful-attempt
     * rule whose vendor resolves to non-null, it builds and stores the verifier. Taint sources
     * from the rule's data inputs are collected for commit to enable, and a rule whose vendor
     * resolves to null still links, just without a verifier.
     */
    private boolean processRule(ArmrSql sqlRule) {
        if (sqlRule == null) {
            return false;
        }

        String[] settings =
                ArmrRuleReader.toStringArray(sqlRule.getVendor().getOptions());

        DatabaseVendor vendor = DatabaseVendor.fromParameter(
                sqlRule.getVendor().getName().toString());

        try {
            if (vendor != null && sqlRule.getSqlInjectionType()
                    .onSuccessfulAttempt() == ArmrBoolean.TRUE) {
                SQLSyntaxVerifier<?> verifier =
                        SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, settings);
                configuredVendor = vendor;
                configuredVerifier = verifier;
            }

            configuredTaintSources.addAll(
                    ArmrRuleReader.createTaintSources(
                            sqlRule.getDataInputs()));
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from building the verifier or the taint sources is
            // logged as a link error, and commit then drops the rule.
            logger.logRuleLinkError(sqlRule, ex.getMessage());
            return false;
        }

        logger.logRuleLink(sqlRule);
        return true;
    }

    /**
     * For example, errorCode 1064 gives "Error Code: 1064 in '...'", with the SQL passed through
     * TaintBackend's masking.
     */
    private static String getAttemptLogMessage(String sql, int errorCode) {
        return "Error Code: " + errorCode + " in '" +
                TaintBackend.maskSensitiveInformation(sql) + "'";
    }

    public ArmrSql getSuccessfulAttemptRule() {
        return successfulAttemptRule;
    }

    public ArmrSql getFailedAttemptRule() {
        return failedAttemptRule;
    }

    /**
     * Records an event against the successful-attempt rule, using the tainted parameter and taint
     * data from result, with the vendor and the query as CEF extensions. It does nothing when that
     * slot is empty.
     */
    public void logSuccessfulAttemptEvent(final TaintedParamInfo result,
                                          final DatabaseVendor vendor,
                                          final String query) {

        if (successfulAttemptRule == null) {
            return;
        }

        logEvent(successfulAttemptRule,
                result.getTaintedParam(),
                new ExtensionContainer() {
                    @Override
                    public void writeTo(CefEvent event) {
                        event.addExtension("databaseVendor", vendor.toString());
                        event.addExtension("sql", query);
                    }
                },
                result.getTaintData());
    }

    /**
     * Records an event against the failed-attempt rule with the error-code message. The message
     * carries the masked SQL while the sql extension gets the string as passed, and the taint data
     * is looked up from that same string.
     */
    public void logFailedAttemptEvent(final String sql, int errorCode) {
        if (failedAttemptRule == null) {
            return;
        }

        logEvent(failedAttemptRule,
                getAttemptLogMessage(sql, errorCode),
                new ExtensionContainer() {
                    @Override
                    public void writeTo(CefEvent event) {
                        event.addExtension("sql", sql);
                    }
                }, TaintBackend.getTaintData(sql));
    }
}
