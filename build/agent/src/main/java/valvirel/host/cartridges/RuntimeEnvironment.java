/*
 * Builds the system properties for a guest Java runtime in the directory named by the
 * oceanic.ContainerHome flag. A static initializer reads the manifest of lib/rt.jar once into a
 * map. The lazily created singleton's constructor then derives version, vendor, library-path and
 * boot-class-path properties from that map, selects a JREInfo for the guest, checks that the
 * directory and guest jar exist, and copies locale settings from the host. Command-line -D values
 * can later replace keys that are already present. Boot class path entries are located by a
 * bounded recursive search under the guest's lib or bin directory.
 */
package valvirel.host.cartridges;

import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.StringUtils;
import valvirel.host.config.CommandLineParser;
import valvirel.host.env.ElevateEnvironment;

/**
 * Represents a directory containing a Java Runtime Environment.
 *
 */
@Inaccessible
public final class RuntimeEnvironment
{


	/**
	 * Manifest attribute names. Each Virtual-* attribute is looked up before its standard
	 * counterpart, so it takes priority when both are present.
	 */
	private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
	private static final String IMPLEMENTATION_TITLE = "Implementation-Title";
	private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
	private static final String VIRTUAL_IMPLEMENTATION_VERSION = "Virtual-Implementation-Version";

	private static final String SPECIFICATION_VENDOR = "Specification-Vendor";
	private static final String SPECIFICATION_TITLE = "Specification-Title";
	private static final String SPECIFICATION_VERSION = "Specification-Version";
	private static final String VIRTUAL_SPECIFICATION_VERSION = "Virtual-Specification-Version";

	/**
	 * Substitute values for a guest whose Implementation-Version starts with "6." while the host
	 * is IBM. They fill in missing manifest attributes or override the implementation version.
	 */
	private static final String IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX = "6.";
	private static final String IBM_JAVA6_IMPLEMENTATION_VERSION = "1.6.0";
	private static final String IBM_JAVA6_SPECIFICATION_VERSION = "1.6";
	private static final String IBM_JAVA6_SPECIFICATION_VENDOR = "Sun Microsystems Inc.";

	/**
	 * Key/value pairs from rt.jar's manifest, or null if reading it raised an IOException.
	 */
	private static final Map<String, String> RT_MANIFEST;

	/**
	 * Specification version reported when no manifest was read or it has no version attribute at
	 * all.
	 */
	private static final String GUEST_JRE_SPEC_VERSION_8 = "1.8";

	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	private static final LogCategory LOG_CATEGORY = LogCategory.RUNTIME_ENVIRONMENT;

	public static final String GUEST_JAR_FILE;

	static
	{
		// Drops the first four characters of the host jar name, whatever they are. For example,
		// "host-agent.jar" becomes "-agent.jar", which gives "guest-agent.jar".
		final String suffix = ElevateEnvironment.getHostJarFile().substring("host".length());

		GUEST_JAR_FILE = "guest" + suffix;

		Map<String, String> rtManifest = null;

		// An IOException is swallowed, leaving RT_MANIFEST null. getGuestJavaSpecificationVersion
		// then answers 1.8, while loadProperties fails on the null map and throws InternalError.
		try
		{
			rtManifest = getRtJarManifestFromContainerHome();
		}
		catch (final IOException e)
		{
			if (IS_DEBUG)
			{
				VMLog.error(LOG_CATEGORY, "Error loading guest jre manifest");
				VMLog.error(LOG_CATEGORY, e);
			}
		}

		RT_MANIFEST = rtManifest;
	}

	public JREInfo getGuestInfo()
	{
		return guestInfo;
	}

	/**
	 * @return the singleton instance corresponding to the `oceanic.ContainerHome` value
	 */
	public static RuntimeEnvironment getInstance()
	{
		// The flag is read only on the first call. Later calls return the same instance even if
		// oceanic.ContainerHome changes.
		if (instance == null)
		{
			final String containerHome = Flag.getValue("oceanic.ContainerHome");
			instance = new RuntimeEnvironment(new File(containerHome));
		}
		return instance;
	}

