package valvirel.host.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Reflective wrapper over the host's hardware AES entry point. The host method lives on
 * com/ibm/jit/Crypto when the host is Java 7, and on JITAESCryptInHardware otherwise.
 */
@Inaccessible
public class CryptoBackend {
  /**
   * Java 7 handles. Each descriptor fixes the argument order and types the wrappers must pass; for
   * example, ([B[II)Z is byte[], int[], int returning boolean.
   */
  private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.expandAESKeyInHardware([B[II)Z");
  private static final MethodAccess DO_AES_IN_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.doAESInHardware([BII[BI[IIZ)Z");
  private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.isAESSupportedByHardware()Z");

  private static final ConstructorAccess CONSTRUCTOR_JAVA7 = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.<init>()V");
  private static final FieldAccess CRYPTO_FIELD_JAVA7 = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.crypto");

  /**
   * The same members, looked up on the class used when the host is not Java 7.
   */
  private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z");
  private static final MethodAccess DO_AES_IN_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z");
  private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardware()Z");

  private static final ConstructorAccess CONSTRUCTOR_JAVA8 = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.<init>()V");
  private static final FieldAccess CRYPTO_FIELD_JAVA8 = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.crypto");

  /**
   * Instance of whichever host class newCrypto built. Every call on it must use handles from the
   * same branch.
   */
  private Object crypto;

  private CryptoBackend(Object crypto) {
    this.crypto = crypto;
  }

  /**
   * The version check is repeated on every call, not cached. It must give the same answer it gave
   * in newCrypto, or a handle would be invoked on an instance of the other class.
   */
  public boolean expandAESKeyInHardware(byte[] key, int[] expandedKey, int keyLength) {
    if(JREInfo.getHostInfo().isJava7()) {
      return EXPAND_AES_KEY_IN_HARDWARE_JAVA7.invokeBoolean(crypto, key, expandedKey, keyLength);
    } else {
      return EXPAND_AES_KEY_IN_HARDWARE_JAVA8.invokeBoolean(crypto, key, expandedKey, keyLength);
    }
  }

  public boolean doAESInHardware(byte[] in, int inputLength, int inputOffset, byte[] out, int outputOffset, int[] expandedKey, int rounds, boolean isEncrypt) {
    if(JREInfo.getHostInfo().isJava7()) {
      return DO_AES_IN_HARDWARE_JAVA7.invokeBoolean(crypto, in, inputLength, inputOffset, out, outputOffset, expandedKey, rounds, isEncrypt);
    } else {
      return DO_AES_IN_HARDWARE_JAVA8.invokeBoolean(crypto, in, inputLength, inputOffset, out, outputOffset, expandedKey, rounds, isEncrypt);
    }
  }

  public boolean isAESSupportedByHardware() {
    if(JREInfo.getHostInfo().isJava7()) {
      return IS_AES_SUPPORTED_BY_HARDWARE_JAVA7.invokeBoolean(crypto);
    } else {
      return IS_AES_SUPPORTED_BY_HARDWARE_JAVA8.invokeBoolean(crypto);
    }
  }

  /**
   * Only way to get an instance, since the constructor is private.
   */
  public static CryptoBackend newCrypto() {
    if(JREInfo.getHostInfo().isJava7()) {
      return new CryptoBackend(CONSTRUCTOR_JAVA7.newInstance());
    } else {
      return new CryptoBackend(CONSTRUCTOR_JAVA8.newInstance());
    }
  }
}
