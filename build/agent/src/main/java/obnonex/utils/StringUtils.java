package obnonex.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Trims the value; null stays null.
     */
    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Splits comma separated values, trimming each and dropping empty ones: " a, ,b " gives
     * [a, b]. Null gives an empty list.
     */
    public static List<String> csvToList(String csv) {
        final List<String> values = new ArrayList<String>();
        if (csv == null) {
            return values;
        }
        for (String value : csv.split(",")) {
            value = value.trim();
            if (value.length() > 0) {
                values.add(value);
            }
        }
        return values;
    }
}
