package obnonex.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of local files, as reported to the management console.
 */
public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    /**
     * @return the MD5 of the file content as 32 lower-case hex digits
     */
    public static String calculateMd5Checksum(File file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("MD5 is not available", missing);
        }
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return hex(digest.digest());
    }

    /**
     * @return the bytes as lower-case hex digits, two per byte
     */
    public static String hex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