	private static RuntimeEnvironment instance;

	private final File containerHome;
	private final Properties properties;

	/**
	 * Makes addCommandArguments take effect only the first time it is called.
	 */
	private boolean addedCommandArguments;
	/**
	 * Set as a side effect of loadProperties, from the properties it has just built.
	 */
	private JREInfo guestInfo;

	private RuntimeEnvironment(final File containerHome)
	{
		// Order matters: loadProperties needs RT_MANIFEST and sets guestInfo, validation runs only
		// after properties load successfully, and locale keys are added afterwards.
		this.containerHome = containerHome;

		properties = loadProperties();

		if (!isValid()) { throw new InternalError("Invalid guest JRE directory '" + containerHome + "'"); }

		addLocaleProperties();

		logProperties();
	}

	/**
	 * Reduces a version string to its major specification version by prefix. For example,
	 * "1.8.0_292" gives "1.8", and "6.0" gives "1.6" through the IBM prefix. Anything else,
	 * including an empty string, throws InternalError.
	 */
	private static String formatJavaSpecVersion(final String version)
	{
		if (version.startsWith("1.4")) { return "1.4"; }
		if (version.startsWith("1.5")) { return "1.5"; }
		if (version.startsWith("1.6")) { return "1.6"; }
		if (version.startsWith("1.7")) { return "1.7"; }
		if (version.startsWith("1.8")) { return "1.8"; }

		if (version.startsWith(IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX)) { return IBM_JAVA6_SPECIFICATION_VERSION; }

		throw new InternalError("Unknown 'java.specification.version': " + version);
	}

	/**
	 * Takes the first attribute present, in the order Virtual-Specification-Version,
	 * Specification-Version, Virtual-Implementation-Version, Implementation-Version, and
	 * normalizes it. For example, a manifest with only Implementation-Version "1.7.0_80" yields
	 * "1.7".
	 */
	public static String getGuestJavaSpecificationVersion()
	{
		if (RT_MANIFEST != null)
		{
			String version = RT_MANIFEST.get(VIRTUAL_SPECIFICATION_VERSION);
			if (version == null)
			{
				version = RT_MANIFEST.get(SPECIFICATION_VERSION);
				if (version == null)
				{
					version = RT_MANIFEST.get(VIRTUAL_IMPLEMENTATION_VERSION);
					if (version == null)
					{
						version = RT_MANIFEST.get(IMPLEMENTATION_VERSION);
					}
				}
			}
			if (version != null)
			{
				return formatJavaSpecVersion(version);
			}
		}
		return GUEST_JRE_SPEC_VERSION_8;
	}

