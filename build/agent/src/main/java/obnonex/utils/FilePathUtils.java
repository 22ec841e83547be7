package obnonex.utils;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Normalizes configured file paths: separators of the platform, no "." or ".." segments, and
 * relative paths rebased on a given directory.
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    /**
     * For example "a/./b/../c" gives "a/c" (with the platform separator). A path the platform
     * cannot parse is returned with its separators replaced only.
     */
    public static String normalize(String path) {
        final String separated = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        try {
            final String normalized = Paths.get(separated).normalize().toString();
            return normalized.length() == 0 ? separated : normalized;
        } catch (InvalidPathException invalid) {
            return separated;
        }
    }

    public static String normalize(File file) {
        return normalize(file.getPath());
    }

    public static String normalize(String parent, String child) {
        return normalize(new File(parent, child));
    }

    public static File normalizedFile(String path) {
        return new File(normalize(path));
    }

    public static File normalizedFile(String parent, String child) {
        return new File(normalize(parent, child));
    }

    /**
     * An absolute path is only normalized; a relative one is resolved against rootDir.
     */
    public static File makeAbsoluteFile(File rootDir, String path) {
        final File file = normalizedFile(path);
        if (file.isAbsolute() || rootDir == null) {
            return file;
        }
        return normalizedFile(rootDir.getPath(), path);
    }

    /**
     * As makeAbsoluteFile, as a path; an empty path stays empty.
     */
    public static String makeAbsolute(File rootDir, String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        return makeAbsoluteFile(rootDir, path).getPath();
    }
}
