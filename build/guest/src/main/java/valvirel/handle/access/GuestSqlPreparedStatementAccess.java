/*
 * Runs a java.sql.PreparedStatement held as Object. execute, executeQuery and executeUpdate cast
 * and delegate directly. executeLargeUpdate instead goes through a MegamorphicMethod handle built
 * from its JVM descriptor and returns the row count as a long.
 */
package valvirel.handle.access;

import java.sql.PreparedStatement;

import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

@SuppressWarnings("unused")
public final class GuestSqlPreparedStatementAccess extends SqlPreparedStatementAccess {

  /**
   * The descriptor takes no arguments, and its trailing J marks a long return, which matches the
   * invokeLong call below.
   */
  private final MegamorphicMethod executeLargeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/PreparedStatement.executeLargeUpdate()J");

  @Override
  public boolean execute(Object preparedStatement) throws Exception {
    // Returns true when the first result is a ResultSet, and false for an update count or no
    // result at all.
    return ((PreparedStatement) preparedStatement).execute();
  }

  @Override
  public long executeLargeUpdate(Object preparedStatement) throws Exception {
    return executeLargeUpdate.invokeLong(preparedStatement);
  }

  @Override
  public Object executeQuery(Object preparedStatement) throws Exception {
    return ((PreparedStatement) preparedStatement).executeQuery();
  }

  @Override
  public int executeUpdate(Object preparedStatement) throws Exception {
    // The count is an int. executeLargeUpdate returns the same count as a long.
    return ((PreparedStatement) preparedStatement).executeUpdate();
  }

}
