package valvirel.core.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for file system paths and class path strings (entries separated by
 * {@link File#pathSeparator}).
 */
public final class PathUtils {
	/** True on Windows, where file names ignore case and '\\' separates path segments. */
	public static final boolean isWindowsFileSystem = File.separatorChar == '\\';

	private PathUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * Drops the empty entries of a class path string, for example "a::b:" gives "a:b" on Unix.
	 *
	 * @return the class path without empty entries; "" for null
	 */
	public static String filterEmptyPaths(String paths) {
		StringBuilder sb = new StringBuilder();
		for (String path : split(paths)) {
			if (sb.length() > 0) {
				sb.append(File.pathSeparatorChar);
			}
			sb.append(path);
		}
		return sb.toString();
	}

	/**
	 * @return the non-empty entries of a class path string as absolute, normalized paths;
	 *         relative entries are resolved against the working directory
	 */
	public static String[] resolvePaths(String paths) {
		List<String> entries = split(paths);
		String[] resolved = new String[entries.size()];
		for (int i = 0; i < resolved.length; i++) {
			resolved[i] = PathNormalizer.normalize(new File(entries.get(i)).getAbsolutePath());
		}
		return resolved;
	}

	/**
	 * @return a file URL for each path, in the same order
	 */
	public static URL[] convertIntoURLs(String[] paths) throws MalformedURLException {
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		return urls;
	}

	private static List<String> split(String paths) {
		List<String> entries = new ArrayList<String>();
		if (paths == null) {
			return entries;
		}
		int start = 0;
		while (start <= paths.length()) {
			int end = paths.indexOf(File.pathSeparatorChar, start);
			if (end < 0) {
				end = paths.length();
			}
			String entry = paths.substring(start, end).trim();
			if (entry.length() > 0) {
				entries.add(entry);
			}
			start = end + 1;
		}
		return entries;
	}
}
