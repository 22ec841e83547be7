package valvirel.core.access;

/**
 * JDBC PreparedStatement operations on statements passed as Object. Abstract: get() returns null until install() runs with an implementation.
 */
public abstract class SqlPreparedStatementAccess extends Access {

  private static SqlPreparedStatementAccess access;

  public static void install(final SqlPreparedStatementAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlPreparedStatementAccess get() {
    return access;
  }

  public abstract boolean execute(Object preparedStatement) throws Exception;
  public abstract long executeLargeUpdate(Object preparedStatement) throws Exception;
  public abstract Object executeQuery(Object preparedStatement) throws Exception;
  public abstract int executeUpdate(Object preparedStatement) throws Exception;
}
