package valvirel.core.access;

/**
 * DatabaseMetaData reads on metadata passed as Object. Abstract: get() returns null until install() runs with an implementation.
 */
public abstract class SqlDatabaseMetaDataAccess extends Access {

  private static SqlDatabaseMetaDataAccess access;

  public static void install(final SqlDatabaseMetaDataAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlDatabaseMetaDataAccess get() {
    return access;
  }

  public abstract String getDatabaseProductName(Object databaseMetaData) throws Exception;
  public abstract String getURL(Object databaseMetaData) throws Exception;
}
