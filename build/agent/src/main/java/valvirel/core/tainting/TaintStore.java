/*
 * Chooses one taint store at class initialization and exposes it as IMPL, which the static
 * accessors below query. TaintStoreSelector picks the variant from the host JRE and flag-backed
 * options. A test wrapper is added when TEST_TAINTING is set, and tracing is warmed up afterwards
 * when TRACE_TAINTING is set. Subclasses implement taint checks, lookups and updates for String,
 * StringBuilder, StringBuffer, byte[] and char[], plus string hash handling.
 */
package valvirel.core.tainting;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

/**
 * Storage strategy for taint data.  The implementation is selected once by {@link TaintStoreSelector} during class
 * initialization and held in {@link #IMPL}.
 */
public abstract class TaintStore {
  /**
   * Twelve one bits, 0xFFF. The masks below shift this value: 0xFFF << 20 is 0xFFF00000, 0xFFF <<
   * 4 is 0xFFF0, and 0xFFF >> 4 is 0xFF.
   */
  private static final int MAGIC_NUMBER = Integer.parseInt ("111111111111", 2);  // hex 0xFFF

  public static final int MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20;

  public static final int MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4;

  public static final int MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4;

  static final TaintStore IMPL;

  static {
    TaintStore impl = TaintStoreSelector.select (JREInfo.getHostInfo(), TaintingOptions.make()).makeTaintStore();
    if (TaintDebugger.TEST_TAINTING) {
      // TestTaintStore receives the selected store as its argument; because it is assigned as a
      // TaintStore, its construction runs the logging constructor below a second time.
      impl = new TestTaintStore (impl);
    }
    IMPL = impl;

    if (TaintDebugger.TRACE_TAINTING) {
      TaintDebugger.warmupTracing();
    }
  }

  public static boolean isUsingObjectHeaderTracing() {
    return IMPL.isStoreUsingObjectHeaderTracing();
  }

  public static boolean isUsingCapacityExpansion() {
    return IMPL.isStoreUsingCapacityExpansion();
  }

  static final boolean isSupported() {
    // Tests the class of IMPL itself, so the result is false only when IMPL is an
    // UnsupportedTaintStore.
    return !(IMPL instanceof UnsupportedTaintStore);
  }

  protected TaintStore() {
    VMLog.info (LogCategory.TAINTING, "TaintStore initialized with " + getClass().getName());
  }

  abstract boolean isStoreUsingObjectHeaderTracing();

  abstract boolean isStringHashcodeTainted();

  abstract boolean isStoreUsingCapacityExpansion();

  abstract boolean isTainted(String s);

  abstract boolean isTainted(StringBuilder s);

  abstract boolean isTainted(StringBuffer s);

  abstract void setTaintData(String s, TaintData[] taintData, boolean purging);

  abstract void setTaintData(StringBuilder sb, TaintData[] taintData);

  abstract void setTaintData(StringBuffer sb, TaintData[] taintData);

  abstract TaintData[] getTaintData(String s);

  abstract TaintData[] getTaintData(StringBuilder s);

  abstract TaintData[] getTaintData(StringBuffer s);

  abstract int hashCode(String s, int computedHashcode);

  abstract boolean isTainted(byte[] b);

  abstract TaintData[] getTaintData(byte[] b);

  abstract void setTaintData(byte[] b, TaintData[] taintData);

  abstract void setTaintData(byte[] b, TaintData[] taintData, byte[] other);

  abstract boolean isTainted(char[] b);

  abstract TaintData[] getTaintData(char[] chars);

  abstract void setTaintData(char[] chars, TaintData[] charTaintData);

  abstract void setTaintData(char[] chars, TaintData[] charTaintData, char[] other);
}
