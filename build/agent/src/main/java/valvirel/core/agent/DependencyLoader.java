/*
 * Preloads every class in a package subtree of the agent jar, skipping the trampolines package,
 * without running static initializers. init must be called first to name the jar, which is
 * resolved under oceanic.OceanicHome. Classes missing dependencies or built for a newer JVM are
 * skipped; other failures go to the environment self-test.
 */
package valvirel.core.agent;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ProGuardNames;

public final class DependencyLoader
{
	private static final String TRAMPOLINES_DIR = ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('.', '/');

	/**
	 * Null until init; before init, new File(home, null) throws, and the failure is reported.
	 */
	private static String JAR_FILE;

	public static void init(String jarFile)
	{
		JAR_FILE = jarFile;
	}

	/**
	 * Pre-load all classes of the given package, recursively, except trampoline classes.
	 * @param valvirelPackage the package to load
	 */
	public static void loadRecursive(String valvirelPackage)
	{
		// Convert package name to JAR directory:
		valvirelPackage = valvirelPackage.replace('.', '/');
		// The trailing slash keeps "a/b" from matching "a/bc/X.class".
		if (!valvirelPackage.endsWith("/"))
		{
			valvirelPackage = valvirelPackage.concat("/");
		}
		JarFile file = null;
		try
		{
			final String oceanicHome = Flag.getValue("oceanic.OceanicHome");
			file = new JarFile(new File(oceanicHome, JAR_FILE));
			final Enumeration<JarEntry> entries = file.entries();
			while (entries.hasMoreElements())
			{
				final JarEntry entry = entries.nextElement();
				final String entryName = entry.getName();
				if (entryName.startsWith(valvirelPackage) && !entryName.startsWith(TRAMPOLINES_DIR))
				{
					if (entryName.endsWith(".class"))
					{
						// For example "a/b/C.class" becomes "a.b.C"; replace keeps the length, so
						// the original length is used.
						final String dotName = entryName.replace('/', '.')
							.substring(0, entryName.length() - ".class".length());
						loadClass(dotName);
					}
				}
			}
		}
		catch (Throwable failed)
		{
			BuiltInSelfTest.ENVIRONMENT.fail(failed);
		}
		finally
		{
			try
			{
				if (file != null)
				{
					file.close();
				}
			}
			catch (Throwable failed)
			{
				// ignore
			}
		}
	}

	private static void loadClass(String dotName) throws ClassNotFoundException
	{
		try
		{
			Class.forName(dotName, false, DependencyLoader.class.getClassLoader());
		}
		catch (NoClassDefFoundError | UnsupportedClassVersionError ohwell)
		{
			// ignore
		}
		catch (Throwable failed)
		{
			// The error thrown here is caught by loadRecursive, which reports it and stops the
			// scan.
			throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow(failed);
		}
	}
}
