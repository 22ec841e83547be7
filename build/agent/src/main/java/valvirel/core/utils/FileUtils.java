package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides functions for standard file system queries
 */
@Inaccessible
public final class FileUtils {

    /**
     * Streams the whole file into MD5 in 1024-byte chunks until read returns -1. The stream is
     * closed even on failure, and errors from close are ignored.
     */
    private static byte[] getChecksum(File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException {

        InputStream fis =  null;

        try {
            fis =  new FileInputStream(file);
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = fis .read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while(numRead != -1);

            return complete.digest();
        } finally {
            if (fis != null) {
                try {
                    fis .close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Any failure computing the digest, such as a missing file or read error, yields false instead
     * of throwing. Each byte becomes two uppercase hex digits, so -1 gives "FF" and the 16-byte
     * digest gives 32 characters. md5sum must be non-null and is compared case-insensitively.
     */
    public static boolean isChecksumMatch(String md5sum, File file) {
        byte[] md5sumBytes;
        try {
            md5sumBytes = getChecksum(file);
        } catch (Exception e) {
            return false;
        }

        StringBuilder result = new StringBuilder();
        for (byte aByte : md5sumBytes) {
            result.append(String.format("%02X", aByte));
        }

        return md5sum.equalsIgnoreCase(result.toString());
    }

    private static native String expandHome0(String path);

    /**
     * Expands the home directory alias in the given path through the native helper.
     *
     * @param filePath Full or relative file path
     * @return The expanded path, or {@code filePath} unchanged when the native
     * helper is not available
     */
    public static String expandHome(String filePath) {
        // UnsatisfiedLinkError is thrown when the native method is not linked, so the path is
        // returned as given.
        try {
            return expandHome0(filePath);
        } catch (UnsatisfiedLinkError e) {
            return filePath;
        }
    }

    /**
     * Resolves the input file path to an absolute path.
     * <p>
     * If {@code filePath} is a relative path, then this method uses
     * {@code workingDir} to resolve it to an absolute path.
     * <p>
     * The path will be normalized before being returned.
     *
     * @see PathNormalizer
     */
    public static String resolveAbsolutePath(String filePath, String workingDir) {
        File f = new File(filePath);
        if (!f.isAbsolute()) {
            // A null workingDir makes this the same as new File(filePath), which getAbsolutePath
            // resolves against user.dir.
            f = new File(workingDir, filePath);
        }

        String absolutePath = f.getAbsolutePath();

        String normalizedPath = PathNormalizer.normalize(absolutePath);
        // A blank normalization result falls back to the unnormalized absolute path, so the result
        // is never blank.
        return StringUtils.isBlank(normalizedPath) ? absolutePath : normalizedPath;
    }

}