	/**
	 * Any failure, including a null value passed to Properties.put, is turned into InternalError.
	 * So unless the IBM Java 6 substitutes apply, each manifest attribute used here must be
	 * present.
	 */
	private Properties loadProperties()
	{
		try
		{
			final Properties properties = new Properties();

			// Only Implementation-Version is checked for the "6." prefix, and the host must also
			// be IBM.
			final boolean isIbmJava6 = isIbmJava6(RT_MANIFEST.get(IMPLEMENTATION_VERSION));

			final String implementationVersion = getImplementationVersion(RT_MANIFEST, isIbmJava6);

			properties.put("java.version", implementationVersion);
			properties.put("java.vendor", getProperty(RT_MANIFEST.get(IMPLEMENTATION_VENDOR), System.getProperty("java.vendor"), isIbmJava6));
			properties.put("java.specification.name", getProperty(RT_MANIFEST.get(SPECIFICATION_TITLE), System.getProperty("java.specification.name"), isIbmJava6));

			String specificationVersion = RT_MANIFEST.get(VIRTUAL_SPECIFICATION_VERSION);
			if (specificationVersion == null) specificationVersion = RT_MANIFEST.get(SPECIFICATION_VERSION);
			// Always uses the normalized lookup chain, so this key is one of "1.4" through "1.8".
			properties.put("java.specification.version", getGuestJavaSpecificationVersion());
			properties.put("java.specification.vendor", getProperty(RT_MANIFEST.get(SPECIFICATION_VENDOR), IBM_JAVA6_SPECIFICATION_VENDOR, isIbmJava6));

			properties.put("java.runtime.name", getProperty(RT_MANIFEST.get(IMPLEMENTATION_TITLE), System.getProperty("java.runtime.name"), isIbmJava6));
			properties.put("java.runtime.version", implementationVersion);

			// The spec version is normalized inside getSpecificationVersion, and the IBM fallback
			// of "1.6" is applied there first. So the "1.6.0" given here is never used.
			properties.put("java.vm.specification.version", getProperty(getSpecificationVersion(RT_MANIFEST, isIbmJava6), IBM_JAVA6_IMPLEMENTATION_VERSION, isIbmJava6));

			final String guestHome = Flag.getValue("oceanic.ContainerHome");

			properties.put("java.home", guestHome);
			properties.put("java.endorsed.dirs", guestHome + File.separator + "lib" + File.separator + "endorsed");
			properties.put("java.ext.dirs", guestHome + File.separator + "lib" + File.separator + "ext");

			// Windows guests keep native libraries in bin; elsewhere they are taken from
			// lib/<os.arch>, for example lib/amd64.
			if (System.getProperty("os.name", "").toLowerCase().indexOf("windows") >= 0)
			{
				properties.put("java.library.path", guestHome + File.separator + "bin");
				properties.put("sun.boot.library.path", guestHome + File.separator + "bin");
			}
			else
			{
				properties.put("java.library.path", guestHome + File.separator + "lib" + File.separator + System.getProperty("os.arch", ""));
				properties.put("sun.boot.library.path", guestHome + File.separator + "lib" + File.separator + System.getProperty("os.arch", ""));
			}

			// Must come after java.specification.version is set, because the IBM boot path layout
			// is chosen from it.
			properties.put("sun.boot.class.path", generateBootClassPath(properties));

			guestInfo = getInfoFor(properties);

			return properties;
		}
		catch (final Exception e)
		{
			final String message = "Error loading system properties.";

			if (IS_DEBUG)
			{
				VMLog.error(LOG_CATEGORY, message);
				VMLog.error(LOG_CATEGORY, e);
			}

			throw new InternalError(message);
		}
	}

	private void logProperties()
	{
		if (IS_DEBUG)
		{
			VMLog.info(LOG_CATEGORY, "Guest JRE properties are...");
			final String orderedKeys[] = properties.keySet().toArray(new String[0]);
			Arrays.sort(orderedKeys);

			for (final String key : orderedKeys)
			{
				VMLog.info(LOG_CATEGORY, "\t" + key + "=" + properties.get(key));
			}
		}
	}

	/**
	 * Maps "1.N" to N for N from 4 to 9. Null, empty or any other string throws
	 * UnsupportedOperationException.
	 */
	private static int getJvmVersion(final String javaSpecificationVersion)
	{
		if (javaSpecificationVersion != null)
		{
			if (javaSpecificationVersion.equals("1.4")) { return 4; }
			if (javaSpecificationVersion.equals("1.5")) { return 5; }
			if (javaSpecificationVersion.equals("1.6")) { return 6; }
			if (javaSpecificationVersion.equals("1.7")) { return 7; }
			if (javaSpecificationVersion.equals("1.8")) { return 8; }
			if (javaSpecificationVersion.equals("1.9")) { return 9; }
		}
		throw new UnsupportedOperationException("Unknown JVM version '" + javaSpecificationVersion + "'");
	}

