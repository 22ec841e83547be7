/*
 * Gives callers typed access to a CallableStatement passed as Object. The getNString overloads go
 * through MegamorphicMethod handles that SqlAccessUtils resolves from JVM descriptors. getObject
 * and getString cast straight to java.sql.CallableStatement and let its SQLException pass out
 * through the throws Exception clause.
 */
package valvirel.core.access.agent;

import java.sql.CallableStatement;
import java.util.Map;

import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlCallableStatementAccessImpl extends SqlCallableStatementAccess {
    /**
     * There is one handle per overload because each descriptor names a single signature: the int
     * one takes a parameter index and the String one takes a parameter name.
     */
    private final MegamorphicMethod<String>  getNString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/CallableStatement.getNString(I)Ljava/lang/String;" );
    private final MegamorphicMethod<String>  getNString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;" );

    @Override
    public String getNString(Object callableStatement, int columnIndex) {
        // Unlike the cast-based methods below, these declare no checked exception.
        return getNString_Int.invokeString( callableStatement, columnIndex );
    }

    @Override
    public String getNString(Object callableStatement, String columnName) {
        return getNString_String.invokeString( callableStatement, columnName );
    }

    @Override
    public Object getObject(Object callableStatement, int parameterIndex) throws Exception {
        return ( (CallableStatement) callableStatement ).getObject( parameterIndex );
    }

    @Override
    public Object getObject(Object callableStatement, int parameterIndex, Object map) throws Exception {
        // The map argument is cast to a raw Map; if the object is not a Map, the cast fails with
        // ClassCastException before the driver is called.
        return ( (CallableStatement) callableStatement ).getObject( parameterIndex, (Map) map );
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName) throws Exception {
        return ( (CallableStatement) callableStatement ).getObject( parameterName );
    }

    @Override
    public Object getObject(Object callableStatement, String parameterName, Object map) throws Exception {
        return ( (CallableStatement) callableStatement ).getObject( parameterName, (Map) map );
    }
    
    @Override
    public String getString(Object callableStatement, int parameterIndex) throws Exception {
        return ( (CallableStatement) callableStatement ).getString( parameterIndex );
    }

    @Override
    public String getString(Object callableStatement, String parameterName) throws Exception {
        return ( (CallableStatement) callableStatement ).getString( parameterName );
    }
}
