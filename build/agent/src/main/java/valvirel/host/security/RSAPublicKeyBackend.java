/*
 * Calls methods of the JDK's Windows CryptoAPI RSA public-key class that export a key blob by
 * handle and read its exponent and modulus, using Method handles resolved in the static block.
 * Each backend builds one public-key object through the private three-argument constructor and
 * uses it only as the receiver for those calls. A typical sequence calls getPublicKeyBlob with a
 * key handle, then getExponent and getModulus on the returned blob. Every reflection failure
 * becomes KeyException.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class RSAPublicKeyBackend {
    /**
     * This is the receiver for all three instance calls and is set once, in the constructor.
     */
    private Key key;

    private static Class<?> windowsRSAPublicKeyClass;
    private static Constructor constructorRSAPublicKey;
    private static Method methodGetPublicKeyBlob;
    private static Method methodGetExponent;
    private static Method methodGetModulus;

    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

        try {
            Class<?> cls = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                ClassLoader.getSystemClassLoader());
            UnsafeUtils.ensureClassInitialized(cls);
            windowsRSAPublicKeyClass = Class.forName("sun.security.mscapi.RSAPublicKey", true,
                ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e1) {
            throw new ExceptionInInitializerError(e1);
        }

        try {
            // The constructor lookup needs the exact primitive types long, long, int; any other
            // signature fails class initialization.
            constructorRSAPublicKey = windowsRSAPublicKeyClass.getDeclaredConstructor(
                    Long.TYPE, Long.TYPE, Integer.TYPE);
            constructorRSAPublicKey.setAccessible(true);

            methodGetPublicKeyBlob = windowsRSAPublicKeyClass.getDeclaredMethod("getPublicKeyBlob",
                    Long.TYPE);
            methodGetPublicKeyBlob.setAccessible(true);

            methodGetExponent = windowsRSAPublicKeyClass.getDeclaredMethod("getExponent",
                    byte[].class);
            methodGetExponent.setAccessible(true);

            methodGetModulus = windowsRSAPublicKeyClass.getDeclaredMethod("getModulus",
                    byte[].class);
            methodGetModulus.setAccessible(true);

        } catch (NoSuchMethodException | SecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RSAPublicKeyBackend() throws KeyException {
        try {
            // The object is built with zero for both handles and for the length. The boxed Integer
            // zeros are accepted for the long parameters because reflection applies widening
            // conversion when unboxing.
            key = (Key) constructorRSAPublicKey.newInstance(0, 0, 0);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
            throw new KeyException(e);
        }
    }

    public static RSAPublicKeyBackend newBackend() throws KeyException {
        return new RSAPublicKeyBackend();
    }

    public byte[] getPublicKeyBlob(long hCryptKey) throws KeyException {
        try {
            // The hCryptKey is boxed and passed to the instance method on key; the returned blob
            // is what getExponent and getModulus read.
            return (byte[]) methodGetPublicKeyBlob.invoke(key, hCryptKey);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyException(e);
        }
    }

    public byte[] getExponent(byte[] keyBlob) throws KeyException {
        try {
            // The blob goes in a one-element array, so it reaches the target as its single byte[]
            // argument.
            return (byte[]) methodGetExponent.invoke(key, new Object[] { keyBlob });
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyException(e);
        }
    }

    public byte[] getModulus(byte[] keyBlob) throws KeyException {
        try {
            // This reads the modulus from a blob such as getPublicKeyBlob returns, in the same way
            // getExponent reads the exponent.
            return (byte[]) methodGetModulus.invoke(key, new Object[] { keyBlob });
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyException(e);
        }
    }
}
