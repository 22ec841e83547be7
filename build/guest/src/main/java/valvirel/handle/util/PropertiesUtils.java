/*
 * Appends paths to an existing property using the platform path separator, so value a and paths b
 * become a, separator, b.
 */
package valvirel.handle.util;

import java.util.Properties;

import valvirel.core.utils.StringUtils;
import valvirel.host.io.FileBackend;

public class PropertiesUtils {

    public static void appendPathIntoProperty(Properties props, String property, String paths) {

        final String value = props.getProperty(property);
        // Nothing changes when paths is empty or the property is unset; an empty value is replaced
        // by paths alone.
        if ((paths.length() != 0) && (value != null)) {
            String finalValue = (value.length() == 0) ? paths : StringUtils.join(new String[]{value, paths}, FileBackend.pathSeparator());
            props.setProperty(property, finalValue);
        }
    }
}
