/*
 * Reads the Implementation-Version attribute from the manifest of the jar that holds this class,
 * once, at class initialization. getManifest opens the jar and closes it again. Any read failure
 * becomes an ExceptionInInitializerError, so the class cannot be used afterwards.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

public final class JarManifestHelper {
  private static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION = "Implementation-Version";

  private static final String IMPLEMENTATION_VERSION;
  static {
    // Locate the jar containing this class and read its manifest.
    Class klass = JarManifestHelper.class;
    // Example: "jar:file:/opt/a.jar!/valvirel/core/env/JarManifestHelper.class" gives pathToJar
    // "/opt/a.jar".
    URL url = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
    String urlString = url.toString();
    // This drops the "jar:file:" prefix and everything from the last '!', so the class is assumed
    // to be loaded from a local jar.
    String pathToJar = urlString.substring("jar:file:".length(), urlString.lastIndexOf('!'));

    File jarFile = null;
    Manifest manifest = null;
    jarFile = new File(pathToJar);
    try {
      manifest = getManifest(jarFile);
    } catch (ZipException ze) {
      throw new ExceptionInInitializerError("Cannot retrieve manifest");
    } catch (IOException ioe) {
      throw new ExceptionInInitializerError("Cannot retrieve manifest");
    }
    Attributes attributes = manifest.getMainAttributes();
    // This is null when the manifest has no Implementation-Version attribute.
    IMPLEMENTATION_VERSION = attributes.getValue(MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION);
  }

  public static String getImplementationVersion() {
    return IMPLEMENTATION_VERSION;
  }

  private static Manifest getManifest(File jar) throws ZipException, IOException {
    JarFile jarFile = null;
    try {
      jarFile = new JarFile(jar);
      return jarFile.getManifest();
    } finally {
      // The jar is closed in finally even when reading the manifest throws; the Manifest object is
      // returned after the close.
      if (jarFile != null) jarFile.close();
    }
  }
}
