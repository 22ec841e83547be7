/*
 * Reads the Main-Class attribute from a jar's manifest. Every failure is reported as a
 * ClassNotFoundException with a launcher-style message: a missing file, an unreadable jar, no
 * manifest, or a missing or empty attribute.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@Inaccessible
public class JarCommandUtils {
    public static String getMainClassNameFromJar(File jarFile) throws ClassNotFoundException {
        if (!jarFile.exists()) {
            throw new ClassNotFoundException("Error: Unable to access jarfile " + jarFile);
        }

        // Opens the jar by its canonical path; try-with-resources closes it on every exit,
        // including the exceptions thrown inside the block.
        try (JarFile jf = new JarFile(jarFile.getCanonicalFile())) {
            Manifest mf = jf.getManifest();
            if (mf == null) {
                throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + jarFile);
            }

            Attributes attr = mf.getMainAttributes();
            String mainClassAttribute = attr.getValue(Attributes.Name.MAIN_CLASS);
            if (mainClassAttribute == null) {
                throw new ClassNotFoundException("no main manifest attribute, in " + jarFile);
            }
            // A Main-Class attribute that is present but empty is reported as a corrupt jar, not
            // as a missing attribute.
            if (mainClassAttribute.isEmpty()) {
                throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + jarFile);
            }
            return mainClassAttribute;
        } catch (IOException e) {
            // Any IOException while opening or reading the jar is turned into the same corrupt-jar
            // message.
            throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + jarFile);
        }
    }
}
