/*
 * Checks SQL queries for syntax injected through tainted input, working between the rule storage
 * and vendor-specific SQLSyntaxVerifier instances. verifySyntaxMutation reads the
 * successful-attempt rule and picks a verifier, either fixed by the rule's vendor or autodetected
 * from a per-connection vendor cache. When it finds a mutation that is not whitelisted, it logs an
 * event and, for PROTECT rules, throws. verifyForInvalidSQLQuery handles failed queries through
 * the failed-attempt rule, using the SQL that storeTaintedSQL recorded for the statement. The
 * statement map, connection map and unknown-URL cache are static and shared by every instance,
 * while the verifier map belongs to each instance and is filled lazily.
 */
package valvirel.core.jaf.sql;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * Class that fulfills 2 roles
 * <ul>
 * <li>Caching DB connections and statements that are used to identify the appropriate verifiers for queries</li>
 * <li>Act as a mediator between ArmrRuleReader and the verifiers</li>
 * </ul>
 */
@Inaccessible
public class SQLIBackend {

    /**
     * Read once at class load. When hidden exceptions are disabled, PROTECT actions throw a
     * SQLException for syntax mutations and throw nothing for failed queries, instead of throwing
     * an UncatchableThrowable.
     */
    public static final boolean IS_UNCATCHABLE_THROWABLE_ENABLED = !Flag.getBoolean("oceanic.DisableHiddenExceptions");
    private static final LogCategory LOG_CATEGORY = LogCategory.SECURITY;
    /**
     * Maps a statement object to the SQL recorded by storeTaintedSQL, so that a failure reported
     * later with only the statement can still be checked against its query text.
     */
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();
    /**
     * Holds the vendor detected for each connection. It is read only when the rule's vendor name
     * is "any"; if nothing was cached for a connection, autodetection finds no verifier.
     */
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();
    /**
     * Maximum number of connection URLs with an unknown database vendor that are remembered,
     * so that each of them is logged only once.
     */
    private static final int MAX_URLS_IN_CACHE = 32;
    /**
     * Accessed only inside blocks synchronized on the cache itself, in cacheDBConnectionURL.
     */
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = new FixedSizeCache<String>(MAX_URLS_IN_CACHE);
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    /**
     * Read once at class load. These are substrings that, when found in a detected tainted
     * parameter, suppress both the event and the action. Subclasses can supply another list
     * through getAllowedSqliPayloadSequences.
     */
    private static final String[] ALLOWED_SQLI_PAYLOAD_SEQUENCES = Flag.getArrayValue("oceanic.AllowSQLiPayloads");
    /**
     * Keeps the reference to the map passed in. getSQLSyntaxVerifier adds lazily built verifiers
     * to it, so the caller's map grows as well.
     */
    private final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers;
    private final SqlRuleStorage sqlRulesStorage;
    public SQLIBackend(EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> configuredVerifiers, SqlRuleStorage sqlRulesStorage) {
        verifiers = configuredVerifiers;
        this.sqlRulesStorage = sqlRulesStorage;
    }

