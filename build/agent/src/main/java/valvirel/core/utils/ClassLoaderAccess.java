/*
 * Defines a class from raw bytes in a given class loader, using the Java 9+ path or the Java 8
 * path according to the host runtime reported by JREInfo.
 */
package valvirel.core.utils;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;

public final class ClassLoaderAccess {

	public static Class defineClass(final ClassLoader cl, final String className, 
			final ClassFileInfo classFile) throws Exception {
		// The whole trimmed array is passed, from offset 0 to its length.
		final byte[] classBytes = classFile.getBytesTrimmed();
		return defineClass(cl, className, classBytes, 0, classBytes.length);
	}
	
	public static Class defineClass(final ClassLoader cl, final String className, 
			final byte[] bytes, final int off, final int len) throws Exception {
		if (JREInfo.getHostInfo().isJava9Plus()) {
			return Java9Access.defineClass(cl, className, bytes, off, len);		
		} else {
			return Java8Access.defineClass(cl, className, bytes, off, len);		
		}
	}

	
}
