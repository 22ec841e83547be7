package obnonex.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import obnonex.Container;
import obnonex.Messages;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.safezone.Configuration;
import obnonex.safezone.ElevateLaunchMode;
import obnonex.utils.FilePathUtils;
import obnonex.utils.StringUtils;

/**
 * Properties are loaded in the following order (with later sources overriding
 * the values defined by earlier sources):
 * <ol>
 * <li>the properties file named by the "OceanicProperties" property</li>
 * <li>environment variables starting with "oceanic_"</li>
 * <li>system properties starting with "oceanic." or "oceanic:"</li>
 * </ol>
 */
public class ObnonexPropertiesImpl extends Properties implements ObnonexProperties {

    // Use user.dir as the default root directory
    // for finding files and loading properties.
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    // The system properties as given, before loading the file and the environment
    // writes into them, so that -D values override both.
    private final Properties givenSystemProperties = (Properties) System.getProperties().clone();

    /**
     * Creates a new instance with Obnonex properties defined,
     * making them available through the {@link ObnonexProperties getObnonexProperty}
     * methods.
     */
    public ObnonexPropertiesImpl() {
    	final File obnonexAgentFile = Configuration.getJarFileForObnonexAgent();

        final String obnonexHomePath = loadObnonexProperty(PROPERTY_OBNONEX_HOME);

        // (from system properties or env var)
        final File obnonexProperties = getObnonexPropertiesFile(loadObnonexProperty(PROPERTY_OCEANIC_PROPERTIES));

        // If there was a request for loading properties from a file load,
        // and prepare for, ObnonexProperties from a properties file.
        boolean readObnonexProperties = false;
        if (canReadFile(obnonexProperties))
        {
            readObnonexProperties = loadPropertiesFromFile(obnonexProperties);
        }

        if (readObnonexProperties)
        {
            // if ObnonexProperty keys that have been loaded
            // start with "oceanic:", then set properties that
            // correspond to the rest of those keys.
            expandObnonexPropertyKeys();

            // If property value is a path, rebase relative paths
            // on the directory where the properties file is.
            makeLoadedPropertyPathsAbsolute(obnonexProperties.getParentFile());
        }


        // Load in all environment variables that start with "oceanic_"
        loadSystemEnvironmentProperties();

        // Load in all system properties that start with "oceanic." or "oceanic:"
        loadSystemProperties();

        // Record the absolute path of the loaded properties file.
        if (readObnonexProperties)
            setObnonexProperty(PROPERTY_OCEANIC_PROPERTIES,
                    obnonexProperties.getAbsolutePath());


        if (obnonexHomePath != null)
        {
            setObnonexProperty(PROPERTY_OBNONEX_HOME,
                    FilePathUtils.normalize(obnonexHomePath));
        }
        else
        {
            // Default the home to the directory of the agent jar.
            final String actualObnonexHomePath
                = getObnonexProperty(PROPERTY_OBNONEX_HOME);
            if (actualObnonexHomePath == null && obnonexAgentFile != null)
            {
                setObnonexProperty(PROPERTY_OBNONEX_HOME, FilePathUtils.normalize(obnonexAgentFile.getParentFile()));
            }
        }

        if(obnonexAgentFile != null)
            setObnonexProperty(PROPERTY_OBNONEX_AGENT,
                FilePathUtils.normalize(obnonexAgentFile));

        // If ContainerHome points at a JDK rather than a JRE,
        // point it at the JDK's "jre" directory instead.
        final String containerHome
            = getObnonexProperty(PROPERTY_CONTAINER_HOME);
        if (containerHome != null)
        {
            final File rtFile
                = FilePathUtils.normalizedFile(containerHome, Configuration.JRE_RT_JAR_PATH);
            if (!rtFile.isFile())
            {
                final File rtJarFile
                    = FilePathUtils.normalizedFile(containerHome, Configuration.JDK_RT_JAR_PATH);
                if (rtJarFile.isFile())
                {
                    setObnonexProperty(PROPERTY_CONTAINER_HOME
                        , FilePathUtils.normalize(containerHome, "jre")
                        );
                }
            }
        }
    }


