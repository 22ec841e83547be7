package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.security.ProtectionDomain;

import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.ClassBackend;

/**
 * Guest views of java.lang.Class queries for the guest class library: class loaders are the guest
 * loaders (not the host loaders that define guest classes), and bootstrap classes are the
 * container's bootstrap classes.
 */
@Inaccessible
public final class ClassHandle {

	private ClassHandle() {
	}

	/**
	 * The guest class loader of clazz, null for classes of the container's bootstrap loader. No
	 * permission check is made.
	 */
	public static ClassLoader getClassLoaderSafe(final Class clazz) {
		return (ClassLoader) ClassBackend.getGuestLoaderFromGuestClass(clazz);
	}

	public static ClassLoader getClassLoader(final Class clazz) {
		return getClassLoaderSafe(clazz);
	}

	public static String getName(final Class clazz) {
		return clazz.getName();
	}

	public static Class[] getInterfaces(final Class clazz) {
		return clazz.getInterfaces();
	}

	public static ProtectionDomain getProtectionDomain(final Class clazz) {
		return clazz.getProtectionDomain();
	}

	/**
	 * Loads name through classLoader, or through the container's bootstrap loader if it is null,
	 * and initialises the class if asked.
	 */
	public static Class forName(final String name, final boolean initialize, final ClassLoader classLoader)
			throws ClassNotFoundException {
		if (classLoader != null) {
			return Class.forName(name, initialize, classLoader);
		}
		final Class clazz = BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass(name, false);
		if (initialize) {
			ClassBackend.initializeClassForGuest(clazz);
		}
		return clazz;
	}

	/**
	 * The container's bootstrap class of that name, not initialised; null if there is none.
	 */
	public static Class loadBootstrapClass(final String name) {
		try {
			return BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass(name, false);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The host backend of the guest extension class loader (the parent of the system class loader).
	 */
	public static ClassLoaderBackend getExtClassLoaderBackend() {
		return ClassLoader.systemClassLoader.parentClassLoader.attachedBackend;
	}
}
