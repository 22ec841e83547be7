/*
 * Holds one instance of a key-store SPI class chosen by name, and calls private methods of the
 * JDK's Windows CryptoAPI key-store class on it through Method handles resolved once in the static
 * block. Callers get an instance from newBackend, then use it to load entries, store or remove
 * certificates, build and store private-key blobs, and destroy key containers. Reflection failures
 * surface as KeyStoreException, except blob generation, which reports InvalidKeyException. Off
 * Windows, or when a class or member is missing, the static block makes the class unusable.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class KeyStoreBackend {

    /**
     * This is the receiver for every invoke below. The handles come from the CryptoAPI key-store
     * class, so this object must be an instance of it, or invoke throws IllegalArgumentException,
     * which is wrapped as KeyStoreException.
     */
    private KeyStoreSpi keyStore;

    private static Class<?> windowsKeyStoreClass;
    private static Method methodStoreCertificate;
    private static Method methodRemoveCertificate;
    private static Method methodDestroyKeyContainer;
    private static Method methodGeneratePrivateKeyBlob;
    private static Method methodStorePrivateKey;
    private static Method methodEngineLoad;
    private static Method methodLoadKeysOrCertificateChains;

    /**
     * This is set before the static block runs, because the block reads it.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

        try {
            Class<?> cls = Class.forName("sun.security.mscapi.SunMSCAPI", true,
                ClassLoader.getSystemClassLoader());
            // The provider class is initialized first, so its static setup has run before the
            // key-store class is loaded.
            UnsafeUtils.ensureClassInitialized(cls);
            windowsKeyStoreClass = Class.forName("sun.security.mscapi.KeyStore", true,
                ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e1) {
            throw new ExceptionInInitializerError(e1);
        }

        try {
            methodEngineLoad = windowsKeyStoreClass.getDeclaredMethod("engineLoad",
                    InputStream.class, char[].class);
            methodEngineLoad.setAccessible(true);

            methodLoadKeysOrCertificateChains = windowsKeyStoreClass.getDeclaredMethod("loadKeysOrCertificateChains",
                    String.class);
            methodLoadKeysOrCertificateChains.setAccessible(true);

            // Parameter types must match the declared signature exactly, with primitives given as
            // Integer.TYPE and Long.TYPE; a mismatch throws NoSuchMethodException and fails class
            // initialization.
            methodStoreCertificate = windowsKeyStoreClass.getDeclaredMethod("storeCertificate",
                    String.class, String.class, byte[].class, Integer.TYPE, Long.TYPE, Long.TYPE);
            methodStoreCertificate.setAccessible(true);

            methodRemoveCertificate = windowsKeyStoreClass.getDeclaredMethod("removeCertificate",
                    String.class, String.class, byte[].class, Integer.TYPE);
            methodRemoveCertificate.setAccessible(true);

            methodDestroyKeyContainer = windowsKeyStoreClass.getDeclaredMethod("destroyKeyContainer",
                    String.class);
            methodDestroyKeyContainer.setAccessible(true);

            methodGeneratePrivateKeyBlob = windowsKeyStoreClass
                .getDeclaredMethod("generatePrivateKeyBlob", Integer.TYPE,
                    byte[].class, byte[].class, byte[].class, byte[].class,
                    byte[].class, byte[].class, byte[].class, byte[].class);
            methodGeneratePrivateKeyBlob.setAccessible(true);

            methodStorePrivateKey = windowsKeyStoreClass.getDeclaredMethod("storePrivateKey",
                    byte[].class, String.class, Integer.TYPE);
            methodStorePrivateKey.setAccessible(true);

        } catch (NoSuchMethodException | SecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Loads and initializes the named class with the system class loader, then calls its
     * no-argument constructor, made accessible so a non-public one also works. Every lookup or
     * construction failure becomes an unchecked RuntimeException, so newBackend declares no
     * checked exception.
     */
    private KeyStoreBackend(String winNtKeyStoreName) {
        Class<?> cls = null;
        try {
            cls = Class.forName(winNtKeyStoreName, true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        try {
            Constructor m = cls.getDeclaredConstructor();
            m.setAccessible(true);
            // The cast throws ClassCastException, which is not caught here, if the named class is
            // not a KeyStoreSpi.
            keyStore = (KeyStoreSpi) m.newInstance();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyStoreBackend newBackend(String winNtKeyStoreName) {
        return new KeyStoreBackend(winNtKeyStoreName);
    }

    public void storeCertificate(String certificateName, String friendlyName, byte[] encoding, int encodingLength, long hCryptProv, long hCryptKey) throws KeyStoreException {
        try {
            // Arguments go in declared order, with the int and longs autoboxed; an
            // InvocationTargetException is wrapped whole, so the original exception from the
            // target sits in its cause.
            methodStoreCertificate.invoke(keyStore, certificateName, friendlyName, encoding, encodingLength, hCryptProv, hCryptKey);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }

    public void removeCertificate(String alias, String aliasType, byte[] thumbprint, int certEncodingType) throws KeyStoreException {
        try {
            methodRemoveCertificate.invoke(keyStore, alias, aliasType, thumbprint, certEncodingType);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }

    public void destroyKeyContainer(String keyContainerName) throws KeyStoreException {
        try {
            methodDestroyKeyContainer.invoke(keyStore, keyContainerName);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }

    public byte[] generatePrivateKeyBlob(int keySize, byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2, byte[] coefficient) throws InvalidKeyException {
        try {
            // The RSA private-key components pass through unchanged, and the target's byte array
            // is returned as produced.
            return (byte[]) methodGeneratePrivateKeyBlob.invoke(keyStore, keySize, modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new InvalidKeyException(e);
        }
    }

    public Object storePrivateKey(byte[] keyBlob, String keyContainerName, int keySize) throws KeyStoreException {
        try {
            // The target's result comes back untyped, as an Object.
            return methodStorePrivateKey.invoke(keyStore, keyBlob, keyContainerName, keySize);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }

    public void loadKeysOrCertificateChains(String name) throws KeyStoreException {
        try {
            methodLoadKeysOrCertificateChains.invoke(keyStore, name);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new KeyStoreException(e);
        }
    }
}
