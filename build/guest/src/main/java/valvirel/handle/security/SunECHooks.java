package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.GeneralSecurityException;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.security.SunECBackend;

/**
 * None of these hooks limits jre or os, unlike the RSA and seed hooks; each passes its arguments
 * to SunECBackend unchanged.
 */
@Inaccessible
public final class SunECHooks {

    /**
     * Hooked on SunEC's static initializer; it sets the static field useFullImplementation, hence
     * the null target, to what the backend reports.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/ec/SunEC.<clinit>()V")
    public static void clinit(Tag tag, Class ignore) {

        boolean useFullImplementation = SunECBackend.useFullImplementation();

        // The field is resolved through the extension class loader backend rather than this
        // class's own loader.
        FieldAccess impl = new FieldAccess(
                ClassHandle.getExtClassLoaderBackend(),
                "sun/security/ec/SunEC.useFullImplementation");
        impl.setBoolean(null, useFullImplementation);

    }

    /**
     * The two generateECKeyPair hooks share the arguments (I[B[B) and differ only in return type,
     * Object[] here and long[] in generateECKeyPairLong, so they need distinct Java names.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[Ljava/lang/Object;")
    public static Object[] generateECKeyPairObject(
            Tag tag, Class ignore,
            int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {

        return SunECBackend.generateECKeyPairToObject(keySize,encodedParams,seed);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECDHKeyAgreement.deriveKey([B[B[B)[B")
    public static byte[] deriveKey(
            Tag tag, Class ignore,
            byte[] s, byte[] w, byte[] encodedParams)
            throws GeneralSecurityException {

        return SunECBackend.deriveKey(s,w,encodedParams);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECDSASignature.signDigest([B[B[B[B)[B")
    public static byte[] signDigest(
            Tag tag, Class ignore,
            byte[] digest, byte[] s, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {

        return SunECBackend.signDigest(digest,s,encodedParams, seed);

    }

    /**
     * Same as signDigest with one extra trailing int, timing, passed through unchanged.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECDSASignature.signDigest([B[B[B[BI)[B")
    public static byte[] signDigestWithTiming(
            Tag tag, Class ignore,
            byte[] digest, byte[] s, byte[] encodedParams, byte[] seed, int timing)
            throws GeneralSecurityException {

        return SunECBackend.signDigestWithTiming(digest,s,encodedParams,seed,timing);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECDSASignature.verifySignedDigest([B[B[B[B)Z")
    public static boolean verifySignedDigest(
            Tag tag, Class ignore,
            byte[] signature, byte[] digest, byte[] w, byte[] encodedParams)
            throws GeneralSecurityException {

        return SunECBackend.verifySignedDigest(signature,digest,w,encodedParams);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECKeyPairGenerator.generateECKeyPair(I[B[B)[J")
    public static long[] generateECKeyPairLong(
            Tag tag, Class ignore,
            int keySize, byte[] encodedParams, byte[] seed)
            throws GeneralSecurityException {

        return SunECBackend.generateECKeyPairToLong(keySize,encodedParams,seed);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/ec/ECKeyPairGenerator.getEncodedBytes(J)[B")
    public static byte[] getEncodedBytes(Tag tag, Class ignore, long handle)
            throws GeneralSecurityException {

        return SunECBackend.getEncodedBytes(handle);

    }

}