	/**
	 * The IBM test comes first, so a runtime name containing both "IBM" and "Java" maps to an
	 * IBM_* value. An IBM guest at version 4 or 5 falls through to the "Java" test.
	 */
	private static JREInfo getInfoFor(final Properties props)
	{
		final int jvmVersion = getJvmVersion(props.getProperty("java.specification.version", ""));
		if (props.getProperty("java.runtime.name", "").contains("IBM"))
		{
			if (jvmVersion == 6) return JREInfo.IBM_6;
			if (jvmVersion == 7) { return JREInfo.IBM_7; }
			if (jvmVersion == 8) { return JREInfo.IBM_8; }
			if (jvmVersion == 9) { return JREInfo.IBM_9; }
		}

		if (props.getProperty("java.runtime.name", "").contains("Java"))
		{
			if (jvmVersion == 4) return JREInfo.ORACLE_4;
			if (jvmVersion == 5) return JREInfo.ORACLE_5;
			if (jvmVersion == 6) return JREInfo.ORACLE_6;
			if (jvmVersion == 7) { return JREInfo.ORACLE_7; }
			if (jvmVersion == 8) { return JREInfo.ORACLE_8; }
			if (jvmVersion == 9) { return JREInfo.ORACLE_9; }
		}

		throw new UnsupportedOperationException("Unknown JVM '" + props.getProperty("java.runtime.name") + " by " + props.getProperty("java.vendor") + "'");
	}

	private void addLocaleProperties()
	{
		addSystemProperty("user.language");
		addSystemProperty("user.country");
		addSystemProperty("user.region");
		addSystemProperty("user.timezone");
		addSystemProperty("file.encoding");
	}

	/**
	 * Host values are copied only when the host defines them; absent keys are left unset rather
	 * than stored as null.
	 */
	private void addSystemProperty(final String prop)
	{
		final String value = System.getProperty(prop);
		if (value != null)
		{
			properties.setProperty(prop, value);
		}
	}

	private boolean isIbmJava6(final String implementationVersion)
	{
		return JREInfo.getHostInfo().isIBM() && implementationVersion != null && implementationVersion.startsWith(IBM_JAVA6_IMPLEMENTATION_VERSION_PREFIX);
	}

	/**
	 * Both attributes are read, but for IBM Java 6 the fixed "1.6.0" replaces them. Otherwise the
	 * result may be null when neither attribute exists.
	 */
	private String getImplementationVersion(final Map<String, String> map, final boolean isIBMJava6)
	{
		String implVersion = map.get(VIRTUAL_IMPLEMENTATION_VERSION);
		if (implVersion == null) implVersion = map.get(IMPLEMENTATION_VERSION);

		if (isIBMJava6) return IBM_JAVA6_IMPLEMENTATION_VERSION;

		return implVersion;
	}

	/**
	 * Returns the normalized manifest version. When it is missing on IBM Java 6, "1.6" is used
	 * instead; otherwise the result stays null.
	 */
	private String getSpecificationVersion(final Map<String, String> map, final boolean isIBMJava6)
	{
		String specificationVersion = map.get(VIRTUAL_SPECIFICATION_VERSION);
		if (specificationVersion == null) specificationVersion = map.get(SPECIFICATION_VERSION);
		if (specificationVersion != null)
		{
			specificationVersion = formatJavaSpecVersion(specificationVersion);
		}

		return getProperty(specificationVersion, IBM_JAVA6_SPECIFICATION_VERSION, isIBMJava6);
	}

	/**
	 * The substitute is used only when the manifest lacks the value and the guest is IBM Java 6;
	 * in every other case the manifest value is returned, even if null.
	 */
	private String getProperty(final String rtManifestProperty, final String ibmJava6Property, final boolean isIbmJava6)
	{
		if (isIbmJava6 && rtManifestProperty == null)
		{
			return ibmJava6Property;
		}

		return rtManifestProperty;
	}