    /**
     * Gets the properties file specified in the given
     * {@code propertiesFileString}.

     * @param propertiesFileString the file name or path to the properties file.
     *
     * @return the found properties file or {@code null} if no file was specified
     *         or it cannot be read.
     */
    private File getObnonexPropertiesFile(final String propertiesFileString)
    {
        if (propertiesFileString == null)
        {
            return null;
        }

        final String propertiesFilePath = FilePathUtils.normalize(propertiesFileString);
        final File propertiesFile = FilePathUtils.makeAbsoluteFile(
                USER_DIR, propertiesFilePath);

        if (canReadFile(propertiesFile))
        {
            return propertiesFile;
        }

        System.err.println(Messages.ERROR_PREFIX
                + Messages.invalidObnonexPropertiesFile(propertiesFilePath));

        return null;
    }

    /**
     * True if the given file is not {@code null} and points to a file that can be read.
     */
    private boolean canReadFile(final File file)
    {
        return file != null && file.isFile() && file.canRead();
    }


    /**
     * Look through all of the system environment properties and
     * add any that start with {@value #OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX}
     * to the ObnonexProperties. The added properties are stripped of
     * their prefix. (e.g. oceanic_MyProp becomes MyProp).
     */
    private void loadSystemEnvironmentProperties() {

        Map<String, String> env = System.getenv();

        for (Enumeration<String> enumerator = Collections.enumeration(env.keySet());
             enumerator.hasMoreElements(); ) {

            String variable = enumerator.nextElement();

            if (variable.startsWith(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX)) {

                String prop = variable.substring(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX.length(),
                                                  variable.length());

                String value = env.get(variable);

                if (value == null) {
                    value = "";
                } else {
                    value = toAbsolutePath(prop, USER_DIR, value);
                }

                setObnonexProperty(prop, value);
            }
        }

    }

    private static String toAbsolutePath(String propertyName, File rootDir, String pathConfigured) {
        for (String propertyWithPath : PROPERTIES_WITH_PATHS) {
            if (propertyWithPath.equals(propertyName)) {
                return FilePathUtils.makeAbsolute(rootDir, pathConfigured);
            }
        }
        return pathConfigured;
    }

    /**
     * Load properties into the super {@link Properties} object.
     */
    public boolean loadPropertiesFromFile(File propertiesFile) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(propertiesFile);
            load(fin);

