package valvirel.core.access;

/**
 * JDBC SQLException operations for exceptions the application raised, reached without linking to java.sql. Abstract: get() returns null until install() runs with an implementation.
 */
public abstract class SQLExceptionAccess extends Access {

  private static SQLExceptionAccess access;

  public static void install(final SQLExceptionAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static SQLExceptionAccess get() {
    return access;
  }

  public abstract int getErrorCode(Exception exception);
  public abstract boolean isInstanceOf(Exception exception);
  public abstract Exception newSQLException(String message);
}
