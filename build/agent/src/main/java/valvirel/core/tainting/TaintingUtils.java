package valvirel.core.tainting;

import java.util.Arrays;

/**
 * Utility methods related to string taint tracing.
 */
public class TaintingUtils {
  /**
   * Returns a string of the same length with {@code '^'} under each tainted character and blanks elsewhere.
   */
  public static String createTaintedStringMarkers(final String tainted) {
    // A null input gives an empty result.
    char[] marks = new char[tainted == null ? 0 : tainted.length()];
    Arrays.fill (marks, ' ');

    if (TaintBackend.isTainted (tainted)) {
      TaintData[] taintData = TaintBackend.getTaintData (tainted);
      // Entry i of the taint data marks character i. Null entries leave a blank.
      for (int i = 0; i < taintData.length; i++) {
        if (taintData[i] != null) {
          marks[i] = '^';
        }
      }
    }
    return new String (marks);
  }
}