    /**
     * @param connection The active JDBC connection, only needed for database vendor autodetection rules.
     *                   Detection is triggered when an applicable rule.getVendor().getName() == "any".
     */
    public void verifySyntaxMutation(QueryType queryType, String query, Object connection) throws Exception {
        // Without a successful-attempt rule, no syntax checking takes place.
        ArmrSql successfulAttemptRule = sqlRulesStorage.getSuccessfulAttemptRule();
        if (successfulAttemptRule == null) {
            return;
        }
        // Only taint that comes from the rule's data inputs counts, both for the pass-through test
        // and for the verifier.
        EnumSet<TaintSource> taintSources = ArmrRuleReader.createTaintSources(successfulAttemptRule.getDataInputs());
        // When the rule permits a query supplied whole, a query whose every character is tainted
        // from these sources skips verification. A partly tainted query is still checked.
        if (fullQueryPassThroughEnabled(successfulAttemptRule)) {
            if (TaintData.checkFullyTainted(TaintBackend.getTaintData(query),
                                            taintSources)) {
                return;
            }
        }
        // Returns null when autodetection is on and the connection's vendor was never cached.
        SQLSyntaxVerifier<?> verifier = getSQLSyntaxVerifier(successfulAttemptRule,
                                                             connection);
        if (verifier == null) {
            VMLog.warn(LOG_CATEGORY,
                       "It was not possible to verify the SQL query executed on the connection: " + connection);
            return;
        }
        TaintedParamInfo result = verifier.verifyStatement(query,
                                                           queryType, taintSources);
        // A detected parameter that contains any allowed sequence counts as no detection. For
        // example, with "--" allowed, the parameter "a--b" is whitelisted and only the debug
        // branch below can run.
        if (result != null && !isWhiteListedPayload(getAllowedSqliPayloadSequences(),
                                                    result.getTaintedParam())) {
            sqlRulesStorage.logSuccessfulAttemptEvent(result, verifier.getDatabaseVendor(), query);
            // Other action types only log the event; PROTECT goes on to block the query by
            // throwing.
            if (successfulAttemptRule.getAction().getActionType() == ArmrActionType.PROTECT) {
                applyActionForSyntaxMutation(successfulAttemptRule,
                                             query);
            }
        } else if (IS_DEBUG) {
            debugTaintedQuery("No SQLi detected in tainted query",
                              query);
        }
    }

