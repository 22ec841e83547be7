package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.KeyBackend;
import valvirel.host.security.KeyStoreBackend;

/**
 * Hooks for the natives of the guest sun.security.mscapi.KeyStore, answered by a host key store of
 * the same class through KeyStoreBackend. The natives take the store and container names as
 * arguments, so one host key store per tag serves every guest instance.
 */
@Inaccessible
public final class KeyStoreHandle {

    /**
     * Returns the one backend held by this tag, creating it on first use for the class of impl.
     * The unlocked read is the fast path; the locked recheck keeps concurrent first calls from
     * creating two backends.
     */
    private static KeyStoreBackend getBackend(Tag tag, KeyStoreSpi impl) {
        Object instance = tag.reference;
        if (instance != null) {
            return (KeyStoreBackend) instance;
        }
        synchronized (tag) {
            if (tag.reference == null) {
                tag.reference = KeyStoreBackend.newBackend(impl.getClass().getName());
            }
            instance = tag.reference;
        }
        return (KeyStoreBackend) instance;
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.loadKeysOrCertificateChains(Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_loadKeysOrCertificateChains(Tag tag, KeyStoreSpi impl, String name)
            throws KeyStoreException {
        getBackend(tag, impl).loadKeysOrCertificateChains(name);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.storeCertificate(Ljava/lang/String;Ljava/lang/String;[BIJJ)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_storeCertificate(Tag tag, KeyStoreSpi impl, String certificateName,
            String friendlyName, byte[] encoding, int encodingLength, long hCryptProv, long hCryptKey)
            throws KeyStoreException {
        getBackend(tag, impl).storeCertificate(certificateName, friendlyName, encoding, encodingLength,
                hCryptProv, hCryptKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.removeCertificate(Ljava/lang/String;Ljava/lang/String;[BI)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_removeCertificate(Tag tag, KeyStoreSpi impl, String alias, String aliasType,
            byte[] thumbprint, int certEncodingType) throws KeyStoreException {
        getBackend(tag, impl).removeCertificate(alias, aliasType, thumbprint, certEncodingType);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.destroyKeyContainer(Ljava/lang/String;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_destroyKeyContainer(Tag tag, KeyStoreSpi impl, String keyContainerName)
            throws KeyStoreException {
        getBackend(tag, impl).destroyKeyContainer(keyContainerName);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.generatePrivateKeyBlob(I[B[B[B[B[B[B[B[B)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] KeyStore_generatePrivateKeyBlob(Tag tag, KeyStoreSpi impl, int keySize, byte[] modulus,
            byte[] publicExponent, byte[] privateExponent, byte[] prime1, byte[] prime2, byte[] exponent1,
            byte[] exponent2, byte[] coefficient) throws InvalidKeyException {
        return getBackend(tag, impl).generatePrivateKeyBlob(keySize, modulus, publicExponent, privateExponent,
                prime1, prime2, exponent1, exponent2, coefficient);
    }

    /**
     * The host returns its own RSAPrivateKey; the guest gets one of its own class built from the
     * host key's provider handle, key handle and length.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/KeyStore.storePrivateKey([BLjava/lang/String;I)Lsun/security/mscapi/RSAPrivateKey;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static PrivateKey KeyStore_storePrivateKey(Tag tag, KeyStoreSpi impl, byte[] keyBlob,
            String keyContainerName, int keySize) throws KeyStoreException {
        Object hostRSAKey = getBackend(tag, impl).storePrivateKey(keyBlob, keyContainerName, keySize);
        try {
            return RSAKeyPairGeneratorHandle.newRSAPrivateKey(
                    KeyBackend.getHCryptProv(hostRSAKey),
                    KeyBackend.getHCryptKey(hostRSAKey),
                    KeyBackend.getKeyLength(hostRSAKey));
        } catch (KeyException e) {
            throw RSASignatureHandle.getKeyStoreException(e);
        }
    }

}
