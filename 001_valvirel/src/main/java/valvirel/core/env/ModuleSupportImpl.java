package valvirel.core.env;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;
import valvirel.core.recompiler.JREInfo;

/**
 * ModuleSupport of the host JRE: on Java 9+ opens packages of named modules to all unnamed
 * modules, where the agent's classes and the application's classes live; on older JREs there are
 * no modules and nothing is done.
 */
@Inaccessible
public final class ModuleSupportImpl extends ModuleSupport {
  private static final boolean JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();

  @Override
  protected void addOpensForClassImpl(final Class clazz) {
    if (!JAVA9_PLUS) return;
    final String name = clazz.getName();
    final int dot = name.lastIndexOf('.');
    if (clazz.isArray() || clazz.isPrimitive() || dot < 0) return;
    Accessor.open(clazz.getModule(), name.substring(0, dot));
  }

  @Override
  protected boolean addOpensForPackageImpl(final String packageName) {
    if (!JAVA9_PLUS) return true;
    for (Module module : ModuleLayer.boot().modules()) {
      if (module.getPackages().contains(packageName)) {
        Accessor.open(module, packageName);
        return true;
      }
    }
    return false;
  }

  /**
   * Calls the non-public Module method that opens a package to all unnamed modules.
   */
  @Inaccessible
  static final class Accessor extends PrivilegedAccessor {
    static void open(final Module module, final String packageName) {
      if (module.isNamed() && !module.isOpen(packageName)) {
        module.implAddOpensToAllUnnamed(packageName);
      }
    }
  }
}
