package obnonex.utils;

/**
 * Reads settings by their full name ("oceanic.xxx") from the system properties, where the
 * properties file, the environment and -D options have all been exported at start-up.
 */
public final class Flag {

    private Flag() {
    }

    public static String getValue(String flag) {
        return System.getProperty(flag);
    }

    /**
     * An unset flag reads as false.
     */
    public static boolean getBoolean(String flag) {
        return Boolean.parseBoolean(getValue(flag));
    }

    /**
     * An empty value still counts as specified.
     */
    public static boolean isSpecifiedByUser(String flag) {
        return getValue(flag) != null;
    }
}
