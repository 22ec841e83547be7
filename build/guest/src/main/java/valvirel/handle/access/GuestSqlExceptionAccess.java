/*
 * Lets Object-typed code recognize, create and inspect java.sql.SQLException. getErrorCode casts
 * without checking, so call it only after isInstanceOf returns true.
 */
package valvirel.handle.access;

import java.sql.SQLException;

import valvirel.core.access.SQLExceptionAccess;

@SuppressWarnings("unused")
public final class GuestSqlExceptionAccess extends SQLExceptionAccess {

  @Override
  public int getErrorCode(Exception exception) {
    return ((SQLException) exception).getErrorCode();
  }

  @Override
  public boolean isInstanceOf(Exception exception) {
    return exception instanceof SQLException;
  }

  @Override
  public Exception newSQLException(String reason) {
    // The new exception has a vendor error code of zero and a null SQL state.
    return new SQLException(reason);
  }

}
