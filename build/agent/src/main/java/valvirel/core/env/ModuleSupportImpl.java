package valvirel.core.env;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import sylara.unsafe.Inaccessible;
import sun.misc.Unsafe;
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
   * Calls the non-public Module method that opens a package to all unnamed modules. The agent's
   * classes are not on the boot class path, where a PrivilegedAccessor would be exempt from access
   * checks, so the method is reached through the JDK's trusted method handle lookup.
   */
  static final class Accessor {
    private static final MethodHandle ADD_OPENS_TO_ALL_UNNAMED = addOpensToAllUnnamed();

    private static MethodHandle addOpensToAllUnnamed() {
      try {
        final Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Unsafe unsafe = (Unsafe) unsafeField.get(null);
        final Field implLookup = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        final MethodHandles.Lookup trusted = (MethodHandles.Lookup)
            unsafe.getObject(unsafe.staticFieldBase(implLookup), unsafe.staticFieldOffset(implLookup));
        return trusted.findVirtual(Module.class, "implAddOpensToAllUnnamed",
            MethodType.methodType(void.class, String.class));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot open JRE modules", e);
      }
    }

    static void open(final Module module, final String packageName) {
      if (module.isNamed() && !module.isOpen(packageName)) {
        try {
          ADD_OPENS_TO_ALL_UNNAMED.invokeExact(module, packageName);
        } catch (Throwable e) {
          throw new IllegalStateException("Cannot open " + packageName + " of " + module, e);
        }
      }
    }
  }
}
