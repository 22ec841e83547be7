/*
 * Lists the taint sources and builds three sets of them: the servlet-related defaults, all seven
 * sources, and the active ones, which drop the three internal sources unless the
 * oceanic.UseInternalSources flag is set.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

import valvirel.core.config.Flag;

public enum TaintSource {
  SERVLET, HTTP_SERVLET, HTTP_COOKIE, DATABASE, JAVA_DESERIALIZATION, XML_DESERIALIZATION, BUILT_IN_SELF_TEST;

  /**
   * Originating JavaEE sources.
   */
  public static final EnumSet <TaintSource> DEFAULT_SOURCES = EnumSet.of (SERVLET, HTTP_SERVLET, HTTP_COOKIE),

  ALL_SOURCES = EnumSet.allOf (TaintSource.class),

  /**
   * copyOf gives a separate set, so the removals in the static block below leave ALL_SOURCES
   * intact.
   */
  ACTIVE_SOURCES = EnumSet.copyOf (ALL_SOURCES);

  static {
    // Internal sources are only active when explicitly enabled
    if (!Flag.getBoolean ("oceanic.UseInternalSources")) {
      ACTIVE_SOURCES.remove (DATABASE);
      ACTIVE_SOURCES.remove (JAVA_DESERIALIZATION);
      ACTIVE_SOURCES.remove (XML_DESERIALIZATION);
    }
  }
}
