package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * SQLXML.getString on SQLXML values passed as Object.
 */
public class SqlXmlAccess extends Access {

  private static SqlXmlAccess access;

  public static void install(final SqlXmlAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlXmlAccess get() {
    return access;
  }

  final MegamorphicMethod getString = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/SQLXML.getString()Ljava/lang/String;");

  public String getString(final Object sqlXml) throws Exception {
    return getString.invokeString(sqlXml);
  }
}
