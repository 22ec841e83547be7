package valvirel.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;

/**
 * Reads flags from the system properties. Flags with the "oceanic." prefix are checked against the
 * annotated constants in UserOptions and DebugOptions and take their defaults from FlagInfo.
 */
public class Flag {
    /**
     * A FlagInfo value equal to this string means no default, so no flag can have the literal
     * default "null".
     */
    static final String NULL_VALUE = "null";

    private static final String OBNONEX_PREFIX = "oceanic.";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * a map of valid command line flags that can be specified by an external user
     */
    private static final Map<String, FlagInfo> USER_OPTIONS_VALID_FLAGS;
    /**
     * a map of all valid command line flags (both debug and external command line flags)
     */
    private static final Map<String, FlagInfo> ALL_VALID_FLAGS;

    static {
        Map<String, FlagInfo> validOptions = ReflectionUtils.getAnnotatedConstantFields(FlagInfo.class, UserOptions.class);
        USER_OPTIONS_VALID_FLAGS = Collections.unmodifiableMap(validOptions);

        // Debug entries are added after the user ones. If a name appears in both classes, the
        // DebugOptions FlagInfo wins here.
        validOptions = new HashMap<String, FlagInfo>() {{
            putAll(USER_OPTIONS_VALID_FLAGS);
            final Map<String, FlagInfo> debugOptions = ReflectionUtils.getAnnotatedConstantFields(FlagInfo.class, DebugOptions.class);
            putAll(debugOptions);
        }};
        ALL_VALID_FLAGS = Collections.unmodifiableMap(validOptions);
    }

    private static Map<String, Deprecated> getDeprecatedOptions(Class optionsClass) {
        return ReflectionUtils.getAnnotatedConstantFields(Deprecated.class, optionsClass);
    }

    /**
     * @return the flag value, or its default if not specified
     */
    public static String getValue(String flag) {
        return getValue(flag, null);
    }

    public static String getValueLowerCase(String flag) {
        String value = getValue(flag);
        if (value != null) {
            value = value.toLowerCase();
        }
        return value;
    }

    /**
     * Should not be used by others.
     *
     * @return the flag value, or the default value if not specified
     */
    static String getValue(String flag, String defaultValue) {
        String value = null;

        // Prefixed flags return the property or else the FlagInfo default. A prefixed name not in
        // ALL_VALID_FLAGS that is unset returns null.
        if (isValidObnonexPrefix(flag)) {
            // prefixed flags take their defaults from their FlagInfo
            if (defaultValue != null) {
                throw new IllegalStateException("no default values allowed for flags");
            }
            return getObnonexFlagValue(flag);
        }

        // Unprefixed flags get only the property or the caller's default.
        value = System.getProperty(flag);

        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String flag) {
        String propertyValue = null;
        try {
            // A null flag throws NullPointerException in startsWith. An empty name makes
            // System.getProperty throw IllegalArgumentException. Both give false.
            propertyValue = getValue(flag);
        } catch (NullPointerException ignore) {
            return false;
        } catch (IllegalArgumentException ignore) {
            return false;
        }
        // parseBoolean(null) is false, so an unset flag without a default reads as false.
        return Boolean.parseBoolean(propertyValue);
    }

    public static Integer getInteger(String flag) {
        String propertyValue = null;

        try {
            // Integer.decode accepts hex and octal, so "0x10" gives 16 and "010" gives 8. A
            // malformed value is a NumberFormatException, which is caught below as
            // IllegalArgumentException and returns null.
            propertyValue = System.getProperty(flag);
            if (propertyValue != null) {
                return Integer.decode(propertyValue);
            }
        } catch (NullPointerException ignore) {
            return null;
        } catch (IllegalArgumentException ignore) {
            return null;
        }

        Integer integer = null;
        if (isValidObnonexPrefix(flag)) {
            propertyValue = getDefaultObnonexFlagValue(flag);
            if (propertyValue != null) {
                try {
                    integer = Integer.decode(propertyValue);
                } catch (NumberFormatException invalid) {
                    // Throw an exception in case of wrong default format - for prefixed flags
                    throw new IllegalStateException("value=" + propertyValue + " of flag [" + flag + "] is not a valid integer", invalid);
                }
            }
        }
        return integer;
    }

    public static int getIntOrZero(String flag) {
        try {
            final Integer integer = getInteger(flag);
            if (integer == null)
                return 0;
            return integer;
        } catch (Exception e) {
            // This also turns the IllegalStateException for a bad default into 0.
            return 0;
        }
    }

    /**
     * @return flag values seperated by comma
     */
    public static String[] getArrayValue(String flag) {
        // For example, " a, ,b ," gives ["a", "b"]. Null or empty returns the shared zero-length
        // array.
        String value = getValue(flag);
        if (StringUtils.isNullOrEmpty(value)) {
            return EMPTY_STRING_ARRAY;
        }
        String[] values = StringUtils.split(value, ',');
        return trimArrayValues(values);
    }

