/*
 * Exposes four private static methods of the Windows CryptoAPI class
 * sun.security.mscapi.RSASignature through reflection: public-key blob generation, public-key
 * import, hash signing and signed-hash verification. The static initializer stops unless
 * FileBackend reports a Windows file system. It then loads the provider and signature classes from
 * the system class loader and resolves and opens each Method once. Every public method invokes its
 * cached Method statically and rewraps any reflection failure as a checked security exception.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.SignatureException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class RSASignatureBackend {

    /**
     * Resolved through the system class loader rather than through the loader of this class.
     */
    private static Class<?> windowsRSASignatureClass;

    private static Method methodGeneratePublicKeyBlob;
    private static Method methodImportPublicKey;
    private static Method methodSignHash;
    private static Method methodVerifySignedHash;

    /**
     * Set before the static block runs, because static initializers execute in textual order and
     * the block below reads it.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        // Failing here makes the whole class unusable: after an ExceptionInInitializerError, any
        // later use of the class raises NoClassDefFoundError.
        if (!isWindows) {
            throw new ExceptionInInitializerError("This can't happen");
        }

        try {
            Class<?> mscapiClass = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                    ClassLoader.getSystemClassLoader());
            // The provider class is fully initialized before RSASignature is looked up, so its
            // static setup has already run when the reflected methods are called.
            UnsafeUtils.ensureClassInitialized(mscapiClass);
            windowsRSASignatureClass = Class.forName("sun.security.mscapi.RSASignature", true,
                    ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }

        try {
            // Parameter types must match the declared signature exactly, with Integer.TYPE
            // standing for a primitive int; a mismatch throws NoSuchMethodException and aborts
            // class initialization.
            methodGeneratePublicKeyBlob = windowsRSASignatureClass.getDeclaredMethod("generatePublicKeyBlob",
                    Integer.TYPE, byte[].class, byte[].class);
            // setAccessible lets these private members be invoked; a SecurityException from it is
            // caught below together with the lookup errors.
            methodGeneratePublicKeyBlob.setAccessible(true);

            methodImportPublicKey =
                    windowsRSASignatureClass.getDeclaredMethod("importPublicKey", byte[].class, Integer.TYPE);
            methodImportPublicKey.setAccessible(true);

            methodSignHash = windowsRSASignatureClass.getDeclaredMethod("signHash", Boolean.TYPE, byte[].class,
                    Integer.TYPE, String.class, Long.TYPE, Long.TYPE);
            methodSignHash.setAccessible(true);

            methodVerifySignedHash = windowsRSASignatureClass.getDeclaredMethod("verifySignedHash", byte[].class,
                    Integer.TYPE, String.class, byte[].class, Integer.TYPE, Long.TYPE, Long.TYPE);
            methodVerifySignedHash.setAccessible(true);
        } catch (NoSuchMethodException | SecurityException e) {
            throw new ExceptionInInitializerError(e);
        }

    }

    public static byte[] generatePublicKeyBlob(int keyBitLength, byte[] modulus, byte[] publicExponent)
            throws InvalidKeyException {
        try {
            // The receiver is null because the target is static. An exception thrown by the target
            // arrives wrapped in InvocationTargetException, so its real cause sits two getCause()
            // steps below the InvalidKeyException.
            return (byte[]) methodGeneratePublicKeyBlob.invoke(null, keyBitLength, modulus, publicExponent);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new InvalidKeyException(e);
        }
    }

    public static Object importPublicKey(byte[] keyBlob, int keySize) throws KeyStoreException {
        try {
            return methodImportPublicKey.invoke(null, keyBlob, keySize);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }

    public static byte[] signHash(boolean noHashOID, byte[] hash, int hashSize, String hashAlgorithm, long hCryptProv,
            long hCryptKey) throws SignatureException {
        try {
            // The boolean and long arguments are boxed for invoke and unboxed again by reflection;
            // the two long values are passed through unchanged.
            return (byte[]) methodSignHash.invoke(null, noHashOID, hash, hashSize, hashAlgorithm, hCryptProv, hCryptKey);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SignatureException(e);
        }
    }

    public static boolean verifySignedHash(byte[] hash, int hashSize, String hashAlgorithm, byte[] signature,
            int signatureSize, long hCryptProv, long hCryptKey) throws SignatureException {
        try {
            // The reflective result is a boxed Boolean that is unboxed before returning; failures
            // surface as SignatureException, as in signHash.
            return ((Boolean) methodVerifySignedHash.invoke(null, hash, hashSize, hashAlgorithm, signature,
                    signatureSize, hCryptProv, hCryptKey)).booleanValue();
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SignatureException(e);
        }
    }
}
