/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

import java.net.URL;

/** Java 8 search path of URLs for class and resource loading. */
public class URLClassPath {

	public URLClassPath(URL[] urls) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
