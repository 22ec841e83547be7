package valvirel.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes file paths lexically, without touching the file system: "." segments and repeated
 * separators are dropped and ".." removes the segment before it. On Windows '/' becomes '\\'.
 * For example "/a/./b//../c/" gives "/a/c".
 */
public final class PathNormalizer {
	private static final char SEPARATOR = File.separatorChar;

	private PathNormalizer() {
		throw new AgentInstantiationError();
	}

	/**
	 * A ".." above the root of an absolute path is dropped; at the start of a relative path it
	 * is kept. A path of "." segments only gives "".
	 *
	 * @return the normalized path, or null for null
	 */
	public static String normalize(String path) {
		if (path == null) {
			return null;
		}
		String separated = PathUtils.isWindowsFileSystem ? path.replace('/', SEPARATOR) : path;
		String prefix = getPrefix(separated);
		boolean absolute = prefix.length() > 0 && prefix.charAt(prefix.length() - 1) == SEPARATOR;

		List<String> segments = new ArrayList<String>();
		int start = prefix.length();
		while (start <= separated.length()) {
			int end = separated.indexOf(SEPARATOR, start);
			if (end < 0) {
				end = separated.length();
			}
			String segment = separated.substring(start, end);
			if (segment.equals("..")) {
				int last = segments.size() - 1;
				if (last >= 0 && !segments.get(last).equals("..")) {
					segments.remove(last);
				} else if (!absolute) {
					segments.add(segment);
				}
			} else if (segment.length() > 0 && !segment.equals(".")) {
				segments.add(segment);
			}
			start = end + 1;
		}

		StringBuilder sb = new StringBuilder(separated.length());
		sb.append(prefix);
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(segments.get(i));
		}
		return sb.toString();
	}

	/**
	 * The part of the path that normalization keeps as it is: the root separator, a Windows
	 * drive ("C:" or "C:\\") or the start of a UNC path ("\\\\").
	 */
	private static String getPrefix(String path) {
		if (PathUtils.isWindowsFileSystem) {
			if (path.startsWith("\\\\")) {
				return "\\\\";
			}
			if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
				return path.length() > 2 && path.charAt(2) == SEPARATOR ? path.substring(0, 3) : path.substring(0, 2);
			}
		}
		return path.length() > 0 && path.charAt(0) == SEPARATOR ? String.valueOf(SEPARATOR) : "";
	}
}
