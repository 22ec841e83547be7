/*
 * Reads column values from a java.sql.ResultSet held as Object, either by 1-based column index or
 * by column label. The getNString overloads go through MegamorphicMethod handles built by
 * SqlAccessUtils from JVM descriptors; the other getters cast and delegate directly. Each getter
 * reads the current row, so the caller must first position the cursor, for example with next.
 */
package valvirel.handle.access;

import java.sql.ResultSet;

import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

@SuppressWarnings("unused")
public final class GuestSqlResultSetAccess extends SqlResultSetAccess {

  private final MegamorphicMethod<String> GET_N_STRING_BY_INDEX = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getNString(I)Ljava/lang/String;");
  private final MegamorphicMethod<String> GET_N_STRING_BY_NAME = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;");

  @Override
  public Object getArray(Object resultSet, int id) throws Exception {
    // Returns a java.sql.Array, or null for SQL NULL. Index 1 is the first column.
    return ((ResultSet) resultSet).getArray(id);
  }

  @Override
  public Object getArray(Object resSet, String columnLabel) throws Exception {
    return ((ResultSet) resSet).getArray(columnLabel);
  }

  @Override
  public String getNString(Object resultSet, int columnIndex) {
    return GET_N_STRING_BY_INDEX.invokeString(resultSet, columnIndex);
  }

  @Override
  public String getNString(Object resultSet, String columnName) {
    return GET_N_STRING_BY_NAME.invokeString(resultSet, columnName);
  }

  @Override
  public Object getObject(Object resultSet, int id) throws Exception {
    return ((ResultSet) resultSet).getObject(id);
  }

  @Override
  public Object getObject(Object resSet, String columnLabel) throws Exception {
    // When several columns share a label, JDBC returns the value of the first matching column.
    return ((ResultSet) resSet).getObject(columnLabel);
  }

  @Override
  public String getString(Object resultSet, int id) throws Exception {
    // SQL NULL yields null rather than an empty string.
    return ((ResultSet) resultSet).getString(id);
  }

  @Override
  public String getString(Object resultSet, String name) throws Exception {
    return ((ResultSet) resultSet).getString(name);
  }

}
