/*
 * Generates an RSA key pair through the static generator method of the JDK's Windows CryptoAPI
 * key-pair generator, then pulls the public key out of the returned pair object by its private
 * field. Both members are resolved once in the static block, which fails class initialization off
 * Windows or when either class or member is missing. The pair and the key are both handed back as
 * plain Objects.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class RSAKeyPairGeneratorBackend {
    private static Class<?> windowsRSAKeyPairGeneratorClass;
    private static Class<?> windowsRSAKeyPairClass;
    private static Field fieldPublicKey;
    private static Method methodGenerateRSAKeyPair;


    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

        try {
            Class<?> cls = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                ClassLoader.getSystemClassLoader());
            // The provider class is initialized before the generator and pair classes are loaded.
            UnsafeUtils.ensureClassInitialized(cls);
            windowsRSAKeyPairGeneratorClass = Class.forName("sun.security.mscapi.RSAKeyPairGenerator", true,
                ClassLoader.getSystemClassLoader());
            windowsRSAKeyPairClass = Class.forName("sun.security.mscapi.RSAKeyPair", true,
                ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e1) {
            throw new ExceptionInInitializerError(e1);
        }

        try {
            methodGenerateRSAKeyPair = windowsRSAKeyPairGeneratorClass.getDeclaredMethod("generateRSAKeyPair",
                    Integer.TYPE, String.class);
            methodGenerateRSAKeyPair.setAccessible(true);

            fieldPublicKey = windowsRSAKeyPairClass.getDeclaredField("publicKey");
            fieldPublicKey.setAccessible(true);
        } catch (NoSuchMethodException | SecurityException | NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Both arguments go unchanged to the static target with a null receiver. Every failure,
     * including an exception thrown by the generator, is wrapped in KeyException.
     */
    public static Object generateRSAKeyPair(int mKeySize, String winNTKeyStoreName) throws KeyException {
        try {
            return methodGenerateRSAKeyPair.invoke(null, mKeySize, winNTKeyStoreName);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyException(e);
        }
    }

    /**
     * The argument must be a key-pair instance such as generateRSAKeyPair returns; any other
     * object makes get throw IllegalArgumentException, which is reported as KeyException.
     */
    public static Object getHostRSAPublicKey(Object hostRSAKeyPair) throws KeyException {
        try {
            return fieldPublicKey.get(hostRSAKeyPair);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new KeyException(e);
        }
    }

}
