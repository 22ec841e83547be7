/*
 * Marks values from one taint source as tainted when that source is enabled, either returning new
 * tainted strings or marking buffers in place. Each untainted String gets fresh TaintData
 * describing the current servlet request, or a disabled description when metadata is off. String
 * arrays are rewritten element by element, and other input types pass through unchanged. Values
 * that are already tainted are left as they are, so repeated calls do not replace their data.
 */
package valvirel.core.tainting;

import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.servlet.TaintDataFactory;
import valvirel.core.trampolines.TaintTrampoline;

/**
 * Taints input values originating from a given {@link TaintSource}.
 */
public class Tainter {
  protected final TaintSource taintSource;

  public Tainter(final TaintSource s) {
    taintSource = s;
  }

  public TaintSource getSource() {
    return taintSource;
  }

  public Object taint(final Object input) {
    //noinspection ObjectEquality
    if (input != null && TaintBackend.isTaintSourceEnabled (taintSource)) {
      Class<?> clazz = input.getClass();
      //noinspection ObjectEquality
      if (clazz == String.class) {
        return taint ((String) input);
      }
      else
      if (clazz == String[].class) {
        return taintStringArray ((String[]) input);
      }
    }
    return input;
  }

  private String[] taintStringArray(final String[] array) {
    int len;
    if (array != null && (len = array.length) > 0 && TaintBackend.isTaintSourceEnabled (taintSource)) {
      TaintData taintData = null;
      for (int i = 0; i < len; i++) {
        String s = array[i];
        if (s != null && TaintTrampoline.isNotTainted (s)) {
          // The first untainted element gets new data and later ones get a copy of the previous
          // element's data, so no instance is shared; for {"a", null, "b"}, "a" gets new data,
          // null is skipped and "b" gets a copy.
          taintData = taintData == null ? taintDataForString() : taintData.copy();
          array[i] = TaintBackend.newTaintedString (s, taintData);
        }
      }
    }
    return array;
  }

  public String taint(final String s) {
    if (s != null && TaintBackend.isTaintSourceEnabled (taintSource) && TaintTrampoline.isNotTainted (s)) {
      return TaintBackend.newTaintedString (s, taintDataForString());
    }
    return s;
  }

  protected TaintData taintDataForString() {
    return TaintData.IS_DISABLED_TAINT_METADATA ?
        new TaintData (taintSource, TaintDescription.DISABLED_DESCRIPTION) :
        new TaintData (taintSource, TaintDescription.fromServletThreadEvent (ServletServiceEvent.getCurrentEvent()));
  }

  public boolean isStringTainted(final String s) {
    return TaintTrampoline.isTainted (s);
  }

  public boolean isTaintingEnabled() {
    return TaintBackend.isTaintingEnabled();
  }

  public StringBuffer taint(final StringBuffer b) {
    if (b != null && TaintBackend.isTaintSourceEnabled (taintSource) && TaintTrampoline.isNotTainted (b)) {
      // Taints the whole range from 0 to length in the buffer itself, and the same buffer is
      // returned.
      TaintBackend.setTainted (b, 0, b.length(), TaintDataFactory.createTaintDataForCurrentServletRequest());
    }
    return b;
  }

  public String[] taint(final String[] params) {
    int len;
    if (params != null && (len = params.length) > 0 && TaintBackend.isTaintSourceEnabled (taintSource)) {
      TaintData taintData = null;
      for (int i = 0; i < len; i++) {
        if (params[i] != null && TaintTrampoline.isNotTainted (params[i])) {
          // Follows the same pattern as taintStringArray, but the data comes from TaintDataFactory
          // rather than taintDataForString.
          taintData = taintData == null ?
              TaintDataFactory.createTaintDataForCurrentServletRequest() : taintData.copy();
          params[i] = TaintBackend.newTaintedString (params[i], taintData);
        }
      }
    }
    return params;
  }
}
