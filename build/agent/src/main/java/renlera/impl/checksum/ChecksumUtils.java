package renlera.impl.checksum;

import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the checksum that patch rules give for the versions of a class they were written for:
 * the SHA-256 of the class file bytes, as lower-case hex.
 */
public final class ChecksumUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ChecksumUtils() {
    }

    public static String generateChecksumForClassBytes(byte[] classBytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(classBytes);
        char[] text = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            text[2 * i] = HEX[(hash[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[hash[i] & 0xf];
        }
        return new String(text);
    }

    /**
     * Also writes the input size and the result to the debug writer.
     */
    public static String generateChecksumForClassBytes(byte[] classBytes, PrintWriter debug)
            throws NoSuchAlgorithmException {
        String checksum = generateChecksumForClassBytes(classBytes);
        debug.println("checksum of " + classBytes.length + " class file bytes (SHA-256): " + checksum);
        debug.flush();
        return checksum;
    }
}