    /**
     * Removes whitespaces from the values in the array argument
     *
     * @param values Array of strings
     * @return New array with trimmed values
     */
    private static String[] trimArrayValues(String[] values) {
        ArrayList<String> trimmedValues = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            String value = values[i].trim();
            // Blank entries are dropped and order is kept.
            if (value.length() > 0) {
                trimmedValues.add(value);
            }
        }
        return trimmedValues.toArray(new String[0]);
    }

    /**
     * checks the prefixed flags specified by the user and prints the final flags if requested
     *
     * @return true if all flags specified by the user are valid
     */
    public static boolean checkFlags() {
        boolean allFlagsValid = true;
        // Setting oceanic.HideStart skips validation entirely, so the result stays true.
        if (!Flag.getBoolean("oceanic.HideStart")) {
            Properties props = System.getProperties();
            // get all system property names
            Enumeration<?> propertyNames = props.propertyNames();

            // get the deprecated flags.
            Set<String> deprecatedFlags = new HashSet<>(getDeprecatedOptions(UserOptions.class).keySet());
            deprecatedFlags.addAll(getDeprecatedOptions(DebugOptions.class).keySet());

            while (propertyNames.hasMoreElements()) {
                String prop = (String) propertyNames.nextElement();

                //check only prefixed flags
                if (isValidObnonexPrefix(prop)) {
                    // Only unknown prefixed flags make the result false. Deprecated but known
                    // flags just print a warning.
                    if (!isSupportedObnonexFlag(prop)) {
                        allFlagsValid = false;
                        String value = props.getProperty(prop, "");
                        System.err.println(Messages.unrecognizedObnonexFlag(prop, value));
                    } else if (deprecatedFlags.contains(prop)) {
                        String value = props.getProperty(prop, "");
                        System.err.println(Messages.deprecatedObnonexFlag(prop, value));
                    }
                }
            }
        }

        // Printing is independent of HideStart.
        if (Flag.getBoolean("oceanic.PrintFlagsFinal")) {
            printFlagsFinal();
        }

        return allFlagsValid;
    }

    private static boolean isSupportedObnonexFlag(String flag) {
        return ALL_VALID_FLAGS.containsKey(flag);
    }

    /**
     * returns the flag name of the flag, without prefix and value
     */
    private static String getFlagName(String flag) {
        // For example, "oceanic.Foo=bar" gives "Foo". Input without the prefix is returned whole,
        // "=" included.
        int valueIndex = flag.indexOf('=');
        if (valueIndex < 0) {
            valueIndex = flag.length();
        }
        if (isValidObnonexPrefix(flag)) {
            flag = flag.substring(OBNONEX_PREFIX.length(), valueIndex);
        }
        return flag;
    }

    private static boolean isValidObnonexPrefix(String flag) {
        return flag.startsWith(OBNONEX_PREFIX);
    }

    /**
     * returns the specified flag value, or if not specified the default value
     */
    private static String getObnonexFlagValue(String flag) {
        String value = System.getProperty(flag);
        if (value != null) {
            return value;
        }
        return getDefaultObnonexFlagValue(flag);
    }

    /**
     * return the default value specified by the flag info. returns null if no default is specified
     */
    private static String getDefaultObnonexFlagValue(String flag) {
        FlagInfo flagInfo = ALL_VALID_FLAGS.get(flag);
        // Annotation values are never null, so equals is called only on a real string.
        if (flagInfo != null && !flagInfo.value().equals(NULL_VALUE)) {
            return flagInfo.value();
        }
        return null;
    }

    private static void printFlagsFinal() {
        OptionsTableBuffer optionsTableBuffer = new OptionsTableBuffer("Release Flags");
        for (final Iterator<String> iterator = USER_OPTIONS_VALID_FLAGS.keySet().iterator(); iterator.hasNext(); ) {
            final String flag = iterator.next();
            final FlagInfo flagInfo = USER_OPTIONS_VALID_FLAGS.get(flag);
            // Only user options are listed. An unset flag without a default shows the raw "null"
            // sentinel.
            String flagValue = getValue(flag);
            if (flagValue == null) {
                flagValue = flagInfo.value();
            }
            optionsTableBuffer.addOptionTableInfo(flagInfo.type(), getFlagName(flag), flagValue, flagInfo.feature().toString());
        }
        optionsTableBuffer.logInfo();
    }

    /**
     * @return true if this flag value was specified by command line, false otherwise
     */
    public static boolean isSpecifiedByUser(String flag) {
        // An empty value still counts as specified.
        return System.getProperty(flag) != null;
    }

    /**
     * removes the flag prefix if it exists
     *
     * @return a String which does not contain the flag prefix
     */
    public static String removeObnonexPrefix(String flag) {
        if (flag != null && flag.length() != 0 && flag.startsWith(OBNONEX_PREFIX)) {
            flag = flag.substring(OBNONEX_PREFIX.length(), flag.length());
        }
        return flag;
    }

    /**
     * Similar to <code>System.setProperty()</code> but does not override an existing property
     */
    public static void setSystemPropertyIfNull(String prop, String value) {
        // An existing value is kept, even an empty one.
        if (System.getProperty(prop) == null) {
            System.setProperty(prop, value);
        }
    }
}
