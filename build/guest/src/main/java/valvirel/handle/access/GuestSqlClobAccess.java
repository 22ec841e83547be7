/*
 * Extracts text from a java.sql.Clob passed as Object. The position is 1-based, so pos 1 with
 * length 5 returns the first five characters.
 */
package valvirel.handle.access;

import java.sql.Clob;

import valvirel.core.access.SqlClobAccess;

@SuppressWarnings("unused")
public final class GuestSqlClobAccess extends SqlClobAccess {

  @Override
  public String getSubString(Object clob, long pos, int length) throws Exception {
    return ((Clob) clob).getSubString(pos, length);
  }

}
