package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.Key;
import java.security.KeyException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.RSAPublicKeyBackend;

@Inaccessible
public final class RSAPublicKeyHandle {

    /**
     * Returns the one backend held by this tag, creating it on first use. The unlocked read is the
     * fast path; the locked recheck keeps concurrent first calls from creating two backends.
     */
    private static RSAPublicKeyBackend getBackend(Tag tag) throws KeyException {
        Object instance = tag.reference;
        if (instance != null) {
            // tag.reference must only ever hold an RSAPublicKeyBackend, or this cast throws.
            return (RSAPublicKeyBackend) instance;
        }
        synchronized (tag) {
            if (tag.reference == null) {
                tag.reference = RSAPublicKeyBackend.newBackend();
            }
            instance = tag.reference;
        }
        return (RSAPublicKeyBackend) instance;
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSAPublicKey.getPublicKeyBlob(J)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getPublicKeyBlob(Tag tag, Key impl, long hCryptKey) throws KeyException {
        // impl is not used; the backend is chosen by tag alone.
        return getBackend(tag).getPublicKeyBlob(hCryptKey);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSAPublicKey.getExponent([B)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getExponent(Tag tag, Key impl, byte[] keyBlob) throws KeyException {
        return getBackend(tag).getExponent(keyBlob);
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/RSAPublicKey.getModulus([B)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getModulus(Tag tag, Key impl, byte[] keyBlob) throws KeyException {
        return getBackend(tag).getModulus(keyBlob);
    }

}
