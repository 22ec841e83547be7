/*
 * Exposes the JVM's current default locale as a plain Object through a single static instance that
 * install sets and get returns.
 */
package valvirel.core.access;

import java.util.Locale;

public class LocaleAccess extends Access {

  private static LocaleAccess access;

  public static void install(final LocaleAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static LocaleAccess get() {
    return access;
  }

  public Object getDefault() {
    return Locale.getDefault();
  }
}