    /**
     * Always ends by throwing. If uncatchable throwables are enabled and the action carries
     * attributes, the rule goes to rethrowAsUncheckedException wrapped in an UncatchableThrowable;
     * otherwise, or if that call returns, the SQLException below is thrown. The method is
     * protected, so subclasses can replace this blocking behaviour.
     */
    protected void applyActionForSyntaxMutation(ArmrSql rule,
                                                String sql) throws Exception {
        if (IS_DEBUG) {
            debugTaintedQuery("SQLi detected in tainted query",
                              sql);
        }
        if (IS_UNCATCHABLE_THROWABLE_ENABLED && (rule.getAction() instanceof ArmrActionWithAttribute)) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(rule));
        }
        throw SQLExceptionAccess.get().newSQLException("Attempted to execute a query with one or more bad parameters.");
    }

    /**
     * Scans the list in order, and the first allowed sequence found as a substring decides the
     * result. An empty list whitelists nothing.
     */
    private static boolean isWhiteListedPayload(String[] whitelisted,
                                                String payload) {
        if (whitelisted.length == 0) {
            return false;
        }
        for (String allowedSequence : whitelisted) {
            if (payload.contains(allowedSequence)) {
                if (IS_DEBUG) {
                    VMLog.debug(LogCategory.SQLI,
                                "Payload whitelisted: " + payload + "(whitelist: " + allowedSequence + ")");
                }
                return true;
            }
        }
        return false;
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        return isDatabaseVendorAutodetectionOn(sqlRulesStorage.getSuccessfulAttemptRule());
    }

    /**
     * @param errorCode The error code of the failed query
     */
    public void verifyForInvalidSQLQuery(int errorCode,
                                         Object statement) {
        // Is null when no SQL was stored for this statement; the overload below then returns
        // without logging anything.
        String sql = retrieveTaintedSQL(statement);
        verifyForInvalidSQLQuery(sql,
                                 errorCode);
    }

    /**
     * @param sql       A SQL query that was attempted to be invoked and failed
     * @param errorCode The error code of the failed query
     */
    public void verifyForInvalidSQLQuery(String sql,
                                         int errorCode) {
        if (sql == null) {
            return;
        }
        // Without a failed-attempt rule, failed queries are not reported.
        ArmrSql rule = sqlRulesStorage.getFailedAttemptRule();
        if (rule == null) {
            return;
        }
        sqlRulesStorage.logFailedAttemptEvent(sql, errorCode);
        // A PROTECT failed-attempt rule throws only when uncatchable throwables are enabled;
        // otherwise the failure is only logged.
        if (IS_UNCATCHABLE_THROWABLE_ENABLED && rule.getAction().getActionType() == ArmrActionType.PROTECT) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(rule));
        }
    }

    public void storeTaintedSQL(Object statement,
                                String sql) {
        STATEMENT_TAINTED_QUERIES.put(statement, sql);
    }

    public String retrieveTaintedSQL(Object statement) {
        return STATEMENT_TAINTED_QUERIES.get(statement);
    }

    public void cacheDatabaseProductName(Object connection,
                                         DatabaseVendor databaseVendor) {
        // A null vendor is never stored, so isDatabaseVendorKnown stays false for this connection
        // and autodetection keeps yielding no verifier.
        if (databaseVendor == null) {
            return;
        }
        CONNECTION_PRODUCT_NAMES.put(connection,
                                     databaseVendor);
    }

    private DatabaseVendor retrieveDatabaseVendor(Object connection) {
        return CONNECTION_PRODUCT_NAMES.get(connection);
    }

    public boolean isDatabaseVendorKnown(Object connection) {
        return retrieveDatabaseVendor(connection) != null;
    }

    /**
     * The result of add decides whether logUnknownDatabaseVendor logs, so the same URL is logged
     * only while it is not yet held by this cache of at most MAX_URLS_IN_CACHE entries.
     */
    private boolean cacheDBConnectionURL(String url) {
        synchronized (DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
            return DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(url);
        }
    }

    /**
     * If there is no successful attempt rule, or the URL was already cached, then nothing is logged.
     */
    public void logUnknownDatabaseVendor(String url,
                                         String productName) {
        ArmrSql successfulAttemptRule = sqlRulesStorage.getSuccessfulAttemptRule();
        if (successfulAttemptRule == null) {
            return;
        }
        if (cacheDBConnectionURL(url)) {
            sqlRulesStorage.getLogger().logRuleExecutionFailure(successfulAttemptRule,
                                                                Messages.Sqli.getUnknownDatabaseVendorLogMessage(productName),
                                                                CefSeverity.MEDIUM);
        }
    }

    /**
     * A vendor name of "any" switches to the per-connection cache; any other name is mapped
     * through DatabaseVendor.fromParameter.
     */
    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(ArmrSql sqliRule,
                                                      Object connection) {
        if (isDatabaseVendorAutodetectionOn(sqliRule)) {
            return getSQLSyntaxVerifier(retrieveDatabaseVendor(connection));
        }
        return getSQLSyntaxVerifier(DatabaseVendor.fromParameter(sqliRule.getVendor().getName().toString()));
    }

    /**
     * This method can return null
     */
    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor vendor) {
        if (vendor == null) {
            return null;
        }
        // A missing verifier is built with an empty settings array, so the factory's setting
        // checks pass trivially. It is then stored in this instance's map and reused for later
        // queries.
        SQLSyntaxVerifier<?> verifier = verifiers.get(vendor);
        if (verifier == null) {
            verifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor,
                                                                                 new String[0]);
            verifiers.put(vendor,
                          verifier);
        }
        return verifier;
    }

    private static boolean isDatabaseVendorAutodetectionOn(ArmrSql sqliRule) {
        // A null rule means autodetection is off.
        return sqliRule != null && "any".equals(sqliRule.getVendor()
                                                        .getName()
                                                        .toString());
    }

    private static boolean fullQueryPassThroughEnabled(ArmrSql sqliRule) {
        // The rule's SQL injection type decides whether a fully tainted query may pass without
        // verification.
        return ArmrPrimitives.toJavaBoolean(sqliRule.getSqlInjectionType().shouldPermitQueryProvided());
    }

    private static void debugTaintedQuery(String message,
                                          String sqlQuery) {
        // Untainted queries are not logged. A tainted one is logged as three lines: the message
        // with a stack trace, the query, then its taint markers.
        if (!TaintBackend.isTainted(sqlQuery)) {
            return;
        }
        VMLog.infoWithTrace(LogCategory.SQLI,
                            message);
        VMLog.info(LogCategory.SQLI,
                   sqlQuery);
        VMLog.info(LogCategory.SQLI,
                   TaintingUtils.createTaintedStringMarkers(sqlQuery));
    }

    protected String[] getAllowedSqliPayloadSequences() {
        return ALLOWED_SQLI_PAYLOAD_SEQUENCES;
    }
}