	/**
	 * The layout follows the host JVM's vendor, not the guest's. Any host that is neither Oracle,
	 * OpenJDK nor IBM throws InternalError.
	 */
	private String generateBootClassPath(final Properties props)
	{
		String bclPath;

		if (JREInfo.getHostInfo().isOracle() || JREInfo.getHostInfo().isOpenJDK())
		{
			bclPath = generateHotSpotBootClassPath(props);
		}
		else
			if (JREInfo.getHostInfo().isIBM())
			{
				bclPath = generateIBMBootClassPath(props);
			}
			else
			{
				VMLog.__assert(false, "unknown JVM");
				throw new InternalError("Unknown JVM");
			}

		final String mockPath = Flag.getValue("oceanic.MockBCLPath");

		// Mock entries are prepended only in debug mode. Empty segments are skipped and each entry
		// is made absolute, so "a::b" on a Unix host becomes "/cwd/a:/cwd/b:" followed by the
		// generated path.
		if (mockPath != null && DebugOptions.isDebug())
		{
			final String[] mockPaths = mockPath.split(File.pathSeparator);

			final StringBuilder buffer = new StringBuilder();

			for (final String mp : mockPaths)
			{
				if (!mp.isEmpty())
				{
					buffer.append(new File(mp).getAbsolutePath());
					buffer.append(File.pathSeparator);
				}
			}

			bclPath = buffer.append(bclPath).toString();
		}

		return bclPath;
	}

	private String generateHotSpotBootClassPath(final Properties props)
	{
		final StringBuilder path = new StringBuilder();
		appendJreLibFile(path, "resources.jar");
		appendJreLibFile(path, "rt.jar");
		appendJreLibFile(path, "sunrsasign.jar");
		appendJreLibFile(path, "jsse.jar");
		appendJreLibFile(path, "jce.jar");
		appendJreLibFile(path, "charsets.jar");
		appendJreLibFile(path, "jfr.jar");
		appendJreLibFile(path, "classes");

		return path.toString();
	}

	private String generateIBMBootClassPath(final Properties props)
	{
		final String version = props.getProperty("java.specification.version");
		// Both 1.7 and 1.8 share one list; anything other than 1.6 after that throws
		// InternalError.
		if (version.equals("1.7") || version.equals("1.8"))
		{
			return generateIBMBootClassPathForJava7And8(props);
		}

		if (version.equals("1.6")) { return generateIBMBootClassPathForJava6(props); }

		throw new InternalError("Unknown IBM JRE version: '" + version + "'");
	}

	private String generateIBMBootClassPathForJava6(final Properties props)
	{
		final StringBuilder path = new StringBuilder();

		appendJreLibFile(path, "vm.jar");
		appendJreLibFile(path, "annotation.jar");
		appendJreLibFile(path, "beans.jar");
		appendJreLibFile(path, "java.util.jar");
		appendJreLibFile(path, "jndi.jar");
		appendJreLibFile(path, "logging.jar");
		appendJreLibFile(path, "security.jar");
		appendJreLibFile(path, "sql.jar");
		appendJreLibFile(path, "ibmorb.jar");
		appendJreLibFile(path, "ibmorbapi.jar");
		appendJreLibFile(path, "ibmcfw.jar");
		appendJreLibFile(path, "rt.jar");
		appendJreLibFile(path, "charsets.jar");
		appendJreLibFile(path, "resources.jar");
		appendJreLibFile(path, "ibmpkcs.jar");
		appendJreLibFile(path, "ibmcertpathfw.jar");
		appendJreLibFile(path, "ibmjgssfw.jar");
		appendJreLibFile(path, "ibmjssefw.jar");
		appendJreLibFile(path, "ibmsaslfw.jar");
		appendJreLibFile(path, "ibmjcefw.jar");
		appendJreLibFile(path, "ibmjgssprovider.jar");
		appendJreLibFile(path, "ibmjsseprovider2.jar");
		appendJreLibFile(path, "ibmcertpathprovider.jar");
		appendJreLibFile(path, "ibmxmlcrypto.jar");
		appendJreLibFile(path, "management-agent.jar");
		appendJreLibFile(path, "xml.jar");
		appendJreLibFile(path, "jlm.jar");
		appendJreLibFile(path, "javascript.jar");

		return path.toString();
	}

