package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * NClob.getSubString on NClobs passed as Object.
 */
public class SqlNClobAccess extends Access {

  private static SqlNClobAccess access;

  public static void install(final SqlNClobAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlNClobAccess get() {
    return access;
  }

  final MegamorphicMethod getSubString = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

  /** Position is 1-based, as in JDBC. */
  public String getSubstring(final Object nclob, final long position, final int length) throws Exception {
    return getSubString.invokeString(nclob, position, length);
  }
}
