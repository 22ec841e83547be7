package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Reflective wrapper over JITFullHardwareDigest. Instances come only from getDigest, which may
 * return null.
 */
@Inaccessible
public class JITFullHardwareDigestBackend {
  private static final MethodAccess DIGEST_FINAL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.digestFinal([BIIJ)V");
  private static final MethodAccess UPDATE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.update([BII)V");
  private static final MethodAccess INIT = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.init([B)V");
  private static final MethodAccess IS_SUPPORTED_BY_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.isSupportedByHardware(Ljava/lang/String;)Z");
  private static final MethodAccess GET_IV = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getIV([BI)[B");
  private static final MethodAccess GET_STATE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getState([BII)[B");
  private static final MethodAccess GET_IV_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getIVSize()I");
  /**
   * Named GET_DIGEST, but it resolves the host's getCrypto(String) factory.
   */
  private static final MethodAccess GET_DIGEST = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getCrypto(Ljava/lang/String;)Lcom/ibm/jit/crypto/JITFullHardwareDigest;");

  private Object jitFullHardwareDigest;

  private JITFullHardwareDigestBackend(Object jitFullHardwareDigest) {
    this.jitFullHardwareDigest = jitFullHardwareDigest;
  }

  /**
   * totalMessageLength is boxed as Long to fill the J (long) slot of ([BIIJ)V; the two ints are
   * boxed as Integer.
   */
  public void digestFinal(byte[] in, int inputLength, int inputOffset, long totalMessageLength) {
    DIGEST_FINAL.invoke(jitFullHardwareDigest, in, Integer.valueOf(inputLength), Integer.valueOf(inputOffset), Long.valueOf(totalMessageLength));
  }

  public void update(byte[] in, int inputLength, int inputOffset) {
    UPDATE.invoke(jitFullHardwareDigest, in, Integer.valueOf(inputLength), Integer.valueOf(inputOffset));
  }

  public void init(byte[] iV) {
    INIT.invoke(jitFullHardwareDigest, iV);
  }

  /**
   * Static host method, invoked with a null receiver.
   */
  public static boolean isSupportedByHardware(String algorithm) {
    return IS_SUPPORTED_BY_HARDWARE.invokeBoolean(null, algorithm);
  }

  /**
   * Returns whatever array the host method returns, cast to byte[].
   */
  public byte[] getIV(byte[] result, int offset) {
    return (byte[]) GET_IV.invoke(jitFullHardwareDigest, result, Integer.valueOf(offset));
  }

  public byte[] getState(byte[] result, int offset, int length) {
    return (byte[]) GET_STATE.invoke(jitFullHardwareDigest, result, Integer.valueOf(offset), Integer.valueOf(length));
  }

  public int getIVSize() {
    return GET_IV_SIZE.invokeInt(jitFullHardwareDigest);
  }

  /**
   * A null from the host factory is passed on as null rather than wrapped.
   */
  public static JITFullHardwareDigestBackend getDigest(String algorithm) {
    Object digest = GET_DIGEST.invoke(null, algorithm);
    return (digest != null) ? new JITFullHardwareDigestBackend(digest) : null;
  }
}
