/*
 * Wraps JDBC calls so that SQL text marked as tainted is checked against the SQL rules before the
 * driver runs it, and values read back from the database are marked tainted with the DATABASE
 * source. The statement, addBatch and prepare wrappers share one route: a taint test on the SQL
 * string, a rule lookup, then, except in addBatch, a per-thread event. Only when all of these
 * succeed is the query handed to the backend, then executed or prepared, with the event ended in a
 * finally block. Execute failures that are SQL exceptions go to the backend with their error code
 * and are then rethrown. Connection vendors are read from metadata and cached in the backend when
 * autodetection is on and the vendor is not yet known.
 */
package valvirel.core.sql;

import renlera.api.core.ArmrRuleType;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.UnsafeUtils;

public class SQLTraps {

	/**
	 * Category for the debug message written when the vendor lookup fails.
	 */
	private static final LogCategory LOG_CATEGORY	= LogCategory.SECURITY;

	/**
	 * Shared tainter. The query wrappers use it to test whether the SQL text carries taint, and
	 * every getter wrapper passes its driver result through it before returning.
	 */
	private static final Tainter TAINTER = new Tainter(TaintSource.DATABASE);
	/**
	 * Shared per-thread event tracker. A tainted query is checked only when startEvent returns a
	 * non-null event, and each started event is ended in a finally block.
	 */
	private static final ThreadEventCache EVENTS = new ThreadEventCache();

	/**
	 * Throws a bare NullPointerException for a null receiver, so the statement and prepare
	 * wrappers fail before any taint test, rule lookup or event. The getter wrappers do not call
	 * it.
	 */
	private static void checkNull(Object target) {

		if(target == null)
			throw new NullPointerException();
	}

	/**
	 * Shared check for the tainted query paths. The connection's vendor is resolved first, so the
	 * backend can have it cached before the check. Then the query type, text and connection go to
	 * verifySyntaxMutation. Any exception from either step propagates, so the caller's execute or
	 * prepare call is skipped.
	 */
	static void verifyQueryAndApplyAction(SqlRuleStorage sqlRules, QueryType queryType, String sql, Object connection) throws Exception {

		checkDatabaseProductName(connection);
		sqlRules.getBackend().verifySyntaxMutation(queryType, sql, connection);
	}

	/**
	 * Variant for plain statements. The type is fixed to STATEMENT, and the connection is read
	 * from the statement through the accessor. That extra driver call happens only on the tainted
	 * path.
	 */
	static void verifyNonPreparedQueryAndApplyAction(SqlRuleStorage sqlRules, String sql, Object statement) throws Exception {

		verifyQueryAndApplyAction(sqlRules, QueryType.STATEMENT, sql, SqlStatementAccess.get().getConnection(statement));
	}

	/**
	 * Overload with no URL. If the product name is not recognised, the logged URL then comes from
	 * the connection metadata.
	 */
	private static void checkDatabaseProductName(Object connection) {

		checkDatabaseProductName(connection, null);
	}

	/**
	 * This trap will save jdbc connections and corresponding database vendor
	 * names from given jdbc connection.
	 */
	public static void checkDatabaseProductName(Object connection, String urlOptional) {

		// When no SQL rules are loaded, nothing is looked up or cached.
		SqlRuleStorage sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);

		if(sqlRules == null)
			return;

		SQLIBackend backend = sqlRules.getBackend();

