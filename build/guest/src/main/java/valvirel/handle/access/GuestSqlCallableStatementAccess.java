/*
 * Reads OUT parameter values from a java.sql.CallableStatement held as Object. The getObject and
 * getString overloads cast and delegate directly. The getNString overloads instead call
 * MegamorphicMethod handles that SqlAccessUtils.forJavaOrJavaxSqlInterface builds from JVM method
 * descriptors. The getObject overloads that take a map cast it to the JDBC mapping from SQL type
 * names to classes.
 */
package valvirel.handle.access;

import java.sql.CallableStatement;
import java.util.Map;

import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class GuestSqlCallableStatementAccess extends SqlCallableStatementAccess {

  private final MegamorphicMethod<String> getNString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(I)Ljava/lang/String;");
  private final MegamorphicMethod<String> getNString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");

  @Override
  public String getNString(Object callableStatement, int columnIndex) {
    // JDBC parameter indexes are 1-based, so the first parameter is index 1.
    return getNString_Int.invokeString(callableStatement, columnIndex);
  }

  @Override
  public String getNString(Object callableStatement, String columnName) {
    return getNString_String.invokeString(callableStatement, columnName);
  }

  @Override
  public Object getObject(Object callableStatement, int parameterIndex) throws Exception {
    // Returns null when the OUT parameter holds SQL NULL.
    return ((CallableStatement) callableStatement).getObject(parameterIndex);
  }

  @Override
  public Object getObject(Object callableStatement, int parameterIndex, Object map) throws Exception {
    // The generic cast is unchecked, so only the Map type itself is verified at runtime.
    return ((CallableStatement) callableStatement).getObject(parameterIndex, (Map<String, Class<?>>) map);
  }

  @Override
  public Object getObject(Object callableStatement, String parameterName) throws Exception {
    return ((CallableStatement) callableStatement).getObject(parameterName);
  }

  @Override
  public Object getObject(Object callableStatement, String parameterName, Object map) throws Exception {
    return ((CallableStatement) callableStatement).getObject(parameterName, (Map<String, Class<?>>) map);
  }

  @Override
  public String getString(Object callableStatement, int parameterIndex) throws Exception {
    // Returns null, not an empty string, for SQL NULL.
    return ((CallableStatement) callableStatement).getString(parameterIndex);
  }

  @Override
  public String getString(Object callableStatement, String parameterName) throws Exception {
    return ((CallableStatement) callableStatement).getString(parameterName);
  }

}
