package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import obnonex.Container;
import obnonex.Messages;
import obnonex.properties.ObnonexProperties;

/**
 * Starts the agent. It is the class loader of the agent's jars in "oceanic.OceanicHome" (core.jar,
 * and host.jar for the container), reads the settings, and hands over to the agent core
 * (valvirel.core.Main.startAgent) or, with "oceanic.ContainerHome", to the container launcher
 * (valvirel.host.launcher.Main.main).
 */
public class Loader extends ClassLoader {

  // A lock per class name: the console connection's thread loads agent classes while the start-up
  // thread, holding the lock of another name, waits for a class that the first one is loading.
  static {
    registerAsParallelCapable();
  }

  private static final String PROPERTIES_IMPL_CLASS_NAME = "obnonex.properties.ObnonexPropertiesImpl";
  private static final String AGENT_MAIN_CLASS_NAME = "valvirel.core.Main";
  private static final String CONTROLLER_DAEMON_CLASS_NAME = "obnonex.controller.ControllerDaemon";
  private static final String AGENT_START_METHOD_NAME = "startAgent";
  private static final String CONTAINER_MAIN_CLASS_NAME = "valvirel.host.launcher.Main";
  private static final String CONTAINER_MAIN_METHOD_NAME = "main";

  /** Classes of connect.jar that the agent uses as well (besides obnonex.safezone). */
  private static final String[] SHARED_CLASS_NAMES = {
    "obnonex.Container", "obnonex.AgentName", "obnonex.properties.ObnonexProperties"
  };

  private static Instrumentation instrumentation;
  private static boolean booted;
  /** The first loader created; it loads the agent. */
  private static volatile Loader agentLoader;
  /**
   * In container mode the agent's classes are taken from the boot class path, where the launch puts
   * core.jar and host.jar (-Xbootclasspath/a): the host looks its classes up in the bootstrap loader.
   */
  private static volatile boolean bootAgentClasses;

  private final List<JarFile> jars = new ArrayList<JarFile>();
  private final List<URL> jarUrls = new ArrayList<URL>();
  private final List<ProtectionDomain> domains = new ArrayList<ProtectionDomain>();
  private boolean jvcStarted;

  /**
   * Opens core.jar in the agent home.
   */
  public Loader(ClassLoader parent) throws Exception {
    super(parent);
    addJar(new File(Configuration.getObnonexHome(), Configuration.CORE_JAR_FILE_NAME));
    synchronized (Loader.class) {
      if (agentLoader == null) {
        agentLoader = this;
      }
    }
  }

  /** Called when the agent is loaded at JVM start. */
  public static void premain(String args, Instrumentation inst) {
    instrumentation = inst;
    bootVM();
  }

  /**
   * Reads the settings and starts the agent, once per JVM. A failure is reported on the console
   * and stops the JVM, so that the application does not run unprotected.
   */
  public static void bootVM() {
    synchronized (Loader.class) {
      if (booted) {
        return;
      }
      booted = true;
    }
    final Logger logger = Logger.getInstance();
    try {
      logger.config(Messages.OBNONEX_ACTIVATION);
      checkJavaVersion();
      Loader loader = agentLoader;
      if (loader == null) {
        final ClassLoader parent = ClassLoader.getSystemClassLoader();
        // In advanced launch mode Container.main runs the container, so it needs the instance.
        loader = ElevateLaunchMode.ADVANCED.isCurrent() ? new Container(parent) : new Loader(parent);
      }
      loader.loadProperties();

      if (Configuration.hasContainerHome()) {
        bootAgentClasses = true;
        loader.addJar(new File(Configuration.getObnonexHome(), Configuration.HOST_JAR_FILE_NAME));
        if (!ElevateLaunchMode.ADVANCED.isCurrent()) {
          logger.info(Messages.LEGACY_LAUNCH_MODE_WARNING);
          loader.startJVCMain(getLegacyMainAndArgs());
        }
      } else {
        Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(new String[0]);
        loader.startAgent();
      }
    } catch (Throwable failed) {
      stop(failed);
    }
  }

