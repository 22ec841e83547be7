package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

// A transformer that only returns a copy of the class bytes; installed as a
// workaround for an IllegalAccessError on OpenJDK 11 after retransform/redefine.
final class HotSpot11IAEWorkaroundTransformer implements ClassFileTransformer {
  /**
   * A non-null return counts as transformed bytes, so every class passing through is treated as
   * transformed. A null buffer gives null, meaning no change. The clone keeps the returned array
   * distinct from the input.
   */
  @Override
  public byte[] transform(final ClassLoader loader, final String slashName, final Class clazz, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
    byte[] copy = null;
    if (classfileBuffer != null) {
      copy = classfileBuffer.clone();
    }
    return copy;
  }
}