	private String generateIBMBootClassPathForJava7And8(final Properties props)
	{
		final StringBuilder path = new StringBuilder();

		appendJreLibFile(path, "vm.jar");
		appendJreLibFile(path, "se-service.jar");
		// cuda4j.jar is inserted only for 1.8, after se-service.jar and before math.jar.
		if (props.getProperty("java.specification.version").equals("1.8"))
		{
			appendJreLibFile(path, "cuda4j.jar");
		}
		appendJreLibFile(path, "math.jar");
		appendJreLibFile(path, "jlm.jar");
		appendJreLibFile(path, "ibmorb.jar");
		appendJreLibFile(path, "ibmorbapi.jar");
		appendJreLibFile(path, "ibmcfw.jar");
		appendJreLibFile(path, "ibmpkcs.jar");
		appendJreLibFile(path, "ibmcertpathfw.jar");
		appendJreLibFile(path, "ibmjgssfw.jar");
		appendJreLibFile(path, "ibmjssefw.jar");
		appendJreLibFile(path, "ibmsaslfw.jar");
		appendJreLibFile(path, "ibmjcefw.jar");
		appendJreLibFile(path, "ibmjgssprovider.jar");
		appendJreLibFile(path, "ibmjsseprovider2.jar");
		appendJreLibFile(path, "ibmcertpathprovider.jar");
		appendJreLibFile(path, "xmldsigfw.jar");
		appendJreLibFile(path, "xml.jar");
		appendJreLibFile(path, "charsets.jar");
		appendJreLibFile(path, "resources.jar");
		appendJreLibFile(path, "rt.jar");
		appendJreLibFile(path, "dataaccess.jar");
		appendJreLibFile(path, "ibmgpu.jar");

		return path.toString();
	}

	/*
	 * Appends the absolute path of the given file to the path list; on IBM JREs under Windows, vm.jar is resolved
	 * from the bin directory instead of lib.
	 */
	private void appendJreLibFile(final StringBuilder builder, final String... childPath)
	{
		// A separator is added only between entries, so the first entry has no leading separator
		// and none is doubled.
		if (builder.length() > 0 && builder.charAt(builder.length() - 1) != File.pathSeparatorChar)
		{
			builder.append(File.pathSeparator);
		}

		if (JREInfo.getHostInfo().isIBM() && OSInfo.getHostInfo().equals(OSInfo.WINDOWS) && childPath[childPath.length - 1].equals("vm.jar"))
		{
			builder.append(resolveJreLibOrJreBinPath(StringUtils.join(File.separator, childPath), "bin"));
		}
		else
		{
			builder.append(resolveJreLibOrJreBinPath(StringUtils.join(File.separator, childPath), "lib"));
		}
	}

	/**
	 * Prefers a file found by searching up to four directory levels below the lib or bin
	 * directory. Otherwise it falls back to the expected direct path, so an entry is appended even
	 * when the file does not exist.
	 */
	private String resolveJreLibOrJreBinPath(final String childPath, final String jreSubDir)
	{
		final File jreLibOrBinDir = new File(Flag.getValue("oceanic.ContainerHome"), jreSubDir);
		final File jreLibOrBinFile = findJreLibOrJreBinFile(jreLibOrBinDir, childPath, 4);

		if (jreLibOrBinFile != null) { return jreLibOrBinFile.getAbsolutePath(); }
		return new File(jreLibOrBinDir, childPath).getAbsolutePath();
	}

	/**
	 * Depth-first search: for example, with maxDepth 4, lib/x/y/z/w/rt.jar can still be found. The
	 * first match in listFiles order wins, and that order is not specified.
	 */
	private static File findJreLibOrJreBinFile(final File startPath, final String childPath, int maxDepth)
	{
		// If the file exists then we've found it!
		final File jreFile = new File(startPath, childPath);
		if (jreFile.exists()) { return jreFile; }

		// Otherwise, if we're not yet searching too deep, enumerate all child files (recursion will call this method for directories)
		if (maxDepth > 0)
		{
			maxDepth--;

			final File files[] = startPath.listFiles();
			// listFiles returns null when startPath is not a readable directory, which ends this
			// branch of the search.
			if (files == null) { return null; }

			for (File file : files)
			{
				if ((!file.getAbsolutePath().endsWith(childPath) || !file.exists()) && file.isDirectory())
				{
					file = findJreLibOrJreBinFile(file, childPath, maxDepth);
					if (file != null) { return file; }
				}
			}
		}

		return null;
	}