  /**
   * Runs the application given by args (launcher options, then the main class or -jar and its
   * arguments) in the container. Options of the agent ("-Doceanic...") must come before
   * obnonex.Container and are ignored here.
   */
  public void startJVCMain(String[] args) {
    synchronized (this) {
      if (jvcStarted) {
        Logger.getInstance().warning(Messages.warnRentryToMain(Arrays.toString(args)));
        return;
      }
      jvcStarted = true;
    }
    try {
      if (!Configuration.hasContainerHome()) {
        throw new IllegalArgumentException(Messages.notSpecifiedOption(
            ObnonexProperties.OCEANIC_PREFIX + ObnonexProperties.PROPERTY_CONTAINER_HOME));
      }
      final String[] mainAndArgs = withoutAgentOptions(args);
      Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(mainAndArgs);
      final Method main = loadClass(CONTAINER_MAIN_CLASS_NAME)
          .getMethod(CONTAINER_MAIN_METHOD_NAME, Instrumentation.class, String[].class);
      main.invoke(null, instrumentation, mainAndArgs);
    } catch (Throwable failed) {
      stop(failed);
    }
  }

  /**
   * Reads the settings, once: the properties file (default: oceanic.properties in the home), the
   * environment and -D options, and checks the agent jar and the home.
   */
  private void loadProperties() throws Exception {
    if (Configuration.OBNONEX_PROPERTIES != null) {
      return;
    }
    if (Configuration.getSetting(ObnonexProperties.PROPERTY_OCEANIC_PROPERTIES) == null) {
      final File defaultFile = new File(Configuration.getObnonexHome(),
          ObnonexProperties.DEFAULT_FILENAME_OBNONEX_PROPERTIES);
      if (defaultFile.isFile()) {
        System.setProperty(ObnonexProperties.OCEANIC_PREFIX + ObnonexProperties.PROPERTY_OCEANIC_PROPERTIES,
            defaultFile.getPath());
      }
    }
    final ObnonexProperties properties =
        (ObnonexProperties) loadClass(PROPERTIES_IMPL_CLASS_NAME).getConstructor().newInstance();
    Configuration.OBNONEX_PROPERTIES = properties;
    properties.verifyBootProperties();
  }

  private void startAgent() throws Exception {
    // The console connection starts first: it sets the downloaded rules file that the agent reads.
    loadClass(CONTROLLER_DAEMON_CLASS_NAME).getMethod("start").invoke(null);
    final Method startAgent = loadClass(AGENT_MAIN_CLASS_NAME)
        .getDeclaredMethod(AGENT_START_METHOD_NAME, Instrumentation.class);
    startAgent.setAccessible(true);
    startAgent.invoke(null, instrumentation);
  }

  private static void checkJavaVersion() {
    final int version = Configuration.getHostJavaVersion();
    if (version < 0) {
      throw new UnsupportedOperationException(
          Messages.unknownJavaVersion(System.getProperty("java.specification.version")));
    }
    if (version < 7 || version == 9 || version == 10) {
      throw new UnsupportedOperationException(Messages.unsupportedJavaVersion(version));
    }
  }

  /**
   * In legacy launch mode the application's command comes from "sun.java.command" (main class or
   * jar, then the arguments) and "java.class.path".
   */
  private static String[] getLegacyMainAndArgs() {
    final String command = System.getProperty("sun.java.command", "").trim();
    final List<String> mainAndArgs = new ArrayList<String>();
    final String[] words = command.length() == 0 ? new String[0] : command.split(" +");
    final String classPath = System.getProperty("java.class.path", "");
    if (words.length > 0 && words[0].equals(classPath) && words[0].endsWith(".jar")) {
      mainAndArgs.add("-jar");
    } else {
      mainAndArgs.add("-cp");
      mainAndArgs.add(classPath);
    }
    mainAndArgs.addAll(Arrays.asList(words));
    return mainAndArgs.toArray(new String[0]);
  }

  /** Drops the "-Doceanic." and "-Doceanic:" options before the main class, with a warning. */
  private static String[] withoutAgentOptions(final String[] args) {
    final List<String> kept = new ArrayList<String>();
    boolean options = true;
    for (int index = 0; index < args.length; index++) {
      final String arg = args[index];
      if (options && (arg.startsWith("-D" + ObnonexProperties.OCEANIC_PREFIX) || arg.startsWith("-Doceanic:"))) {
        Logger.getInstance().warning(Messages.warnIgnoringArgument(arg));
        continue;
      }
      kept.add(arg);
      if (options && (arg.equals("-cp") || arg.equals("-classpath")) && index + 1 < args.length) {
        kept.add(args[++index]);
      } else if (!arg.startsWith("-") || arg.equals("-jar")) {
        options = false;
      }
    }
    return kept.toArray(new String[0]);
  }

  /** Reports the failure of the start-up and halts the JVM. */
  private static void stop(Throwable failed) {
    while ((failed instanceof InvocationTargetException || failed instanceof ExceptionInInitializerError)
        && failed.getCause() != null) {
      failed = failed.getCause();
    }
    Logger.getInstance().severe(failed);
    Runtime.getRuntime().halt(1);
  }

