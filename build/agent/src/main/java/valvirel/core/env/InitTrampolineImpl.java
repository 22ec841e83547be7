/*
 * Supplies the startup values that InitTrampoline requests: the Unsafe instance, the object-header
 * hash-code mask, whether taint tracking uses object headers, and the virtualization flag.
 */
package valvirel.core.env;

import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.trampolines.InitTrampoline;
import valvirel.core.utils.UnsafeUtils;

public final class InitTrampolineImpl extends InitTrampoline {
  @Override
  protected Object initUnsafe() {
    return UnsafeUtils.UNSAFE;
  }

  @Override
  protected long initFastHashCodeMask() {
    return ObjectHeaderHashcodeAccess.hashCodeMask;
  }

  @Override
  protected boolean initIsUsingObjectHeaderTracing() {
    return TaintStore.isUsingObjectHeaderTracing();
  }

  @Override
  protected boolean isVirtualized() {
    // This relies on Environment.install having stored the environment before it created this
    // class.
    return Environment.getEnvironment().isVirtualized();
  }
}
