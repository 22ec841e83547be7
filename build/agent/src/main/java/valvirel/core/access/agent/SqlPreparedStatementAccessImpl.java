/*
 * Runs a PreparedStatement handed over as Object. execute, executeQuery and executeUpdate cast to
 * java.sql.PreparedStatement and call it directly, while executeLargeUpdate goes through a
 * MegamorphicMethod resolved from its long-returning descriptor.
 */
package valvirel.core.access.agent;

import java.sql.PreparedStatement;

import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlPreparedStatementAccessImpl extends SqlPreparedStatementAccess {
    private final MegamorphicMethod<Long> executeLargeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/PreparedStatement.executeLargeUpdate()J" );

    @Override
    public boolean execute(Object preparedStatement) throws Exception {
        return ( (PreparedStatement) preparedStatement ).execute();
    }

    @Override
    public long executeLargeUpdate(Object preparedStatement) throws Exception {
        // Returns the row count as a long through invokeLong, so counts above Integer.MAX_VALUE
        // are not cut down to executeUpdate's int.
        return executeLargeUpdate.invokeLong( preparedStatement );
    }

    @Override
    public Object executeQuery(Object preparedStatement) throws Exception {
        return ( (PreparedStatement) preparedStatement ).executeQuery();
    }

    @Override
    public int executeUpdate(Object preparedStatement) throws Exception {
        return ( (PreparedStatement) preparedStatement ).executeUpdate();
    }
}
