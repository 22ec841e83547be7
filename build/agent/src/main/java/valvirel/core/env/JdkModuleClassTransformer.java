package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;

/**
 * On Java 9+ opens the JDK's modules to the agent once, before any JDK class is rewritten: every
 * package of the boot layer is exported and opened to the unnamed modules of the agent's loader
 * and of the boot loader (where the trampolines are injected), and every JDK module reads those
 * unnamed modules, so rewritten JDK classes may call the trampolines. Older JREs have no modules.
 */
public final class JdkModuleClassTransformer {
  private static boolean transformed;

  private JdkModuleClassTransformer() {
  }

  public static synchronized void transformOnce(final Instrumentation api) {
    if (transformed) return;
    transformed = true;
    if (!JREInfo.getHostInfo().isJava9Plus()) return;
    try {
      final Module agentModule = JdkModuleClassTransformer.class.getModule();
      Java9.openTo(api, agentModule);
      // jdk.internal.loader is exported now, so the boot loader's unnamed module can be reached.
      Java9.openTo(api, jdk.internal.loader.BootLoader.getUnnamedModule());
    } catch (Throwable t) {
      BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
    }
  }

  /**
   * Holds the module API calls, so that older JREs never link against them.
   */
  static final class Java9 {
    static void openTo(final Instrumentation api, final Module target) {
      final Set<Module> targets = Collections.singleton(target);
      for (final Module module : ModuleLayer.boot().modules()) {
        final Map<String, Set<Module>> packages = new HashMap<String, Set<Module>>();
        for (final String packageName : module.getPackages()) {
          packages.put(packageName, targets);
        }
        api.redefineModule(module, targets, packages, packages,
            Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
      }
    }
  }
}
