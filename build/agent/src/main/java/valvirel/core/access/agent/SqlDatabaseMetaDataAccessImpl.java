package valvirel.core.access.agent;

import java.sql.DatabaseMetaData;

import valvirel.core.access.SqlDatabaseMetaDataAccess;

/**
 * Agent side of SqlDatabaseMetaDataAccess: casts to java.sql.DatabaseMetaData.
 */
public final class SqlDatabaseMetaDataAccessImpl extends SqlDatabaseMetaDataAccess {
    @Override
    public String getDatabaseProductName(Object databaseMetaData) throws Exception {
        return ( (DatabaseMetaData) databaseMetaData ).getDatabaseProductName();
    }

    @Override
    public String getURL(Object databaseMetaData) throws Exception {
        return ( (DatabaseMetaData) databaseMetaData ).getURL();
    }
}
