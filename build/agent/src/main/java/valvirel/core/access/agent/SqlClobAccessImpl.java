package valvirel.core.access.agent;

import java.sql.Clob;

import valvirel.core.access.SqlClobAccess;

/**
 * Agent side of SqlClobAccess: casts to java.sql.Clob, which the agent can link against.
 */
public final class SqlClobAccessImpl extends SqlClobAccess {
    @Override
    public String getSubString(Object clob, long pos, int length) throws Exception {
        return ( (Clob) clob ).getSubString( pos, length );
    }
}
