/*
 * Forwards every call to a host JITFullHardwareCrypt object through MethodAccess handles, each
 * looked up by a descriptor string under BuiltInSelfTest.CRYPTO. getCrypto is the entry point: it
 * calls the host's static factory with a null receiver and wraps the returned object. All instance
 * methods then invoke their handle on that one stored object, boxing primitive arguments first.
 * isSupportedByHardware also uses a null receiver, so it can be called before any instance exists.
 */
package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Reflective wrapper over JITFullHardwareCrypt. Instances come only from getCrypto, which may
 * return null.
 */
@Inaccessible
public class JITFullHardwareCryptBackend {
  /**
   * The two cipher overloads and three init overloads differ only by descriptor, so each handle
   * must stay paired with the wrapper of matching arity.
   */
  private static final MethodAccess CIPHER_1 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII)V");
  private static final MethodAccess CIPHER_2 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII[BI[BI)V");
  private static final MethodAccess INIT_1 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B)V");
  private static final MethodAccess INIT_2 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[B)V");
  private static final MethodAccess INIT_3 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[BI)V");
  /**
   * The descriptor takes two Strings and returns Z, so the wrapper below reads the result with
   * invokeBoolean rather than casting.
   */
  private static final MethodAccess IS_SUPPORTED_BY_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.isSupportedByHardware(Ljava/lang/String;Ljava/lang/String;)Z");
  private static final MethodAccess GET_BLOCK_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getBlockSize()I");
  private static final MethodAccess GET_IV = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getIV()[B");
  private static final MethodAccess GET_IV_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getIVSize()I");
  private static final MethodAccess GET_KEY_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getKeySize()I");
  /**
   * The descriptor's return type is the host class itself, which this code cannot name, so
   * getCrypto keeps the result as an Object.
   */
  private static final MethodAccess GET_CRYPTO = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getCrypto(Ljava/lang/String;Ljava/lang/String;I)Lcom/ibm/jit/crypto/JITFullHardwareCrypt;");

  /**
   * Receiver for every non-static handle. It is set only in the constructor and never reassigned.
   */
  private Object jitFullHardwareCrypt;

  private JITFullHardwareCryptBackend(Object crypto) {
    this.jitFullHardwareCrypt = crypto;
  }

  public void cipher(byte[] in, int inputLength, int inputOffset) {
    CIPHER_1.invoke(jitFullHardwareCrypt, in, Integer.valueOf(inputLength), Integer.valueOf(inputOffset));
  }

  /**
   * Seven arguments for ([BII[BI[BI)V: input and two ints, output and offset, counter array and
   * offset.
   */
  public void cipher(byte[] in, int inputLength, int inputOffset, byte[] out, int outputOffset, byte[] ctr, int ctrOffset) {
    // Argument order must follow the descriptor exactly; swapping out and ctr would still
    // type-check here, since both are byte[].
    CIPHER_2.invoke(jitFullHardwareCrypt, in, Integer.valueOf(inputLength), Integer.valueOf(inputOffset), out, Integer.valueOf(outputOffset), ctr, Integer.valueOf(ctrOffset));
  }

  public void init(boolean isEncrypt, byte[] key) {
    INIT_1.invoke(jitFullHardwareCrypt, Boolean.valueOf(isEncrypt), key);
  }

  public void init(boolean isEncrypt, byte[] key, byte[] iV) {
    INIT_2.invoke(jitFullHardwareCrypt, Boolean.valueOf(isEncrypt), key, iV);
  }

  public void init(boolean isEncrypt, byte[] key, byte[] iV, int size) {
    INIT_3.invoke(jitFullHardwareCrypt, Boolean.valueOf(isEncrypt), key, iV, Integer.valueOf(size));
  }

  /**
   * Static on the host side, so it is invoked with a null receiver.
   */
  public static boolean isSupportedByHardware(String algorithm, String mode) {
    return IS_SUPPORTED_BY_HARDWARE.invokeBoolean(null, algorithm, mode);
  }

  public int getBlockSize() {
    return GET_BLOCK_SIZE.invokeInt(jitFullHardwareCrypt);
  }

  public byte[] getIV() {
    // The cast relies on the [B return in the descriptor. A null result passes through the cast
    // unchanged.
    return (byte[]) GET_IV.invoke(jitFullHardwareCrypt);
  }

  public int getIVSize() {
    return GET_IV_SIZE.invokeInt(jitFullHardwareCrypt);
  }

  public int getKeySize() {
    return GET_KEY_SIZE.invokeInt(jitFullHardwareCrypt);
  }

  public static JITFullHardwareCryptBackend getCrypto(String algorithm, String mode, int keyLength) {
    Object crypt = GET_CRYPTO.invoke(null, algorithm, mode, keyLength);
    // When the host factory returns null, the caller gets null rather than a wrapper around null,
    // so instance methods are never invoked on a null receiver.
    return (crypt != null) ? new JITFullHardwareCryptBackend(crypt) : null;
  }
}
