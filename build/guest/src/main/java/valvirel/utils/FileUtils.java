/*
 * Joins two path strings with the platform separator, adding one only when neither side supplies
 * it.
 */
package valvirel.utils;

import sylara.unsafe.Inaccessible;

import java.io.File;

@Inaccessible
public class FileUtils {

    public static String joinFilePaths(String prefix, String suffix) {
        if (prefix == null)
            return suffix;
        // Example with '/': "a"+"b" gives "a/b", but "a/"+"/b" keeps both separators, giving
        // "a//b".
        if (prefix.endsWith(File.separator) || suffix.startsWith(File.separator))
            return new StringBuffer(prefix).append(suffix).toString();
        else
            return new StringBuffer(prefix).append(File.separator).append(suffix).toString();
    }
    
}
