package obnonex.properties;

import java.io.File;
import java.util.Enumeration;

/**
 * Interface class for getting property values.
 *
 * The properties are spread in different sources:
 * <ul>
 * <li>A properties file named by the
 * property "OceanicProperties". The property
 * can be set in the following places: 
 *
 * <UL>
 *	<LI>Passed as a -D parameter at container launch time</LI>
 *	<LI>Passed as a OS environment variable (oceanic_OceanicProperties)</LI>
 * </UL></LI>
 * <li>OS environment variables prefixed with {@value #OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX}</li>
 * <li>System properties prefixed with {@value #OCEANIC_PREFIX} or "oceanic:"</li>
 * </ul>
 *
 * Values from system properties override values from OS environment variables,
 * which in turn override values from the properties file.
 */
public interface ObnonexProperties {

    /**
     * The ObnonexProperty "OceanicProperties" is used to name the file that contains the ObnonexProperties
     */
    String PROPERTY_OCEANIC_PROPERTIES = "OceanicProperties";

    String SHARED_OBNONEX_PROPERTIES = "SharedProperties";

    String PROPERTY_OBNONEX_HOME = "OceanicHome";

    /**
     * The ObnonexProperty "OceanicAgent" identifies the agent jar file.
     */
    String PROPERTY_OBNONEX_AGENT = "OceanicAgent";

    String PROPERTY_CONTAINER_HOME = "ContainerHome";

    String DEFAULT_FILENAME_OBNONEX_PROPERTIES = "oceanic.properties";

    String INSTANCE_PROPERTIES_PREFIX = "instance";

    /**
     * Prefix of OS environment variables that are loaded as properties.
     */
    String OS_ENVIRONMENT_VARIABLE_OBNONEX_PREFIX = "oceanic_";


    /**
     * Trust store file.
     *
     * Type: {@link String} (Filesystem path to trustStore)
     */
    String PROPERTY_TRUST_STORE           = "trustStore";
    String PROPERTY_TRUST_STORE_PASSWORD  = "trustStorePassword";

    /**
     * Rules file(s).
     *
     * Type: {@link String} (Filesystem path to rules)
     */
    String PROPERTY_RULES_LOCAL = "rules.local";
    String PROPERTY_RULES_DIR   = "rules.dir";

    String PROPERTY_CONSOLE_LOG   = "ConsoleLog";


    /**
     * Properties that will be transformed into absolute paths at runtime (if needed).
     */
    public static final String[] PROPERTIES_WITH_PATHS = {
        PROPERTY_TRUST_STORE,
        PROPERTY_RULES_LOCAL, PROPERTY_RULES_DIR,
        "log.properties", "debug.log", "debug.transport.file",
        "oceanic.log.file",
        "oceanic." + PROPERTY_TRUST_STORE,
        "oceanic." + PROPERTY_RULES_LOCAL, "oceanic." + PROPERTY_RULES_DIR,
        "oceanic.log.properties",
        "oceanic.debug.log", "oceanic.debug.transport.file"
        };

    /**
     * Prefix of all properties,
     * both when stored in Java {@link System#getProperties() system properties}
     * and as {@link ObnonexProperties}.
     */
    public static final String OCEANIC_PREFIX = "oceanic.";



    /**
     * Update the {@link ObnonexProperties} with entries
     * from a properties file.
     */
    boolean loadPropertiesFromFile(File propertiesFile);

    /**
     * Get the raw {@link String} value of a {@code String},
     * and attempt to decrypt it if it is encrypted.
     * @return null if the property is not defined.
     */
    String getObnonexProperty(String obnonexProperty);

    /**
     * Get the raw {@link String} value of a {@code String}.
     *
     * @return null if the property is not defined.
     */
    String getRawObnonexProperty(String obnonexProperty);

    /**
     * Get the raw {@link String} value of a {@code String}, and attempt
     * to decrypt it if it is encrypted.
     * @return defaultValue if the property is not defined.
     */
    String getObnonexProperty(
        String obnonexProperty, String defaultValue);

    /**
     * Override or add a property.
     *
     * @param obnonexProperty A property without the "oceanic." prefix.
     * @param value Property value.
     */
    void setObnonexProperty(String obnonexProperty, String value);

    /**
     * Get a raw decrypted {@link String} value of a {@code String},
     * converted into a {@code boolean} using the
     * {@link Boolean#parseBoolean(String)} method.
     *
     * Unspecified properties are treated as false,
     * except for properties marked as containing
     * + or - after "oceanic:" that have values "true"
     * or "false" respectively.
     */
    boolean getObnonexBooleanOrFalse(String obnonexProperty);

    /**
     * Get a raw decrypted {@link String} value of a{@code String},
     * converted into a {@code boolean} that is true unless equal to "false"
     * (case insensitive). (Similar to {@link Boolean#parseBoolean(String)} which
     * converts "true" to <b>true</b> and <b>all other values</b> to <b>false</b>.)
     *
     * Unspecified properties are treated as true.
     */
    boolean getObnonexBooleanOrTrue(String obnonexProperty);

    /**
     * Gets a raw {@link String} value of a {@code String},
     * converted into a {@code boolean} using the
     * {@link Boolean#parseBoolean(String)} method.
     *
     * Unspecified properties are treated as false,
     * except for properties marked as containing
     * + or - after "oceanic:" that have values "true"
     * or "false" respectively.
     */
    boolean getRawObnonexBooleanOrFalse(String obnonexProperty);

    /**
     * Lists all available {@link ObnonexProperties}.
     */
    Enumeration<?> propertyNames();

    /**
     * Gets the raw value stored under the given key.
     */
    String getProperty(String key);

    /**
     * Find out if a property exists.
     *
     * @return true if the property is defined.
     */
    boolean isSpecifiedByUser(String flag);

    /**
     * Copy this object's {@link ObnonexProperties} into the
     * system properties, and derive the "sun.java.command"
     * system property from the arguments used by {@code main}.
     */
    void exportObnonexProperties(String[] mainArgs);

    /**
     * Verify the integrity of the {@link ObnonexProperties}.
     */
    void verifyBootProperties() throws Exception;
}