            return true;

        } catch (IOException e) {
            return false;

        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {

                    // ignore
                }
            }
        }
    }

    /**
     * For each key starting with "oceanic:", set the property named by the rest of the key.
     */
    private void expandObnonexPropertyKeys() {

        for (Enumeration<String> keys = (Enumeration<String>) propertyNames(); keys.hasMoreElements();) {

            String key = keys.nextElement();

            if (key.startsWith("oceanic:")) {
                String value = getProperty(key);
                int prefixEnd = "oceanic:".length();

                if (key.startsWith("oceanic:+")) {
                    // if '+' follows, elide this too
                    value = "true";
                    prefixEnd++;
                } else if (key.startsWith("oceanic:-")) {
                    // if '-' follows, elide this too
                    value = "false";
                    prefixEnd++;
                }
                setObnonexProperty(key.substring(prefixEnd, key.length()), value);
            }
        }
    }


    /**
     * Trims all property values and makes the relative paths of the
     * properties listed in {@link #PROPERTIES_WITH_PATHS} absolute.
     *
     * @param rootDir directory in which a properties file has been found.
     */
    private void makeLoadedPropertyPathsAbsolute(final File rootDir) {

        for (final Enumeration<String> propertyNames = (Enumeration<String>) propertyNames(); propertyNames.hasMoreElements();) {

            final String key = propertyNames.nextElement();
            String value = StringUtils.trim(getProperty(key));
            value = toAbsolutePath(key, rootDir, value);

            setProperty(key, value);
        }
    }

    /**
     * Get the String value of a property.
     *
     * @param obnonexProperty The property without the
     * {@link #OCEANIC_PREFIX} prefix {@value #OCEANIC_PREFIX}.
     */
    public String getObnonexProperty(String obnonexProperty) {

        String value = getProperty(OCEANIC_PREFIX + obnonexProperty);

        if (PropertyValueEncryptionUtils.isEncryptedValue(value))
        {
            return Encryption.decrypt(value);
        }

        return value;
    }

    /**
     * Get the String value of a property.
     *
     * @param obnonexProperty The property without the
     *            {@link #OCEANIC_PREFIX} prefix {@value #OCEANIC_PREFIX}.
     * @param defaultValue The value of the property (if not specified).
     */
    public String getObnonexProperty(String obnonexProperty, String defaultValue) {
        String value = getObnonexProperty(obnonexProperty);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Get a {@code boolean} value of a property.
     *
     * @param obnonexProperty A {@link String} representation of the property,
     * without the {@link #OCEANIC_PREFIX} prefix {@value #OCEANIC_PREFIX}.
     *
     * @return {@code true} if the {@code String} value is "true" (ignoring case). (Unspecified properties are assumed {@code false})
     */
    public boolean getObnonexBooleanOrFalse(String obnonexProperty) {

        return Boolean.parseBoolean(getObnonexProperty(obnonexProperty));
    }

    /**
     * Get the {@code boolean} value of a property.
     *
     * @param obnonexProperty Without the {@link #OCEANIC_PREFIX} prefix
     * 			{@value #OCEANIC_PREFIX}.
     *
     * @return {@code true} if the {@code String} value is anything but &quot;false&quot; (ignoring case).
     * (Unspecified properties are assumed {@code true})
     */
    public boolean getObnonexBooleanOrTrue(String obnonexProperty) {

        return ! "false".equalsIgnoreCase(getObnonexProperty(obnonexProperty));
    }


    /**
     * Get the raw String value of a property.
     *
     * @param obnonexProperty without the {@link #OCEANIC_PREFIX} prefix
     * 			{@value #OCEANIC_PREFIX}.
     */
    public String getRawObnonexProperty(String obnonexProperty) {

        return getProperty(OCEANIC_PREFIX + obnonexProperty);
    }

    /**
     * Gets the raw {@link String} value of a {@code String},
     * converted into a {@code boolean} using the
     * {@link Boolean#parseBoolean(String)} method.
     *
     * @param obnonexProperty Name of the property, without the
     *			 {@link #OCEANIC_PREFIX} prefix {@value #OCEANIC_PREFIX}.
     *
     * Unspecified properties are treated as false,
     * except for properties marked as containing
     * + or - after "oceanic:" that have values "true"
     * or "false" respectively.
     */
    public boolean getRawObnonexBooleanOrFalse(String obnonexProperty) {

        return Boolean.parseBoolean(getRawObnonexProperty(obnonexProperty));
    }

    /**
     * Load property values which were specified
     * as system properties.
     */
    private void loadSystemProperties()  {

        for (Enumeration enumerator = givenSystemProperties
                             .propertyNames()
                        ; enumerator.hasMoreElements(); ) {

            String key = (String)enumerator.nextElement();

            String arg = "-D" + key + "=" + givenSystemProperties.getProperty(key);

            // Handle "-Doceanic.", "-Doceanic:", "-Doceanic:-"
            // and "-Doceanic:+".
            //
            int propIndex = 0;

            if (arg.startsWith("-D" + OCEANIC_PREFIX)) {
                propIndex = ("-D" + OCEANIC_PREFIX).length();
            } else if (arg.startsWith("-Doceanic:")) {
                propIndex = "-Doceanic:".length();
            }

            if (propIndex > 0) {

                String value, prop;
                // Given "-Doceanic.java.class.path=cp"  ;
                //     value will be "cp"                ;
                // Given "-Doceanic.java.class.path=="   ;
                //     value will be "="                 ;
                // Given "-Doceanic.java.class.path="    ;
                //     value will be empty               ;

                int equalIndex = arg.indexOf('=');

                if (equalIndex < 0) {
                    prop = arg.substring(propIndex, arg.length()   );
                    value = "";
                } else {

                    prop = arg.substring(propIndex, equalIndex     );

                    value = ++equalIndex == arg.length()?
                            "" :
                            arg.substring(equalIndex, arg.length());
                }

                if (propIndex == ("-Doceanic:").length()) {
                    if (prop.startsWith("+")) {
                        prop = prop.substring(1, prop.length());
                        value = "true";
                    } else if (prop.startsWith("-")) {
                        prop = prop.substring(1, prop.length());
                        value = "false";
                    }
                }

                value = toAbsolutePath(prop, USER_DIR, value);

                setObnonexProperty(prop, value);
            }
        }
    }

    /**
     * Load a {@code String} property value stored as a system property
     * or an OS environment variable.
     *
     * @param obnonexProperty The name of the property to retrieve.
     * @return Value of property {@code obnonexProperty}. {@code null} if
     * the property is not defined.
     */
    private static String loadObnonexProperty(String obnonexProperty) {

        // System property "-D" entries have precendence.
        //
        String value = System.getProperty(OCEANIC_PREFIX + obnonexProperty);

        if (value != null) {
            return value;
        }


        // Check the "-Doceanic:" entries.
        //
        value = System.getProperty("oceanic:" + obnonexProperty);

        if (value != null) {
            return value;
        }



        // Value set as a OS environment variable.
        //
        return System.getenv(OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX + obnonexProperty);
    }

    /**
     * Set the value of a property.
     *
     * @param obnonexProperty without the {@link #OCEANIC_PREFIX} prefix
     *		{@value #OCEANIC_PREFIX}.
     * @param value A value for the property.
     */
    public void setObnonexProperty( String obnonexProperty, String value ) {

        final String key = OCEANIC_PREFIX + obnonexProperty;

        setProperty(key, value);

        System.setProperty(key, value);
    }


    /**
     * Verifies:
     *
     * <ul>
     * <li>that a readable agent jar
     * file is named by the agent property
     * ( "oceanic.OceanicAgent" ).</li>
     * <li>that an existing home
     * directory is named by the home property
     * ( "oceanic.OceanicHome" ).</li>
     * </ul>
     */
    public void verifyBootProperties() throws Exception {

        final String obnonexAgent = getObnonexProperty(PROPERTY_OBNONEX_AGENT);

        if (obnonexAgent == null)
        {
                throw new LinkageError(Messages.LINKAGE_ERROR_CLASSES_NOT_LOADING_FROM_OBNONEX_JAR);
        }

        final File obnonexAgentFile = new File(obnonexAgent);
        if (obnonexAgentFile.isFile() && obnonexAgentFile.canRead())
        {
            final String obnonexHome = getObnonexProperty(PROPERTY_OBNONEX_HOME);

            if(obnonexHome == null)
            {
                throw new IllegalArgumentException("\"OceanicHome\" is not defined, "
                        + "please define a \"oceanic.OceanicHome\" property.");
            }

            final File obnonexPath = FilePathUtils.normalizedFile(obnonexHome);
            if (obnonexPath.exists() && obnonexPath.isDirectory())
                return;

            throw new FileNotFoundException(
                    Messages.invalidObnonexHomeException(obnonexPath));
        }
        else
        {
            throw new FileNotFoundException(
                    Messages.obnonexFileNotFound(obnonexAgentFile));
        }
    }

    /**
     * Copies this objects {@link ObnonexProperties} into
     * the system properties, and in advanced launch mode sets
     * the "sun.java.command" system property from the
     * command line arguments following the main class or JAR.
     */
    public void exportObnonexProperties(String[] mainArgs)  {

        for (Enumeration<?> en = propertyNames(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            System.setProperty(key, getProperty(key));
        }

        if (Configuration.hasContainerHome()) {
            System.setProperty("java.awt.headless", "true");
        }


        // We can only set "sun.java.command" if we know that we were started
        // in "advanced elevate" mode.
        //
        if ( ElevateLaunchMode.ADVANCED.isCurrent()) {

            // Skip the leading options (and the value following -cp or -classpath)
            // and the Container class name, stopping at the java class or JAR file
            // which is to be started.

            int classOrJar = 0;

            for (; classOrJar < mainArgs.length; classOrJar++) {

                String arg = mainArgs[classOrJar];

                if (arg.equals("-cp") ||
                        arg.equals("-classpath"))  {

                    classOrJar++;
                } else if ( ! arg.equals(Container.class.getName()) && ! arg.startsWith("-"))  {
                    break;
                }
            }


            // Convert the rest of the args into a space delimited string
            //

            StringBuilder sunJavaCommand = new StringBuilder();

            for (; classOrJar < mainArgs.length;) {

                sunJavaCommand.append(mainArgs[classOrJar++]);

                if (classOrJar < mainArgs.length) {
                    sunJavaCommand.append(" ");
                }
            }

            // Make the necessary customizations to Java System Properties
            //
            System.setProperty("sun.java.command", sunJavaCommand.toString());
        }
    }

    /**
     * Find out if a property exists.
     *
     * @return true if the property is defined.
     */
    public boolean isSpecifiedByUser(String flag) {
        return getProperty(flag) != null;
    }
}
