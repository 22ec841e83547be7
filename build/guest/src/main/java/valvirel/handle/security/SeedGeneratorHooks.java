package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.host.security.SeedGeneratorBackend;

@Inaccessible
public final class SeedGeneratorHooks {

    /**
     * Throws even when reached through reflection, so the class only ever serves its static hooks.
     */
    private SeedGeneratorHooks() {
        throw new AgentInstantiationError("Instances not allowed");
    }

    @MethodHookFor(
            override = false,
            method = "sun/security/provider/NativeSeedGenerator.nativeGenerateSeed([B)Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static boolean NativeSeedGenerator_nativeGenerateSeed(
            Tag tag, Class<?> ignore, byte[] result) {

        // The backend fills result in place, and its boolean is the hook's result.
        return SeedGeneratorBackend.nativeGenerateSeed(result);

    }

    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/PRNG.generateSeed(I[B)[B",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5,JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] PRNG_generateSeed(Tag tag, Class<?> ignore, int length, byte[] seed) {

        return SeedGeneratorBackend.generatePRNGSeed(length,seed);

    }

    /**
     * No jre restriction here, unlike the Oracle hooks above; both PRNG variants share one backend
     * call.
     */
    @MethodHookFor(
            override = false,
            method = "com/ibm/security/capi/PRNG.generateSeed(I[B)[B",
            os = OSInfo.WINDOWS)
    public static byte[] IBMPRNG_generateSeed(Tag tag, Class<?> ignore, int length, byte[] seed) {

        return SeedGeneratorBackend.generatePRNGSeed(length,seed);

    }

    /**
     * The hooked descriptor (JI[B)[B adds a leading long ctxt, so this form goes to its own
     * backend method.
     */
    @MethodHookFor(
            override = false,
            method = "sun/security/mscapi/PRNG.generateSeed(JI[B)[B",
            jre = JREInfo.OPENJDK_11,
            os = OSInfo.WINDOWS)
    public static byte[] PRNG_prngGenerateSeedJdk11Plus(
            Tag tag, Class<?> ignore, long ctxt, int length, byte[] seed) {

        return SeedGeneratorBackend.prngGenerateSeedJdk11Plus(ctxt,length,seed);

    }

}
