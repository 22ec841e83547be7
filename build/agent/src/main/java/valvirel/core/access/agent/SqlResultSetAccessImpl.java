/*
 * Reads column values from a ResultSet passed as Object. The getArray, getObject and getString
 * overloads cast to java.sql.ResultSet and take either a 1-based column index or a column label.
 * The getNString pair instead calls through two MegamorphicMethod handles that SqlAccessUtils
 * resolves from JVM descriptors.
 */
package valvirel.core.access.agent;

import java.sql.ResultSet;

import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlResultSetAccessImpl extends SqlResultSetAccess {
    /**
     * These are instance fields despite their constant-style names, so the lookup runs once for
     * each SqlResultSetAccessImpl created.
     */
    private final MegamorphicMethod<String> GET_N_STRING_BY_INDEX = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/ResultSet.getNString(I)Ljava/lang/String;" );
    private final MegamorphicMethod<String> GET_N_STRING_BY_NAME = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;" );

    @Override
    public Object getArray(Object resultSet, int id) throws Exception {
        // Returns the driver's java.sql.Array as an Object; a SQL NULL column yields null, as JDBC
        // specifies.
        return ( (ResultSet) resultSet ).getArray( id );
    }

    @Override
    public Object getArray(Object resSet, String columnLabel) throws Exception {
        return ( (ResultSet) resSet ).getArray( columnLabel );
    }

    @Override
    public String getNString(Object resultSet, int columnIndex) {
        // Declares no checked exception, unlike the cast-based readers.
        return GET_N_STRING_BY_INDEX.invokeString( resultSet, columnIndex );
    }

    @Override
    public String getNString(Object resultSet, String columnName) {
        return GET_N_STRING_BY_NAME.invokeString( resultSet, columnName );
    }

    @Override
    public Object getObject(Object resultSet, int id) throws Exception {
        return ( (ResultSet) resultSet ).getObject( id );
    }

    @Override
    public Object getObject(Object resSet, String columnLabel) throws Exception {
        return ( (ResultSet) resSet ).getObject( columnLabel );
    }
    
    @Override
    public String getString(Object resultSet, int id) throws Exception {
        return ( (ResultSet) resultSet ).getString( id );
    }
    
    @Override
    public String getString(Object resultSet, String name) throws Exception {
        return ( (ResultSet) resultSet ).getString( name );
    }
}