	/**
	 * Parses the manifest by splitting each line at its first colon and trimming both sides. For
	 * example, "Implementation-Version: 1.8.0_292" maps "Implementation-Version" to "1.8.0_292".
	 * Lines with no colon, or a colon at index 0, are ignored, and a repeated key keeps its last
	 * value.
	 */
	private static Map<String, String> getRtJarManifestFromContainerHome() throws IOException
	{
		final ZipFile jar = new ZipFile(new File(Flag.getValue("oceanic.ContainerHome"), "lib" + File.separator + "rt.jar"));
		try
		{
		final ZipEntry manifest = jar.getEntry("META-INF/MANIFEST.MF");
		final BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(manifest)));
		final HashMap<String, String> values = new HashMap<String, String>();
		String line;

		while ((line = reader.readLine()) != null)
		{
			final int colonIndex = line.indexOf(':');
			if (colonIndex > 0)
			{
				final String key = line.substring(0, colonIndex).trim();
				final String value = line.substring(colonIndex + 1, line.length()).trim();
				values.put(key, value);
			}
		}

		reader.close();

		return values;
		}
		finally
		{
			// The zip file is closed even if reading the manifest throws.
			jar.close();
		}
	}

	/**
	 * Only keys already in the properties are overridden. Replacing the value of an existing key
	 * does not add entries, so iterating the key set while setting values is unaffected.
	 */
	public void addCommandArguments(final CommandLineParser args)
	{
		if (!addedCommandArguments)
		{
			addedCommandArguments = true;

			final Iterator iterator = properties.keySet().iterator();

			while (iterator.hasNext())
			{
				final String prop = (String) iterator.next();
				final String value = args.getDOptionValue(prop);

				if (value != null)
				{
					properties.setProperty(prop, value);
				}
			}
		}
	}

	public String getName()
	{
		return containerHome.getName();
	}

	/**
	 * Returns the file used to load the runtime environment.
	 *
	 * @return the container home directory
	 */
	public File getContainerHome()
	{
		return containerHome;
	}

	/**
	 * Convenient method for getContainerHome().getPath()
	 */
	public String getContainerHomePath()
	{
		return containerHome.getPath();
	}

	/**
	 * Returns known system properties for this runtime environment. This includes any values overridden from the command line; properties
	 * not already known are not added.
	 */
	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * A container holding a jre subdirectory has its runtime there; otherwise the container home
	 * itself is returned.
	 */
	public File getRuntimeDirectory()
	{
		final File jreDir = new File(containerHome, "jre");

		if (!jreDir.isDirectory()) { return containerHome; }

		return jreDir;
	}

	@Override
	public String toString()
	{
		return getName() + " (" + getContainerHomePath() + ")";
	}

	/**
	 * Looks in the directory named by oceanic.OceanicHome, not in the container home. It returns
	 * null when no regular file of that name exists, and it logs on success even outside debug
	 * mode.
	 */
	public File loadGuestJar()
	{
		final String guestFile = GUEST_JAR_FILE;

		final File jreDir = new File(Flag.getValue("oceanic.OceanicHome"));
		final File loadFile = new File(jreDir, guestFile);

		if (loadFile.isFile())
		{
			VMLog.info(LOG_CATEGORY, "Loaded guest.jar file from " + loadFile);

			return loadFile;
		}

		return null;
	}

	/**
	 * Used by the constructor; a false result aborts construction with InternalError.
	 */
	private boolean isValid()
	{
		if (!containerHome.isDirectory()) { return false; }

		return loadGuestJar() != null;
	}
}
