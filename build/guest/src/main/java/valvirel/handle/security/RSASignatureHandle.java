package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.SignatureException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.security.KeyBackend;
import valvirel.host.security.RSASignatureBackend;

/**
 * Hooks for the static natives of the guest sun.security.mscapi.RSASignature, answered by the host
 * provider through RSASignatureBackend. A public key imported on the host comes back as a guest
 * RSAPublicKey around the same handles.
 */
@Inaccessible
public final class RSASignatureHandle {

    private static final ConstructorAccess<KeyStoreException> KEY_STORE_EXCEPTION_CONSTRUCTOR =
            new ConstructorAccess<KeyStoreException>(
                    BuiltInSelfTest.CRYPTO,
                    "java/security/KeyStoreException.<init>(Ljava/lang/Throwable;)V");

    /**
     * Keeps t as the cause when that constructor is available; otherwise only t's message survives.
     */
    static KeyStoreException getKeyStoreException(Throwable t) {
        if (KEY_STORE_EXCEPTION_CONSTRUCTOR.isSupported()) {
            return KEY_STORE_EXCEPTION_CONSTRUCTOR.newInstance(t);
        } else {
            return new KeyStoreException(t.getMessage());
        }
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSASignature.signHash(Z[BILjava/lang/String;JJ)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSASignature_signHash(Tag tag, Class<?> ignore, boolean noHashOID, byte[] hash,
            int hashSize, String hashAlgorithm, long hCryptProv, long hCryptKey) throws SignatureException {
        return RSASignatureBackend.signHash(noHashOID, hash, hashSize, hashAlgorithm, hCryptProv, hCryptKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSASignature.verifySignedHash([BILjava/lang/String;[BIJJ)Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static boolean RSASignature_verifySignedHash(Tag tag, Class<?> ignore, byte[] hash, int hashSize,
            String hashAlgorithm, byte[] signature, int signatureSize, long hCryptProv, long hCryptKey)
            throws SignatureException {
        return RSASignatureBackend.verifySignedHash(hash, hashSize, hashAlgorithm, signature, signatureSize,
                hCryptProv, hCryptKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSASignature.generatePublicKeyBlob(I[B[B)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSASignature_generatePublicKeyBlob(Tag tag, Class<?> ignore, int keyBitLength,
            byte[] modulus, byte[] publicExponent) throws InvalidKeyException {
        return RSASignatureBackend.generatePublicKeyBlob(keyBitLength, modulus, publicExponent);
    }

    /**
     * The host returns its own RSAPublicKey; the guest gets one of its own class built from the
     * host key's provider handle, key handle and length.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSASignature.importPublicKey([BI)Lsun/security/mscapi/RSAPublicKey;",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static PublicKey RSASignature_importPublicKey(Tag tag, Class<?> ignore, byte[] keyBlob, int keySize)
            throws KeyStoreException {
        Object hostRSAKey = RSASignatureBackend.importPublicKey(keyBlob, keySize);
        try {
            return RSAKeyPairGeneratorHandle.newRSAPublicKey(
                    KeyBackend.getHCryptProv(hostRSAKey),
                    KeyBackend.getHCryptKey(hostRSAKey),
                    KeyBackend.getKeyLength(hostRSAKey));
        } catch (KeyException e) {
            throw getKeyStoreException(e);
        }
    }

}
