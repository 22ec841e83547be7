/*
 * Implements SQLException access for the agent. Error codes are read, and instances recognized,
 * through a MegamorphicMethod bound to the int-returning getErrorCode descriptor. New exceptions
 * are built through a ConstructorAccess on the platform loader that takes a single String message.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SQLExceptionAccessImpl extends SQLExceptionAccess {
    private final MegamorphicMethod<Integer> getErrorCode = SqlAccessUtils.forJavaOrJavaxSqlInterface( "java/sql/SQLException.getErrorCode()I" );
    private final ConstructorAccess newSQLException = new ConstructorAccess( BuiltInSelfTest.SQL, getPlatformLoader(), "java/sql/SQLException.<init>(Ljava/lang/String;)V" );

    @Override
    public int getErrorCode(Exception exception) {
        return getErrorCode.invokeInt( exception );
    }

    @Override
    public boolean isInstanceOf(Exception exception) {
        return getErrorCode.isInstanceOf( exception );
    }

    @Override
    public Exception newSQLException(String message) {
        // The constructor takes only the message, so the new exception carries nothing but that
        // text.
        return (Exception) newSQLException.newInstance( message );
    }
}
