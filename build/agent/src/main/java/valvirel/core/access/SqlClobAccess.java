package valvirel.core.access;

/**
 * Clob.getSubString on Clobs passed as Object. Abstract: get() returns null until install() runs with an implementation.
 */
public abstract class SqlClobAccess extends Access {

  private static SqlClobAccess access;

  public static void install(final SqlClobAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SqlClobAccess get() {
    return access;
  }

  public abstract String getSubString(Object clob, long pos, int length) throws Exception;
}
