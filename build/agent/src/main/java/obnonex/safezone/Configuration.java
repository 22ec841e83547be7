package obnonex.safezone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import obnonex.Messages;
import obnonex.properties.ObnonexProperties;

/**
 * Start-up state shared by the agent: the boot time, the settings (set once the Loader has read
 * them), the agent jar, the home directory with its jars, and the original stderr.
 */
public final class Configuration {

  /** When the agent classes were first used; the agent logs count from here. */
  public static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

  /** Where rt.jar sits below a JRE home, and below a JDK home. */
  public static final String JRE_RT_JAR_PATH = "lib" + File.separator + "rt.jar";
  public static final String JDK_RT_JAR_PATH = "jre" + File.separator + "lib" + File.separator + "rt.jar";

  static final String CORE_JAR_FILE_NAME = "core.jar";
  static final String HOST_JAR_FILE_NAME = "host.jar";

  private static final int HOST_JAVA_VERSION = parseJavaVersion(System.getProperty("java.specification.version"));

  public static final boolean IS_HOST_JAVA_7_MINUS = HOST_JAVA_VERSION > 0 && HOST_JAVA_VERSION <= 7;

  /** Kept so that agent messages still reach the console when the application redirects stderr. */
  private static final PrintStream SYSTEM_ERR = System.err;

  /**
   * The settings from the properties file, the environment and -D options. Null until the Loader
   * has read them at start-up.
   */
  public static volatile ObnonexProperties OBNONEX_PROPERTIES;

  private Configuration() {}

  public static PrintStream getSystemErr() {
    return SYSTEM_ERR;
  }

  /**
   * The jar that holds the agent's start-up classes (connect.jar), or null when they were not
   * loaded from a jar.
   */
  public static File getJarFileForObnonexAgent() {
    final URL url = Configuration.class.getResource("Configuration.class");
    if (url == null || !"jar".equals(url.getProtocol())) {
      return null;
    }
    // "file:/opt/a/connect.jar!/obnonex/safezone/Configuration.class" gives /opt/a/connect.jar.
    final String path = url.getPath();
    final int separator = path.lastIndexOf("!/");
    try {
      return new File(new URI(path.substring(0, separator)));
    } catch (Exception notAFile) {
      return null;
    }
  }

  /** True when a Java runtime is configured for the container ("oceanic.ContainerHome"). */
  public static boolean hasContainerHome() {
    return getSetting(ObnonexProperties.PROPERTY_CONTAINER_HOME) != null;
  }

  /**
   * The main attributes of the core.jar manifest, by attribute name. The manifest is read on
   * every call.
   */
  public static Map<String, String> getValvirelJarManifestValues() throws IOException {
    final File coreJar = new File(getObnonexHome(), CORE_JAR_FILE_NAME);
    final JarFile jar = new JarFile(coreJar);
    try {
      final Manifest manifest = jar.getManifest();
      if (manifest == null) {
        throw new IOException("\"" + coreJar + "\" has no manifest.");
      }
      final Map<String, String> values = new HashMap<String, String>();
      for (Map.Entry<Object, Object> attribute : manifest.getMainAttributes().entrySet()) {
        values.put(attribute.getKey().toString(), (String) attribute.getValue());
      }
      return values;
    } finally {
      jar.close();
    }
  }

  /**
   * A setting without the "oceanic." prefix. Before the settings are read at start-up, only
   * -Doceanic.name, -Doceanic:name and the environment variable oceanic_name are seen.
   */
  static String getSetting(final String name) {
    final ObnonexProperties properties = OBNONEX_PROPERTIES;
    if (properties != null) {
      return properties.getObnonexProperty(name);
    }
    String value = System.getProperty(ObnonexProperties.OCEANIC_PREFIX + name);
    if (value == null) {
      value = System.getProperty("oceanic:" + name);
    }
    if (value == null) {
      value = System.getenv(ObnonexProperties.OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX + name);
    }
    return value;
  }

  /**
   * The directory of the agent jars: "oceanic.OceanicHome", or else the directory of
   * connect.jar. It must be a readable directory.
   */
  static File getObnonexHome() throws FileNotFoundException {
    File home = null;
    final String configured = getSetting(ObnonexProperties.PROPERTY_OBNONEX_HOME);
    if (configured != null) {
      home = new File(configured);
    } else {
      final File agentJar = getJarFileForObnonexAgent();
      if (agentJar != null) {
        home = agentJar.getAbsoluteFile().getParentFile();
      }
    }
    if (home == null) {
      throw new IllegalArgumentException(Messages.OCEANIC_HOME_IS_NOT_DEFINED_EXCEPTION);
    }
    if (!home.isDirectory() || !home.canRead()) {
      throw new FileNotFoundException(Messages.invalidOceanicHomeException(home));
    }
    return home;
  }

  /**
   * The feature release of a "java.specification.version": "1.8" gives 8, "11" gives 11. Anything
   * else gives -1.
   */
  static int parseJavaVersion(final String specificationVersion) {
    if (specificationVersion == null) {
      return -1;
    }
    final String release = specificationVersion.startsWith("1.")
        ? specificationVersion.substring(2) : specificationVersion;
    try {
      return Integer.parseInt(release);
    } catch (NumberFormatException unknown) {
      return -1;
    }
  }

  static int getHostJavaVersion() {
    return HOST_JAVA_VERSION;
  }
}
