package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.ArraysUtils;

public final class ClassPathSanitizer
{
	private static final boolean HIDE_OBNONEX_CLASS_PATH = Flag.getBoolean("oceanic.HideObnonexClassPath");
	private static final String OCEANIC_HOME;

	/**
	 * The home directory must exist and be a directory. Any failure becomes an InternalError, so
	 * this class cannot be used afterwards. The canonical form is kept so it matches the canonical
	 * paths checked in isObnonexPath.
	 */
	static
	{
		try
		{
			final File home = new File(Flag.getValue("oceanic.OceanicHome"));
			if (!(home.exists() && home.isDirectory()))
			{
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled("invalid oceanic.OceanicHome");
				throw new InternalError("invalid oceanic.OceanicHome");
			}
			OCEANIC_HOME = home.getCanonicalPath();
		}
		catch (Throwable failed)
		{
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
			throw new InternalError(failed.toString());
		}
	}
	
	static void stripObnonexFromClassPaths()
	{
		if (HIDE_OBNONEX_CLASS_PATH)
		{
			stripObnonexFromClassPath("java.class.path");
			stripObnonexFromClassPath("sun.boot.class.path");
		}
	}

	private static void stripObnonexFromClassPath(String property)
	{
		final String path = System.getProperty(property);
		if (path == null)
		{
			return;
		}
		String[] cp = path.split(File.pathSeparator);
		if (BuiltInSelfTest.ENVIRONMENT.isEnabled())
		{
			// check recombination:
			final String newPath = recombinePaths(cp);
			if (!newPath.equals(path))
			{
				BuiltInSelfTest.ENVIRONMENT.failIfEnabled(
					"path recombination failed, is '" + newPath + "', should be '" + path + "'");
			}
		}
		final String[] strippedCP = stripObnonexHome(cp);
		// stripObnonexHome returns the same array when nothing was removed, so this reference test
		// decides whether the property is rewritten.
		if (strippedCP != cp)
		{
			final String newCP = recombinePaths(strippedCP);
			System.setProperty(property, newCP);
		}
	}

	private static String[] stripObnonexHome(String[] cp)
	{
		// Kept entries are compacted to the front of the given array, which changes it in place. A
		// shorter copy is returned only when something was dropped.
		int kept = 0;
		for (int i = 0; i < cp.length; i++)
		{
			final String path = cp[i];
			if (!isObnonexPath(path))
			{
				cp[kept++] = path;
			}
		}
		if (kept < cp.length)
		{
			cp = ArraysUtils.copyOf(cp, kept);
		}
		return cp;
	}

	private static String recombinePaths(String[] cp)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cp.length; i++)
		{
			if (i > 0)
			{
				sb.append(File.pathSeparator);
			}
			sb.append(cp[i]);
		}
		return sb.toString();
	}

	static URL[] getURLsImpl(URLClassLoader ucl, URL[] urls)
	{
		// Only the system class loader's URLs are filtered. For other loaders, or with hiding off,
		// the array is returned unchanged.
		if (HIDE_OBNONEX_CLASS_PATH && ucl == ClassLoader.getSystemClassLoader())
		{
			urls = stripObnonexHome(urls);
		}
		return urls;
	}

	private static URL[] stripObnonexHome(URL[] urls)
	{
		int kept = 0;
		for (int i = 0; i < urls.length; i++)
		{
			final URL url = urls[i];
			if (!isObnonexPath(url.getPath()))
			{
				urls[kept++] = url;
			}
		}
		if (kept < urls.length)
		{
			urls = ArraysUtils.copyOf(urls, kept);
		}
		return urls;
	}

	private static boolean isObnonexPath(String path)
	{
		try
		{
			final String canonPath = new File(path).getCanonicalPath();
			// A path matches if its canonical form is the home path or lies below it.
			if (!(canonPath.equals(OCEANIC_HOME) || canonPath.startsWith(
				OCEANIC_HOME.endsWith(File.separator) ? OCEANIC_HOME : OCEANIC_HOME + File.separator)))
			{
				return false;
			}
		}
		catch (IOException ioex) // in case it is an illegal path
		{
			return false;
		}
		return true;
	}
}
