package valvirel.core.env;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * Opens packages of the JDK's named modules so that the agent can reach their non-public
 * members by reflection. The implementation for the host JRE is installed once at start-up;
 * before that the calls do nothing.
 */
public abstract class ModuleSupport {
  private static final boolean TRACE = Flag.getBoolean(UserOptions.TRACE_MODULE_SUPPORT);

  private static ModuleSupport support;

  public static void install(final ModuleSupport support) {
    if (ModuleSupport.support != null) throw new IllegalStateException();
    ModuleSupport.support = support;
  }

  /**
   * Opens the package of the class when the class is in a named module.
   */
  protected abstract void addOpensForClassImpl(Class clazz);

  /**
   * Opens the named package of whichever boot layer module holds it.
   * @return false if no module holds the package
   */
  protected abstract boolean addOpensForPackageImpl(String packageName);

  public static void addOpensForClass(final Class clazz) {
    final ModuleSupport impl = support;
    if (impl == null || clazz == null) return;
    if (TRACE) ConsoleLogger.info("ModuleSupport: opening package of " + clazz.getName());
    impl.addOpensForClassImpl(clazz);
  }

  public static void addOpensForJRE(final String... packageNames) {
    final ModuleSupport impl = support;
    if (impl == null) return;
    for (String packageName : packageNames) {
      if (TRACE) ConsoleLogger.info("ModuleSupport: opening package " + packageName);
      if (!impl.addOpensForPackageImpl(packageName)) {
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("No JRE module holds package '" + packageName + "'");
      }
    }
  }
}
