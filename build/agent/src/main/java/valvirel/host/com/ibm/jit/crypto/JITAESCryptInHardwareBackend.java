package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Reflective wrapper over JITAESCryptInHardware alone, with no Java 7 branch.
 */
@Inaccessible
public class JITAESCryptInHardwareBackend {
  private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z");
  private static final MethodAccess DO_AES_IN_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z");
  /**
   * Unlike CryptoBackend, this targets isAESSupportedByHardwareImpl rather than
   * isAESSupportedByHardware.
   */
  private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardwareImpl()Z");

  private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.<init>()V");

  private static final FieldAccess CRYPTO_FIELD = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.crypto");

  private Object jitAESCryptInHardware;

  private JITAESCryptInHardwareBackend(Object crypto) {
    this.jitAESCryptInHardware = crypto;
  }

  public boolean expandAESKeyInHardware(byte[] key, int[] expandedKey, int keyLength) {
    return EXPAND_AES_KEY_IN_HARDWARE.invokeBoolean(jitAESCryptInHardware, key, expandedKey, keyLength);
  }

  /**
   * Arguments follow the descriptor ([BII[BI[IIZ): input array, two ints, output array, output
   * offset, expanded key, rounds, then the encrypt flag.
   */
  public boolean doAESInHardware(byte[] in, int inputLength, int inputOffset, byte[] out, int outputOffset, int[] expandedKey, int rounds, boolean isEncrypt) {
    return DO_AES_IN_HARDWARE.invokeBoolean(jitAESCryptInHardware, in, inputLength, inputOffset, out, outputOffset, expandedKey, rounds, isEncrypt);
  }

  public boolean isAESSupportedByHardwareImpl() {
    return IS_AES_SUPPORTED_BY_HARDWARE_IMPL.invokeBoolean(jitAESCryptInHardware);
  }

  /**
   * Only way to get an instance, and each call builds a new host object.
   */
  public static JITAESCryptInHardwareBackend newCrypto() {
    return new JITAESCryptInHardwareBackend(CONSTRUCTOR.newInstance());
  }
}
