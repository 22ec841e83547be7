package valvirel.core.access;

/**
 * JDBC ResultSet column reads on result sets passed as Object. Abstract: get() returns null until install() runs with an implementation.
 */
public abstract class SqlResultSetAccess extends Access {

  private static SqlResultSetAccess access;

  public static void install(final SqlResultSetAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlResultSetAccess get() {
    return access;
  }

  public abstract Object getArray(Object resultSet, int id) throws Exception;
  public abstract Object getArray(Object resSet, String columnLabel) throws Exception;
  public abstract String getNString(Object resultSet, int columnIndex);
  public abstract String getNString(Object resultSet, String columnName);
  public abstract Object getObject(Object resultSet, int id) throws Exception;
  public abstract Object getObject(Object resSet, String columnLabel) throws Exception;
  public abstract String getString(Object resultSet, int id) throws Exception;
  public abstract String getString(Object resultSet, String name) throws Exception;
}
