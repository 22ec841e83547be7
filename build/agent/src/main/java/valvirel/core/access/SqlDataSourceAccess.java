package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * DataSource.getConnection on data sources passed as Object, resolved in java.sql or javax.sql.
 */
public class SqlDataSourceAccess extends Access {

  private static SqlDataSourceAccess access;

  public static void install(final SqlDataSourceAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlDataSourceAccess get() {
    return access;
  }

  final MegamorphicMethod getConnection = SqlAccessUtils.forJavaOrJavaxSqlInterface("javax/sql/DataSource.getConnection()Ljava/sql/Connection;");
  final MegamorphicMethod getConnectionUser = SqlAccessUtils.forJavaOrJavaxSqlInterface("javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");

  public Object getConnection(final Object dataSource) throws Exception {
    return getConnection.invoke(dataSource);
  }

  public Object getConnection(final Object dataSource, final String user, final String password) throws Exception {
    return getConnectionUser.invoke(dataSource, user, password);
  }
}
