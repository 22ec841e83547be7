package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.util.UUID;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.security.KeyBackend;
import valvirel.host.security.RSAKeyPairGeneratorBackend;

@Inaccessible
public final class RSAKeyPairGeneratorHandle {

    /**
     * Looked up once, on the first impl's class, and then reused; every later impl is read as if
     * it had that class.
     */
    private static volatile Field fieldKeySize;

    /**
     * The (long, long, int) constructors of the key classes are resolved on first use and kept
     * for all later calls.
     */
    private static volatile Constructor<?> constructorRSAPrivateKey;

    private static volatile Constructor<?> constructorRSAPublicKey;

    private static final ConstructorAccess<KeyException> KEY_EXCEPTION_CONSTRUCTOR =
            new ConstructorAccess<KeyException>(
                    BuiltInSelfTest.CRYPTO,
                    "java/security/KeyException.<init>(Ljava/lang/Throwable;)V");
    private static final ConstructorAccess<ProviderException> PROVIDER_EXCEPTION_CONSTRUCTOR =
            new ConstructorAccess<ProviderException>(
                    BuiltInSelfTest.CRYPTO,
                    "java/security/ProviderException.<init>(Ljava/lang/Throwable;)V");

    /**
     * Keeps t as the cause when that constructor is available; otherwise only t's message survives
     * and the cause is lost.
     */
    private static KeyException getKeyException(Throwable t) {
        if (KEY_EXCEPTION_CONSTRUCTOR.isSupported()) {
            return KEY_EXCEPTION_CONSTRUCTOR.newInstance(t);
        } else {
            return new KeyException(t.getMessage());
        }
    }

    private static ProviderException getProviderException(Throwable t) {
        if (PROVIDER_EXCEPTION_CONSTRUCTOR.isSupported()) {
            return PROVIDER_EXCEPTION_CONSTRUCTOR.newInstance(t);
        } else {
            return new ProviderException(t.getMessage());
        }
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSAKeyPairGenerator.generateKeyPair()Ljava/security/KeyPair;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static KeyPair RSAKeyPairGenerator_generateKeyPair(Tag tag, KeyPairGeneratorSpi impl) {

        // generateKeyPair declares no checked exception, so a KeyException from any step leaves as
        // a ProviderException.
        try {

            // The name passed is a fresh random UUID in braces, 36 + 2 = 38 characters, so no two
            // calls ask for the same name.
            Object hostRSAKeyPair =
                    RSAKeyPairGeneratorBackend.generateRSAKeyPair(
                            getKeySize(impl),
                            "{" + UUID.randomUUID().toString() + "}");

            Object hostRSAKey = RSAKeyPairGeneratorBackend.getHostRSAPublicKey(hostRSAKeyPair);

            // Both keys are built from the same provider handle, key handle and length, all read
            // from the host public key.
            long hCryptProv = KeyBackend.getHCryptProv(hostRSAKey);
            long hCryptKey = KeyBackend.getHCryptKey(hostRSAKey);
            int keyLength = KeyBackend.getKeyLength(hostRSAKey);

            PublicKey publicKey = newRSAPublicKey(hCryptProv,hCryptKey,keyLength);
            PrivateKey privateKey = newRSAPrivateKey(hCryptProv,hCryptKey,keyLength);

            return new KeyPair(publicKey,privateKey);

        } catch (KeyException e) {
            throw getProviderException(e);
        }

    }

    private static int getKeySize(KeyPairGeneratorSpi impl) throws KeyException {

        if (fieldKeySize == null) {
            try {
                Field f = impl.getClass().getDeclaredField("keySize");
                f.setAccessible(true);
                fieldKeySize = f;
            } catch (NoSuchFieldException e) {
                throw getKeyException(e);
            } catch (SecurityException e) {
                throw getKeyException(e);
            }
        }

        try {
            // Throws IllegalArgumentException, wrapped below, if impl is not of the class the
            // field was taken from.
            return fieldKeySize.getInt(impl);
        } catch (IllegalAccessException e) {
            throw getKeyException(e);
        } catch (IllegalArgumentException e) {
            throw getKeyException(e);
        }

    }

    /**
     * Builds the provider's private key around the given handles; any reflective failure,
     * including one thrown by the constructor itself, becomes a KeyException.
     */
    static PrivateKey newRSAPrivateKey(long hCryptProv, long hCryptKey, int keyLength) throws KeyException {

        if (constructorRSAPrivateKey == null) {
            final Class<?> classRSAPrivateKey;
            try {
                classRSAPrivateKey = Class.forName("sun.security.mscapi.RSAPrivateKey");
            } catch (ClassNotFoundException e) {
                throw getKeyException(e);
            }
            try {
                Constructor<?> c = classRSAPrivateKey
                        .getDeclaredConstructor(long.class,long.class,int.class);
                c.setAccessible(true);
                constructorRSAPrivateKey = c;
            } catch (IllegalArgumentException e) {
                throw getKeyException(e);
            } catch (NoSuchMethodException e) {
                throw getKeyException(e);
            } catch (SecurityException e) {
                throw getKeyException(e);
            }
        }

        try {
            return (PrivateKey) constructorRSAPrivateKey.newInstance(hCryptProv,hCryptKey,keyLength);
        } catch (InstantiationException e) {
            throw getKeyException(e);
        } catch (IllegalAccessException e) {
            throw getKeyException(e);
        } catch (IllegalArgumentException e) {
            throw getKeyException(e);
        } catch (InvocationTargetException e) {
            // Here the constructor's own exception is the cause of e, one level below the
            // KeyException.
            throw getKeyException(e);
        } catch (SecurityException e) {
            throw getKeyException(e);
        }

    }

    /**
     * Same as newRSAPrivateKey, for the public key class.
     */
    static PublicKey newRSAPublicKey(long hCryptProv, long hCryptKey, int keyLength) throws KeyException {

        if (constructorRSAPublicKey == null) {
            final Class<?> classRSAPublicKey;
            try {
                classRSAPublicKey = Class.forName("sun.security.mscapi.RSAPublicKey");
            } catch (ClassNotFoundException e) {
                throw getKeyException(e);
            }
            try {
                Constructor<?> c = classRSAPublicKey
                        .getDeclaredConstructor(long.class,long.class,int.class);
                c.setAccessible(true);
                constructorRSAPublicKey = c;
            } catch (IllegalArgumentException e) {
                throw getKeyException(e);
            } catch (NoSuchMethodException e) {
                throw getKeyException(e);
            } catch (SecurityException e) {
                throw getKeyException(e);
            }
        }

        try {
            return (PublicKey) constructorRSAPublicKey.newInstance(hCryptProv,hCryptKey,keyLength);
        } catch (InstantiationException e) {
            throw getKeyException(e);
        } catch (IllegalAccessException e) {
            throw getKeyException(e);
        } catch (IllegalArgumentException e) {
            throw getKeyException(e);
        } catch (InvocationTargetException e) {
            throw getKeyException(e);
        } catch (SecurityException e) {
            throw getKeyException(e);
        }

    }

}
