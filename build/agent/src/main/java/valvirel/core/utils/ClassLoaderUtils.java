/*
 * Finds the root of the system class loader's parent chain once, at class initialization, and
 * reads JRE class files as bytes from system resources.
 */
package valvirel.core.utils;

import java.io.InputStream;

import valvirel.core.config.BuiltInSelfTest;

public final class ClassLoaderUtils {
	private static final ClassLoader platformClassLoader;
	static {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		// The walk ends at the loader that has no parent; the self-test is failed if the result is
		// null or still has a parent.
		while (system.getParent() != null) {
			system = system.getParent();
		}
		platformClassLoader = system;
		if (platformClassLoader == null || platformClassLoader.getParent() != null) {
			BuiltInSelfTest.CLASSLOADING.fail("Invalid Platform ClassLoader '" + platformClassLoader + "'");
		}
	}

	public static ClassLoader getExtOrPlatformLoader() {
		return platformClassLoader;
	}

	public static byte[] getJREClassFile(Class clazz) {
		return getJREClassFile(clazz.getName());
	}

	private static byte[] getJREClassFile(String className) {
		try {
			// "java.lang.String" becomes the resource path "java/lang/String.class"; any failure
			// goes to the CLASSLOADING self-test, which supplies the thrown value.
			final InputStream in = ClassLoader.getSystemResourceAsStream(className.replace('.', '/') + ".class");
			return InputStreamUtils.getBytes(in);
		} catch(Exception failed) {
			throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(failed);
		}
	}


}
