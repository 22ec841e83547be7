/*
 * Reaches the JRE's Windows seed-generation routines by reflection: the CryptoAPI PRNG class and
 * NativeSeedGenerator. On Windows, the static initializer first initializes the IBM or SunMSCAPI
 * provider class, chosen by the host JRE vendor. Each MethodAccess is built lazily on first use,
 * after a Windows check that is reported through the SECURITY self-test. generatePRNGSeed tries
 * the static two-argument generateSeed first. If that is missing, it creates a PRNG instance and
 * calls the three-argument form with that instance's ctxt field.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class SeedGeneratorBackend {

    /**
     * Each handle stays null until its init method runs on first use, not in the static block.
     */
    private static MethodAccess<byte[]> PRNG_GENERATE_SEED;
    private static MethodAccess<Boolean> PRNG_NATIVE_GENERATE_SEED;
    private static MethodAccess<byte[]> PRNG_GENERATE_SEED_JDK11_PLUS;

    static {
        // On other systems nothing is initialized here, so the class loads and the Windows check
        // is deferred to the first method call.
        if (OSInfo.isWindows()) {
            try {
                if (JREInfo.getHostInfo().isIBM()) {
                    UnsafeUtils.ensureClassInitialized(Class.forName("com.ibm.security.capi.IBMCAC", true,
                            ClassLoader.getSystemClassLoader()));
                } else {
                    UnsafeUtils.ensureClassInitialized(Class.forName("sun.security.mscapi.SunMSCAPI", true,
                            ClassLoader.getSystemClassLoader()));
                }
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private static void initializePrngGenerateSeed() {
        verifyIsWindows();
        // The target is named by a JVM method descriptor: a static generateSeed taking an int and
        // a byte array and returning a byte array, on the vendor's PRNG class.
        PRNG_GENERATE_SEED = new MethodAccess<byte[]>(BuiltInSelfTest.SECURITY,
                selectPrngClassName() + ".generateSeed(I[B)[B");
    }

    private static String selectPrngClassName() {
        return JREInfo.getHostInfo().isIBM() ? "com/ibm/security/capi/PRNG" : "sun/security/mscapi/PRNG";
    }

    public static byte[] generatePRNGSeed(int length, byte[] seed) {
        if (PRNG_GENERATE_SEED == null) {
            initializePrngGenerateSeed();
        }

        // isSupported picks the path: the static two-argument form when it is present, otherwise
        // the instance-based form below.
        if (PRNG_GENERATE_SEED.isSupported()) {
            return PRNG_GENERATE_SEED.invoke(null, Integer.valueOf(length), seed);
        }

        if (PRNG_GENERATE_SEED_JDK11_PLUS == null) {
            initializePrngGenerateSeedJdk11Plus();
        }

        // Each call on this path constructs a fresh PRNG and reads its long ctxt field. That value
        // becomes the first argument of generateSeed(long, int, byte[]), invoked on the same
        // instance. The class names here are the SunMSCAPI ones whatever the JRE vendor.
        Object prng11Plus = new ConstructorAccess<Object>(BuiltInSelfTest.SECURITY,
                "sun/security/mscapi/PRNG.<init>()V").newInstance();
        long ctxt =
                new FieldAccess<Long>(BuiltInSelfTest.SECURITY, "sun/security/mscapi/PRNG.ctxt").getLong(prng11Plus);
        return PRNG_GENERATE_SEED_JDK11_PLUS.invoke(prng11Plus, Long.valueOf(ctxt), Integer.valueOf(length), seed);
    }

    private static void initializePrngNativeGenerateSeed() {
        verifyIsWindows();
        PRNG_NATIVE_GENERATE_SEED = new MethodAccess<Boolean>(BuiltInSelfTest.SECURITY,
                "sun/security/provider/NativeSeedGenerator.nativeGenerateSeed([B)Z");
    }

    public static boolean nativeGenerateSeed(byte[] result) {
        if (PRNG_NATIVE_GENERATE_SEED == null) {
            initializePrngNativeGenerateSeed();
        }
        // The Boolean result is auto-unboxed on return.
        return PRNG_NATIVE_GENERATE_SEED.invoke(null, result);
    }

    private static void initializePrngGenerateSeedJdk11Plus() {
        verifyIsWindows();
        PRNG_GENERATE_SEED_JDK11_PLUS = new MethodAccess<byte[]>(BuiltInSelfTest.SECURITY,
                "sun/security/mscapi/PRNG.generateSeed(JI[B)[B");
    }

    public static byte[] prngGenerateSeedJdk11Plus(long ctxt, int length, byte[] seed) {
        if (PRNG_GENERATE_SEED_JDK11_PLUS == null) {
            initializePrngGenerateSeedJdk11Plus();
        }
        // Unlike the fallback in generatePRNGSeed, this passes a null receiver and a ctxt supplied
        // by the caller.
        return PRNG_GENERATE_SEED_JDK11_PLUS.invoke(null, Long.valueOf(ctxt), Integer.valueOf(length), seed);
    }

    private static void verifyIsWindows() {
        if (!OSInfo.isWindows()) {
            // Only reported through the SECURITY self-test; if that call returns, the caller goes
            // on to build its MethodAccess.
            BuiltInSelfTest.SECURITY.failIfEnabled("SeedGeneratorBackend is for Windows only");
        }
    }
}
