/*
 * Declares callable-statement reads, by parameter index or by name, as abstract methods taking
 * Objects; an installed subclass supplies them, and install sets the single instance that get
 * returns.
 */
package valvirel.core.access;

public abstract class SqlCallableStatementAccess extends Access {

  private static SqlCallableStatementAccess access;

  public static void install(final SqlCallableStatementAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlCallableStatementAccess get() {
    return access;
  }

  /**
   * getNString declares no checked exceptions, so implementations must handle or wrap any
   * SQLException themselves, while the other reads may throw Exception. Parameter indexes follow
   * JDBC and start at 1.
   */
  public abstract String getNString(final Object callableStatement, final int paramIndex);
  public abstract String getNString(final Object callableStatement, final String parameterName);
  public abstract Object getObject(final Object callableStatement, final int paramIndex) throws Exception;
  public abstract Object getObject(final Object callableStatement, final int paramIndex, final Object map) throws Exception;
  public abstract Object getObject(final Object callableStatement, final String parameterName) throws Exception;
  public abstract Object getObject(final Object callableStatement, final String parameterName, final Object map) throws Exception;
  public abstract String getString(final Object callableStatement, final int paramIndex) throws Exception;
  public abstract String getString(final Object callableStatement, final String parameterName) throws Exception;
}
