package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.cert.Certificate;

/**
 * A URL class loader that finds class files on its class path but leaves their definition to the
 * subclass, which rewrites them first.
 */
@Inaccessible
public abstract class CustomURLClassLoader extends URLClassLoader {

    protected CustomURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Defines a class whose bytes were found on the class path.
     */
    public abstract Class<?> defineUrlClass(String name, byte[] b, int off, int len, CodeSource cs);

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    /**
     * Finds the class file on the class path and defines it, or returns null if it is not there.
     */
    protected Class<?> findClassFromURLs(String name, String classFileName) {
        final URL url = super.findResource(classFileName);
        if (url == null) {
            return null;
        }
        try {
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            final InputStream in = connection.getInputStream();
            final byte[] bytes;
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            }
            finally {
                in.close();
            }
            return defineUrlClass(name, bytes, 0, bytes.length, codeSourceOf(url, classFileName, connection));
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * The code source of a class file: its jar, or the class path directory that holds it.
     */
    private static CodeSource codeSourceOf(URL url, String classFileName, URLConnection connection) throws MalformedURLException {
        if (connection instanceof JarURLConnection) {
            final JarURLConnection jar = (JarURLConnection) connection;
            Certificate[] certificates = null;
            try {
                if (jar.getJarEntry() != null) {
                    certificates = jar.getJarEntry().getCertificates();
                }
            }
            catch (IOException e) {
                // unsigned
            }
            return new CodeSource(jar.getJarFileURL(), certificates);
        }
        final String text = url.toString();
        final String base = text.endsWith(classFileName) ? text.substring(0, text.length() - classFileName.length()) : text;
        return new CodeSource(new URL(base), (Certificate[]) null);
    }
}
