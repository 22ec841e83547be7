/*
 * Supplies tainting settings through an abstract API. make returns a flag-backed implementation
 * that reads each value from an agent flag on every call rather than caching it.
 * useObjectHeaderTainting is package-private and is read by TaintStoreSelector when the store is
 * chosen.
 */
package valvirel.core.tainting;

import valvirel.core.config.Flag;

/**
 * Options for JVM taint parameterization.
 */
public abstract class TaintingOptions {
  public static TaintingOptions make() {
    return new AgentTaintingOptionsFromFlags();
  }

  public abstract String[] traceMemoryTainting();

  public abstract boolean useTraceCollector();

  public abstract boolean logTraceCollector();

  public abstract boolean runTraceCollectorAfterSystemCollector();

  abstract boolean useObjectHeaderTainting();

  public abstract boolean runTraceCompaction();

  public abstract int traceCollectorInterval();

  public abstract int traceCollectorYieldInterval();

  public abstract int traceCollectorYield();

  public abstract boolean useWeakTracing();

  public abstract boolean useAtomicTracing();

  public abstract int maxTaintDataFlows();

  private static class AgentTaintingOptionsFromFlags extends TaintingOptions {
    @Override public boolean logTraceCollector() {
      return Flag.getBoolean ("oceanic.LogTraceCollector");
    }

    @Override public int maxTaintDataFlows() {
      // Uses getIntOrZero, unlike the interval and yield settings, which use getInteger.
      return Flag.getIntOrZero ("oceanic.MaxTaintDataFlows");
    }

    @Override public boolean runTraceCollectorAfterSystemCollector() {
      return Flag.getBoolean ("oceanic.RunTraceCollectorAfterSystemCollector");
    }

    @Override public boolean runTraceCompaction() {
      return Flag.getBoolean ("oceanic.RunTraceCompaction");
    }

    @Override public int traceCollectorInterval() {
      return Flag.getInteger ("oceanic.TraceCollectorInterval");
    }

    @Override public int traceCollectorYield() {
      return Flag.getInteger ("oceanic.TraceCollectorYield");
    }

    @Override public int traceCollectorYieldInterval() {
      return Flag.getInteger ("oceanic.TraceCollectorYieldInterval");
    }

    @Override public String[] traceMemoryTainting() {
      String s = Flag.getValue ("oceanic.TraceMemoryTainting");
      // An unset flag gives an empty array; otherwise the value is split on commas, so "a,b" gives
      // two elements, and because String.split drops trailing empty pieces, "a,b," also gives two.
      return s == null ? new String[0] : s.split (",");
    }

    @Override public boolean useAtomicTracing() {
      return Flag.getBoolean ("oceanic.UseAtomicTracing");
    }

    @Override boolean useObjectHeaderTainting() {
      // Reads the same oceanic.UseObjectHeaderTracing flag that TaintStoreSelector's warnings
      // name, despite the method's Tainting name.
      return Flag.getBoolean ("oceanic.UseObjectHeaderTracing");
    }

    @Override public boolean useTraceCollector() {
      return Flag.getBoolean ("oceanic.UseTraceCollector");
    }

    @Override public boolean useWeakTracing() {
      return Flag.getBoolean ("oceanic.UseWeakTracing");
    }
  }
}
