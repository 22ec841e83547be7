/*
 * Takes over com.ibm.jit.Crypto on IBM runtimes 5 through 8, routing its AES hardware queries and
 * operations to a host CryptoBackend. The class-initialiser hook creates the Crypto instance
 * through reflective access, publishes it in Crypto's static crypto field, keeps it in this
 * class's crypto field and attaches a new backend as the reference of the instance's tag. The AES
 * hooks then read that backend from the tag they receive, and getCrypto hands out the same
 * instance only to callers whose class loader is the bootstrap or extension loader. All of these
 * depend on the initialiser hook having run first.
 */
package valvirel.handle.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.host.com.ibm.jit.CryptoBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class CryptoHooks {

    /**
     * Reflective handles to the Crypto class and its static crypto field, both registered under
     * BuiltInSelfTest.CRYPTO.
     */
    private static final ObjectAccess CRYPTO_ACCESS = new ObjectAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto");
    private static final FieldAccess CRYPTO_FIELD = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.crypto");

    /**
     * Used only by getCrypto to locate the extension class loader through VM.getVMLangAccess,
     * looked up reflectively rather than referenced directly.
     */
    private static final MethodAccess GET_VM_LANG_ACCESS = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
    private static final MethodAccess GET_EXT_CLASSLOADER = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");

    /**
     * Set once by clinit and returned by getCrypto; null until clinit has run.
     */
    private static Object crypto;

    @MethodHookFor(
            override = false,
            method = "com/ibm/jit/Crypto.<clinit>()V",
            jre = {
                    JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            }
    )
    public static void clinit(final Tag tag, final Class<?> ignore) {
        crypto = CRYPTO_ACCESS.allocateInstance();
        CRYPTO_FIELD.setObject(null, crypto);
        TagAccessor.getTag(crypto).reference = CryptoBackend.newCrypto();
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/jit/Crypto.expandAESKeyInHardware([B[II)Z",
            jre = {
                    JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            }
    )
    public static boolean expandAESKeyInHardware(final Tag tag, final Object impl, final byte[] key, final int[] expandedKey, final int keyLength) {
        return getBackend(tag).expandAESKeyInHardware(key, expandedKey, keyLength);
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/jit/Crypto.doAESInHardware([BII[BI[IIZ)Z",
            jre = {
                    JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            }
    )
    public static boolean doAESInHardware(final Tag tag, final Object impl, final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset, final int[] expandedKey, final int mode, final boolean encrypt) {
        return getBackend(tag).doAESInHardware(input, inputOffset, inputLength, output, outputOffset, expandedKey, mode, encrypt);
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/jit/Crypto.isAESSupportedByHardware()Z",
            jre = {
                    JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            }
    )
    public static boolean isAESSupportedByHardware(final Tag tag, final Object impl) {
        return getBackend(tag).isAESSupportedByHardware();
    }

    @CallerSensitive
    @MethodHookFor(
            override = false,
            method = "com/ibm/jit/Crypto.getCrypto()Lcom/ibm/jit/Crypto;",
            jre = {
                    JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            }
    )
    public static Object getCrypto(final Tag tag, final Class<?> ignore) {
        // only the bootstrap and extension class loaders may obtain the instance
        ClassLoader callerClassLoader = SunReflectionHandle.getCallerClass(null, null, 2).getClassLoader();
        Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
        Object extClassLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
        // A null loader stands for the bootstrap loader, and any other loader except the extension
        // loader fails. For example, a class on the application loader gets a SecurityException
        // naming com.ibm.jit.Crypto.
        if (callerClassLoader != null && callerClassLoader != extClassLoader) {
            throw new SecurityException("com.ibm.jit.Crypto");
        }
        return crypto;
    }

    /**
     * Expects the tag of the Crypto instance built in clinit, whose reference holds the
     * CryptoBackend.
     */
    private static CryptoBackend getBackend(final Tag tag) {
        return (CryptoBackend) tag.reference;
    }
}
