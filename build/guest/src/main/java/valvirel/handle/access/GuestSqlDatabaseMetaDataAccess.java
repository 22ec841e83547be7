/*
 * Reports the database product name and the connection URL from a java.sql.DatabaseMetaData held
 * as Object. getURL may return null when no URL can be generated.
 */
package valvirel.handle.access;

import java.sql.DatabaseMetaData;

import valvirel.core.access.SqlDatabaseMetaDataAccess;

public final class GuestSqlDatabaseMetaDataAccess extends SqlDatabaseMetaDataAccess {

  @Override
  public String getDatabaseProductName(Object databaseMetaData) throws Exception {
    return ((DatabaseMetaData) databaseMetaData).getDatabaseProductName();
  }

  @Override
  public String getURL(Object databaseMetaData) throws Exception {
    return ((DatabaseMetaData) databaseMetaData).getURL();
  }

}