  private synchronized void addJar(final File file) throws IOException {
    if (!file.isFile() || !file.canRead()) {
      throw new FileNotFoundException(Messages.obnonexFileNotFound(file));
    }
    final URL url = file.getAbsoluteFile().toURI().toURL();
    // The agent's own code is trusted with every permission.
    final Permissions permissions = new Permissions();
    permissions.add(new AllPermission());
    jars.add(new JarFile(file));
    jarUrls.add(url);
    domains.add(new ProtectionDomain(new CodeSource(url, (Certificate[]) null), permissions));
  }

  /**
   * The agent's own classes come from its jars first, so that the application's class path can't
   * stand in for them; only the start-up classes that both sides share (and the JDK) come from
   * the parent. For example the agent's obnonex.Messages is the one in core.jar, which can see
   * the console classes, while the one in connect.jar serves the start-up.
   */
  @Override
  public Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> loaded = findLoadedClass(name);
      if (loaded == null && (name.startsWith("valvirel.core.trampolines.") || bootAgentClasses && isAgentClass(name))) {
        // The agent injects its trampolines into the bootstrap loader; once there, they win. So do the
        // agent classes that the container launch puts on the boot class path.
        try {
          loaded = Class.forName(name, false, null);
        } catch (ClassNotFoundException notInjected) {
          // not yet injected
        }
      }
      if (loaded == null && !isShared(name)) {
        try {
          loaded = findClass(name);
        } catch (ClassNotFoundException notInJars) {
          // left to the parent
        }
      }
      if (loaded == null) {
        return super.loadClass(name, resolve);
      }
      if (resolve) {
        resolveClass(loaded);
      }
      return loaded;
    }
  }

  /** The packages of core.jar and host.jar that the container host finds on the boot class path. */
  private static boolean isAgentClass(final String name) {
    return name.startsWith("valvirel.") || name.startsWith("sylara.") || name.startsWith("com.obnonex.");
  }

  private static boolean isShared(final String name) {
    for (final String shared : SHARED_CLASS_NAMES) {
      if (name.equals(shared)) {
        return true;
      }
    }
    return name.startsWith("obnonex.safezone.") || name.startsWith("java.");
  }

  // The overrides of ClassLoader are public: the build compiles against a JDK whose members are
  // all public, and a public override is valid for any JDK.
  @Override
  public Class<?> findClass(final String name) throws ClassNotFoundException {
    final String entryName = name.replace('.', '/') + ".class";
    byte[] bytes = null;
    ProtectionDomain domain = null;
    synchronized (this) {
      for (int index = 0; index < jars.size(); index++) {
        final JarFile jar = jars.get(index);
        final JarEntry entry = jar.getJarEntry(entryName);
        if (entry != null) {
          try {
            bytes = read(jar, entry);
          } catch (IOException failed) {
            throw new ClassNotFoundException(name, failed);
          }
          domain = domains.get(index);
          break;
        }
      }
    }
    if (bytes != null) {
      definePackageOf(name);
      return defineClass(name, bytes, 0, bytes.length, domain);
    }
    throw new ClassNotFoundException(name);
  }

  /** Java 8 defines no package with defineClass, so Class.getPackage() would give null. */
  @SuppressWarnings("deprecation")
  private void definePackageOf(final String className) {
    final int lastDot = className.lastIndexOf('.');
    if (lastDot > 0) {
      final String packageName = className.substring(0, lastDot);
      if (getPackage(packageName) == null) {
        try {
          definePackage(packageName, null, null, null, null, null, null, null);
        } catch (IllegalArgumentException alreadyDefined) {
          // defined by the JVM meanwhile
        }
      }
    }
  }

  @Override
  public URL findResource(final String name) {
    final Enumeration<URL> urls = findResources(name);
    return urls.hasMoreElements() ? urls.nextElement() : null;
  }

  /** Resources have "jar:file:...!/name" URLs, one per jar that holds the name. */
  @Override
  public synchronized Enumeration<URL> findResources(final String name) {
    final List<URL> found = new ArrayList<URL>();
    for (int index = 0; index < jars.size(); index++) {
      if (jars.get(index).getJarEntry(name) != null) {
        try {
          found.add(new URL("jar:" + jarUrls.get(index) + "!/" + name));
        } catch (MalformedURLException ignore) {
          // not a valid resource name
        }
      }
    }
    return Collections.enumeration(found);
  }

  private static byte[] read(final JarFile jar, final JarEntry entry) throws IOException {
    final InputStream in = jar.getInputStream(entry);
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, read);
      }
      return bytes.toByteArray();
    } finally {
      in.close();
    }
  }
}
