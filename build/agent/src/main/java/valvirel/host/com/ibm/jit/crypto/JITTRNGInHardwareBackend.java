package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Static-only facade. Both host methods are static, so they are invoked with a null receiver.
 */
@Inaccessible
public class JITTRNGInHardwareBackend {
  private static final MethodAccess IS_TRNG_SUPPORTED_BY_HARDWARE_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITTRNGInHardware.isTRNGSupportedByHardwareImpl()Z");
  private static final MethodAccess RANDOM_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITTRNGInHardware.randomImpl([BII)I");

  public static boolean isTRNGSupportedByHardwareImpl() {
    return IS_TRNG_SUPPORTED_BY_HARDWARE_IMPL.invokeBoolean(null);
  }

  /**
   * The host's int result is returned unchanged.
   */
  public static int randomImpl(byte[] out, int offset, int length) {
    return RANDOM_IMPL.invokeInt(null, out, offset, length);
  }
}