		// Metadata is queried only when autodetection is enabled and the backend does not already
		// know this connection. This keeps repeated calls on a known connection from going back to
		// the driver.
		if (backend.isDatabaseVendorAutodetectionOn() && !backend.isDatabaseVendorKnown(connection)) {
			try {
				// A closed connection is skipped and nothing is cached for it here. JDBC does not
				// allow metadata to be read from a closed connection.
				if (!SqlConnectionAccess.get().isClosed(connection)) {

					Object dmd = SqlConnectionAccess.get().getMetaData(connection);
					String databaseProductName = SqlDatabaseMetaDataAccess.get().getDatabaseProductName(dmd);
					DatabaseVendor databaseVendor = DatabaseVendor.fromProductName(databaseProductName);
					// The result is cached even when fromProductName returns null for an
					// unrecognised name.
					backend.cacheDatabaseProductName(connection, databaseVendor);

					// Only an unrecognised product name is logged. A URL supplied by the caller is
					// preferred, and the metadata URL is read only when none was given.
					if (databaseVendor == null) {

						String url = urlOptional != null ? urlOptional : SqlDatabaseMetaDataAccess.get().getURL(dmd);
						backend.logUnknownDatabaseVendor(url, databaseProductName);
					}
				}
			}
			catch (Exception ignore) {
				// Any exception from the metadata, close-state or cache calls inside the try is
				// caught here and logged at debug level. The caller's getConnection or query then
				// continues without a detected vendor.
				VMLog.debug(LOG_CATEGORY, "Failure while retrieving database product name");
			}
		}
	}

	/**
	 * Gets the connection from the data source first, then records its vendor. Exceptions from the
	 * lookup inside the try are swallowed, so the connection is still returned when detection
	 * fails there.
	 */
	public static Object getConnection(Object dataSource) throws Exception {

		Object connection = SqlDataSourceAccess.get().getConnection(dataSource);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * This trap will save jdbc connections and corresponding database vendor
	 * names from given jdbc connection.
	 */
	public static Object getConnection(Object dataSource, String user, String pass) throws Exception {

		// Same as the no-credential form, with user and password passed through to the data
		// source.
		Object connection = SqlDataSourceAccess.get().getConnection(dataSource, user, pass);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Batched SQL is checked when it is tainted. Unlike the execute wrappers, no thread event is
	 * started and driver failures are not reported to the backend.
	 */
	public static void addBatch(Object statement, String sql) throws Exception {

		checkNull(statement);

		SqlRuleStorage sqlRules;

		// The taint test runs first, so rules are fetched only for tainted text. The assignment
		// inside the condition carries the fetched rules into the check.
		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null)
			verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

		// If the check returns normally, the SQL is added to the batch, tainted or not. An
		// exception from the check leaves the batch unchanged.
		SqlStatementAccess.get().addBatch(statement, sql);
	}

	/**
	 * Runs a plain statement. Untainted text, missing rules or a null event all lead to the else
	 * branch, which calls the driver with no check.
	 */
	public static boolean execute(Object statement, String sql) throws Exception {

		checkNull(statement);

		boolean execute;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		// The order of the three tests matters. The taint test is cheapest, rules are fetched only
		// for tainted text, and the event is started last. That ensures every event started here
		// reaches the finally block that ends it.
		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				// Verification comes before the driver call, so an exception from the check stops
				// the query before the driver sees it.
				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					execute = SqlStatementAccess.get().execute(statement, sql);
				}
				catch (Exception ssee)
				{
					// Only exceptions recognised as SQL exceptions are reported, together with the
					// SQL text and the driver's error code. Other exceptions skip the report.
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					// The driver's exception is rethrown as is. If verifyForInvalidSQLQuery throws
					// instead, that exception replaces it.
					throw ssee;
				}
			}
			finally {

				// Ending the event in finally keeps it paired with startEvent, whether the check,
				// the driver call or the failure report throws.
				event.endEvent();
			}

			return execute;
		}
		else
			return SqlStatementAccess.get().execute(statement, sql);
	}

	public static boolean execute(Object statement, String sql, int autoGeneratedKeys) throws Exception {

		checkNull(statement);

		boolean execute;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					execute = SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return execute;
		}
		else
			return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same flow as execute(Object, String), with the column indexes forwarded unchanged on both
	 * branches.
	 */
	public static boolean execute(Object statement, String sql, int[] columnIndexes) throws Exception {

		checkNull(statement);

		boolean execute;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					execute = SqlStatementAccess.get().execute(statement, sql, columnIndexes);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return execute;
		}
		else
			return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
	}

	/**
	 * Same flow as execute(Object, String), with the column names forwarded unchanged on both
	 * branches.
	 */
	public static boolean execute(Object statement, String sql, String[] columnNames) throws Exception {

		checkNull(statement);

		boolean execute;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					execute = SqlStatementAccess.get().execute(statement, sql, columnNames);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return execute;
		}
		else
			return SqlStatementAccess.get().execute(statement, sql, columnNames);
	}

	/**
	 * Query form of the plain statement flow. The driver's result set is returned as is; string
	 * and object values read from it are tainted later by the ResultSet getter wrappers.
	 */
	public static Object executeQuery(Object statement, String sql) throws Exception {

		checkNull(statement);

		Object result;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					// The result is assigned only when the driver returns. On a throw, the catch
					// below reports and rethrows, so the return after the finally is never reached
					// without a value.
					result = SqlStatementAccess.get().executeQuery(statement, sql);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return result;
		}
		else
			return SqlStatementAccess.get().executeQuery(statement, sql);
	}

	/**
	 * Update-count form of the same flow. The int from the driver is returned unchanged.
	 */
	public static int executeUpdate(Object statement, String sql) throws Exception {

		checkNull(statement);

		int updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeUpdate(statement, sql);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeUpdate(statement, sql);
	}

	public static int executeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception {

		checkNull(statement);

		int updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same as executeUpdate(Object, String), with column indexes forwarded.
	 */
	public static int executeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception {

		checkNull(statement);

		int updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
	}

	/**
	 * Same as executeUpdate(Object, String), with column names forwarded.
	 */
	public static int executeUpdate(Object statement, String sql, String[] columnNames) throws Exception {

		checkNull(statement);

		int updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
	}

	/**
	 * Large update variants return the driver's long count and follow the same taint, rule and
	 * event sequence as the int forms.
	 */
	public static long executeLargeUpdate(Object statement, String sql) throws Exception {

		checkNull(statement);

		long updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeLargeUpdate(statement, sql);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
	}

	public static long executeLargeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception {

		checkNull(statement);

		long updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
	}

	/**
	 * Same as executeLargeUpdate(Object, String), with column indexes forwarded.
	 */
	public static long executeLargeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception {

		checkNull(statement);

		long updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
	}

	/**
	 * Same as executeLargeUpdate(Object, String), with column names forwarded.
	 */
	public static long executeLargeUpdate(Object statement, String sql, String[] columnNames) throws Exception {

		checkNull(statement);

		long updateCount;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyNonPreparedQueryAndApplyAction(sqlRules, sql, statement);

				try
				{
					updateCount = SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
				}
				catch (Exception ssee)
				{
					if (SQLExceptionAccess.get().isInstanceOf(ssee))
					{
						sqlRules.getBackend().verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(ssee));
					}

					throw ssee;
				}
			}
			finally {

				event.endEvent();
			}

			return updateCount;
		}
		else
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
	}

	/**
	 * Prepared execution does not test any SQL text here; tainted text is checked in
	 * prepareStatement and prepareCall. Rules are fetched only on the failure path. No thread
	 * event is started.
	 */
	public static boolean execute(Object preparedStatement) throws Exception {

		checkNull(preparedStatement);

		try
		{
			return SqlPreparedStatementAccess.get().execute(preparedStatement);
		}
		catch (Exception ssee)
		{
			if (SQLExceptionAccess.get().isInstanceOf(ssee))
			{
				SqlRuleStorage sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);

				if (sqlRules != null)
				{
					// No SQL string is at hand, so the backend gets the error code and the
					// statement object itself. Statements prepared from tainted text were
					// registered with storeTaintedSQL.
					sqlRules.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(ssee), preparedStatement);
				}
			}

			throw ssee;
		}
	}

	/**
	 * Same reporting as execute(Object), but the method declares no checked exceptions.
	 */
	public static long executeLargeUpdate(Object preparedStatement) {

		checkNull(preparedStatement);

		try
		{
			return SqlPreparedStatementAccess.get().executeLargeUpdate(preparedStatement);
		}
		catch (Exception failed)
		{
			if (SQLExceptionAccess.get().isInstanceOf(failed))
			{
				SqlRuleStorage sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);

				if (sqlRules != null)
				{
					sqlRules.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(failed), preparedStatement);
				}
			}

			// The failure is passed to UnsafeUtils.throwException, and the throw on its return
			// value ends the catch block for the compiler, so no return statement follows.
			throw UnsafeUtils.throwException(failed);
		}
	}

	/**
	 * Prepared query form, with the same failure reporting as execute(Object). The result set is
	 * returned untouched.
	 */
	public static Object executeQuery(Object preparedStatement) throws Exception {

		checkNull(preparedStatement);

		try
		{
			return SqlPreparedStatementAccess.get().executeQuery(preparedStatement);
		}
		catch (Exception ssee)
		{
			if (SQLExceptionAccess.get().isInstanceOf(ssee))
			{
				SqlRuleStorage sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);

				if (sqlRules != null)
				{
					sqlRules.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(ssee), preparedStatement);
				}
			}

			throw ssee;
		}
	}

	/**
	 * Prepared update form, with the same failure reporting as execute(Object).
	 */
	public static int executeUpdate(Object preparedStatement) throws Exception {

		checkNull(preparedStatement);

		try
		{
			return SqlPreparedStatementAccess.get().executeUpdate(preparedStatement);
		}
		catch (Exception ssee)
		{
			if (SQLExceptionAccess.get().isInstanceOf(ssee))
			{
				SqlRuleStorage sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL);

				if (sqlRules != null)
				{
					sqlRules.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(ssee), preparedStatement);
				}
			}

			throw ssee;
		}
	}

	/**
	 * Reads a callable output value through the accessor and taints it before it reaches
	 * application code. No null check is made on the statement.
	 */
	public static String getNString(Object callableStatement, String columnName) {

		String retString = SqlCallableStatementAccess.get().getNString(callableStatement, columnName);
		return TAINTER.taint(retString);
	}

	/**
	 * Index-based twin of the name-based getNString above.
	 */
	public static String getNString(Object callableStatement, int columnIndex) {

		String retString = SqlCallableStatementAccess.get().getNString(callableStatement, columnIndex);
		return TAINTER.taint(retString);
	}

	/**
	 * Object results are tainted as a whole; how a non-string value is marked is left to Tainter.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, String parameterName) throws Exception {

		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName);
		return TAINTER.taint(returnValue);
	}

	/**
	 * Index-based twin of the name-based getObject above.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, int parameterIndex) throws Exception {

		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex);
		return TAINTER.taint(returnValue);
	}

	/**
	 * The type map is passed through to the accessor untouched, and the mapped result is tainted.
	 */
	public static Object CallableStatement_getObject(Object callableStatement, String parameterName, Object map) throws Exception {

		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName, map);
		return TAINTER.taint(returnValue);
	}

	public static Object CallableStatement_getObject(Object callableStatement, int parameterIndex, Object map) throws Exception {

		Object returnValue = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex, map);
		return TAINTER.taint(returnValue);
	}

	/**
	 * String output parameters are tainted in the same way as getNString results.
	 */
	public static String getString(Object callableStatement, String parameterName) throws Exception {

		String returnValue = SqlCallableStatementAccess.get().getString(callableStatement, parameterName);
		return TAINTER.taint(returnValue);
	}

	public static String getString(Object callableStatement, int parameterIndex) throws Exception {

		String returnValue = SqlCallableStatementAccess.get().getString(callableStatement, parameterIndex);
		return TAINTER.taint(returnValue);
	}

	/**
	 * Prepares a callable statement. Tainted text is checked once here with the CALLABLE_STATEMENT
	 * type, rather than at each later execution.
	 */
	public static Object prepareCall(Object connection, String sql) throws Exception {

		checkNull(connection);

		Object	statement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.CALLABLE_STATEMENT, sql, connection);

				statement = SqlConnectionAccess.get().prepareCall(connection, sql);

				// The statement is registered with its text only after the driver has created it.
				// If prepareCall throws, nothing is stored and the exception propagates after the
				// event ends.
				sqlRules.getBackend().storeTaintedSQL(statement, sql);
			}
			finally {

				event.endEvent();
			}

			return statement;
		}
		else
			return SqlConnectionAccess.get().prepareCall(connection, sql);
	}

	/**
	 * Same as prepareCall(Object, String), with the result set type and concurrency forwarded on
	 * both branches.
	 */
	public static Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {

		checkNull(connection);

		Object	statement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.CALLABLE_STATEMENT, sql, connection);

				statement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);

				sqlRules.getBackend().storeTaintedSQL(statement, sql);
			}
			finally {

				event.endEvent();
			}

			return statement;
		}
		else
			return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Same as prepareCall(Object, String), with type, concurrency and holdability forwarded on
	 * both branches.
	 */
	public static Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {

		checkNull(connection);

		Object	statement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.CALLABLE_STATEMENT, sql, connection);

				statement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);

				sqlRules.getBackend().storeTaintedSQL(statement, sql);
			}
			finally {

				event.endEvent();
			}

			return statement;
		}
		else
			return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Prepared statement form of the prepareCall flow, checked with the PREPARED_STATEMENT type.
	 */
	public static Object prepareStatement(Object connection, String sql) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql);

				// Registering the statement with its SQL text links the object to the tainted
				// text. The prepared execute wrappers then pass that object to the backend when a
				// SQL exception occurs.
				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql);
	}

	public static Object prepareStatement(Object connection, String sql, int autoGeneratedKeys) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);

				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
	}

	/**
	 * Same as prepareStatement(Object, String), with column indexes forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, int[] columnIndexes) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);

				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
	}

	/**
	 * Same as prepareStatement(Object, String), with result set type and concurrency forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);

				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Same as prepareStatement(Object, String), with type, concurrency and holdability forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);

				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Same as prepareStatement(Object, String), with column names forwarded.
	 */
	public static Object prepareStatement(Object connection, String sql, String[] columnNames) throws Exception {

		checkNull(connection);

		Object	preparedStatement;
		SqlRuleStorage sqlRules;
		ThreadEvent event;

		if(TAINTER.isStringTainted(sql) && (sqlRules = (SqlRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.SQL)) != null && (event = EVENTS.startEvent()) != null) {

			try {

				verifyQueryAndApplyAction(sqlRules, QueryType.PREPARED_STATEMENT, sql, connection);

				preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);

				sqlRules.getBackend().storeTaintedSQL(preparedStatement, sql);
			}
			finally {

				event.endEvent();
			}

			return preparedStatement;
		}
		else
			return SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
	}

	/**
	 * ResultSet readers taint each value they return. The result set is not null-checked here, so
	 * a null goes straight to the accessor.
	 */
	public static String ResultSet_getNString(Object	resultSet, int columnIndex) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getNString(resultSet, columnIndex));
	}

	public static String ResultSet_getNString(Object	resultSet, String columnName) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getNString(resultSet, columnName));
	}

	/**
	 * Column-index form of the ResultSet string reader; the index is forwarded unchanged.
	 */
	public static String ResultSet_getString(Object resSet, int id) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getString(resSet, id));
	}

	public static String ResultSet_getString(Object resSet, String name) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getString(resSet, name));
	}

	/**
	 * The array object is tainted as returned by the driver.
	 */
	public static Object ResultSet_getArray(Object resSet, int id) throws Exception {

		Object result = SqlResultSetAccess.get().getArray(resSet, id);
		return TAINTER.taint(result);
	}

	/**
	 * Whole column objects are tainted whatever their type.
	 */
	public static Object ResultSet_getObject(Object resSet, int id) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getObject(resSet, id));
	}

	public static Object ResultSet_getArray(Object resSet, String columnLabel) throws Exception {

		Object result = SqlResultSetAccess.get().getArray(resSet, columnLabel);
		return TAINTER.taint(result);
	}

	public static Object ResultSet_getObject(Object resSet, String columnLabel) throws Exception {

		return TAINTER.taint(SqlResultSetAccess.get().getObject(resSet, columnLabel));
	}

	/**
	 * Reads part of a CLOB. Position and length go to the accessor unchanged, and the returned
	 * text is tainted.
	 */
	public static String getSubString(Object clob, long position, int length) throws Exception {

		return TAINTER.taint(SqlClobAccess.get().getSubString(clob, position, length));
	}

	/**
	 * NCLOB counterpart of getSubString, going through the NCLOB accessor.
	 */
	public static String getSubStringNclob(Object nclob, long position, int length) throws Exception {

		return TAINTER.taint(SqlNClobAccess.get().getSubstring(nclob, position, length));
	}

	/**
	 * The full string content of an SQLXML value is tainted before it is returned.
	 */
	public static String getStringSQLXML(Object sqlXml) throws Exception {

		return TAINTER.taint(SqlXmlAccess.get().getString(sqlXml));
	}
}
