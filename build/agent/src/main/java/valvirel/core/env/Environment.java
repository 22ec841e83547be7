/*
 * Holds the single Environment instance that the agent's runtime queries, plus abstract hooks that
 * each runtime flavor implements. install stores the instance, forces InitTrampolineImpl to load,
 * and then runs init(). init() sets up logging and installs the rule factory. The protected static
 * helpers are for subclasses during setup: loading firewall rules and reloading them when the
 * configuration file changes, routing logs to a remote peer, and building ARMR capabilities from
 * the advertised versions. The process environment and working directory are captured once, when
 * the class is initialized.
 */
package valvirel.core.env;

import renlera.api.core.ArmrRule;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.SingletonGuard;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.dynatrace.DynatraceBackendWrapper;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.logging.AgentRemoteEventLogger;
import valvirel.core.logging.FileSystemLogger;
import valvirel.core.logging.LogService;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintSource;

public abstract class Environment {
  public static final String USER_DIR = System.getProperty("user.dir");
  /**
   * This is resolved to an absolute path once, at class initialization, so later changes to
   * user.dir have no effect here.
   */
  public static final File USER_DIR_FILE = new File(USER_DIR).getAbsoluteFile();

  /**
   * This is a snapshot of System.getenv() taken at class initialization, and that map cannot be
   * modified.
   */
  private static final Map<String, String> ORIGINAL_ENVIRONMENT_PROPETIES = System.getenv();
  private static Environment impl;

  public static Map<String, String> getSystemEnvironmentMap() {
    return ORIGINAL_ENVIRONMENT_PROPETIES;
  }

  protected Environment() {}

  public static Environment getEnvironment() {
    final Environment env = impl;
    // SingletonGuard is told about the missing environment, and whatever impl holds is still
    // returned.
    if (env == null) SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "Not configured");
    return env;
  }

  public static boolean isInstalled() {
    return impl != null;
  }

  public static void install(final Environment env) throws Exception {
    if (impl != null) SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.ENVIRONMENT, "environment already loaded");
    // impl is assigned before the trampoline is created and before init() runs.
    // InitTrampolineImpl.isVirtualized calls getEnvironment(), so it needs this instance to be
    // visible already.
    impl = env;
    // force loading of the init trampoline
    new InitTrampolineImpl();
    impl.init();
  }

  protected void init() throws Exception {
    // Logging is configured before the rule factory is installed, so anything the factory logs is
    // routed through that configuration.
    FileSystemLogger.initialiseLogConfig();

    RuleFactory.install(createRuleFactory());
  }

  public File getUserDir() {
    return USER_DIR_FILE;
  }

  public abstract String getAgentLabel();

  public abstract JREInfo getApplicationJRE();

  public abstract ARMRClassLoader newARMRClassLoader(ClassLoaderReference classLoaderRef, Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses);

  public abstract Class loadObnonexClass(final String className) throws ClassNotFoundException;

  public abstract boolean isObnonexClass(final Class clazz);

  public abstract boolean isObnonexClass(final ClassLoader loader, final String className);

  public abstract boolean isObnonexLoader(final ClassLoader loader);

  public abstract URL[] getBootstrapURLs();

  public abstract Instrumentation getInstrumentation();

  public abstract boolean isBooted();

  public abstract boolean supportsArmrRule(final ArmrRule rule);

  @Deprecated
  public abstract boolean shouldCompileHooks(final Category... categories);

  public abstract void setTaintingEnabled(final EnumSet<TaintSource> sources);

  public abstract void setTaintingDisabled(final EnumSet<TaintSource> sources);

  public abstract boolean isVirtualized();

  public abstract File getAgentJarFile();

  public abstract File getGuestJarFile();

  public abstract DynatraceBackendWrapper getDynatraceBackendWrapper();

  public abstract boolean isValvirelThread(final Thread thread);

  public abstract ThreadState getThreadState(final Thread thread);

  public abstract void setThreadState(final Thread thread, final ThreadState state);

  @Deprecated
  protected abstract RuleFactory createRuleFactory();

  protected static void loadRulesAndConfigureReload(final JavaApplicationFirewall jaf) {
    try {
      jaf.initRules();
    } catch (final InvalidRuleException invalid) {
      // An invalid rule set is logged, not rethrown. The flag chooses between logging the whole
      // exception and logging only its message. Either way, rule reload is still configured
      // afterwards.
      if (Flag.getBoolean("oceanic.ShowStart"))
        ConsoleLogger.severe(invalid);
      else
        ConsoleLogger.severe(invalid.getMessage());
    }
    configureRuleReload(jaf);
  }

  protected static void configureRuleReload(final JavaApplicationFirewall jaf) {
    final RuleConfigurationFile ruleConfig = AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE);
    // Without a rule-configuration capability, the rules are loaded once and never reloaded.
    if (ruleConfig == null) return;
    ruleConfig.addContentChangeListener(new Runnable() {
      @Override
      public void run() {
        // The listener keeps a reference to the firewall and refreshes its rules on every content
        // change of the file.
        jaf.refreshRules();
      }
    });
  }

  protected static void setUpPortalLogging() {
    // Remote event logging is wired up only when the controller flag is set; otherwise LogService
    // is not touched.
    if (Flag.getBoolean("oceanic.ControllerPresent")) {
      final CefEventListener loggingPeer = AgentInterface.getCapability(Capabilities.COMMON_EVENTS);
      LogService.setRemotePeer(new AgentRemoteEventLogger(loggingPeer));
    }
  }

  protected static ArmrCapabilities setUpArmrCapabilities() {
    final int[][] supportedArmrVersions = AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS);
    // The capability gives one int array per supported version, and the factory turns them into an
    // ArmrCapabilities.
    return ArmrCapabilitiesFactory.from(supportedArmrVersions);
  }

}
