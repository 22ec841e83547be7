/*
 * Exposes the static encrypt-or-decrypt routine of the JDK's Windows CryptoAPI RSA cipher class
 * through one Method handle resolved in the static block. That block fails class initialization
 * off Windows or when the class or method is missing.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class RSACipherBackend {
    private static Class<?> windowsRSACipherClass;
    private static Method methodEncryptDecrypt;

    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

        try {
            Class<?> cls = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                ClassLoader.getSystemClassLoader());
            // The provider class is initialized first, so its static setup precedes loading the
            // cipher class.
            UnsafeUtils.ensureClassInitialized(cls);
            windowsRSACipherClass = Class.forName("sun.security.mscapi.RSACipher", true,
                ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e1) {
            throw new ExceptionInInitializerError(e1);
        }

        try {
            methodEncryptDecrypt = windowsRSACipherClass.getDeclaredMethod("encryptDecrypt",
                    byte[].class, Integer.TYPE, Long.TYPE, Boolean.TYPE);
            methodEncryptDecrypt.setAccessible(true);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The target is static, so the receiver is null. doEncrypt picks the direction, and hCryptKey
     * is a raw key handle such as KeyBackend.getHCryptKey returns. Every failure, including one
     * thrown by the target, becomes KeyException.
     */
    public static byte[] encryptDecrypt(byte[] data, int dataSize, long hCryptKey, boolean doEncrypt) throws KeyException {
        try {
            return (byte[]) methodEncryptDecrypt.invoke(null, data, dataSize, hCryptKey, doEncrypt);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyException(e);
        }
    }
}
