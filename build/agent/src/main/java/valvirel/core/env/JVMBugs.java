/*
 * Detects known JVM defects once, when the class is initialized, and stores each result in a
 * static boolean field annotated with JVMBugInfo. hasFatalBugs finds these fields by reflection
 * and prints a console warning for each one that is true. It reports whether any of them is fatal
 * and has no workaround. applyWorkarounds registers the class-file transformer for the single
 * defect that has a workaround. Detection compares JREInfo vendor and version data with system
 * properties, and parse failures in the version checks count as not affected.
 */
package valvirel.core.env;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.JREInfo;

public final class JVMBugs {
  @JVMBugInfo(
    description = "IBM J9 VM APAR IV66944, Defect 78947",
    fixedVersions = {
      "IBM Java Release 6 SR16 FP3 (6.0.16.3)",
      "IBM Java Release 7 SR8 FP10 (7.0.8.10)",
      "IBM Java Release 7R1 SR2 FP10 (7.1.2.10)"
    }
  )
  private static final boolean HAS_IV66944 = hasIV66944();

  @JVMBugInfo(
    hasWorkaround = true,
    description = "OpenJDK 11 IllegalAccessError after JVMTI retransform/redefine",
    fixedVersions = {}
  )
  private static final boolean HAS_HOTSPOT11_IAE = hasHotSpot11IAE();

  /**
   * This defect is marked non-fatal, so a match only produces a description warning.
   */
  @JVMBugInfo(
    isFatal = false,
    description = "Crash on early HotSpot 8, fixed in https://www.oracle.com/java/technologies/javase/8u40-bugfixes.html",
    fixedVersions = {
      "Oracle HotSpot 8 update 40 and above"
    }
  )
  private static final boolean IS_EARLY_HOTSPOT_8 = isEarlyHotspot8();

  public static boolean hasFatalBugs() {
    try {
      Field[] ff = JVMBugs.class.getDeclaredFields();
      boolean fatalBugs = false;
      for (Field f : ff) {
        final JVMBugInfo info = f.getAnnotation(JVMBugInfo.class);
        // f.getBoolean(null) reads the static field's value, and fields without the annotation are
        // skipped.
        if (info != null && f.getBoolean(null)) {
          final StringBuilder builder = new StringBuilder();
          builder.append("this Java VM may be affected by defect '").append(info.description()).append("'");
          // A fatal defect that has a workaround gets a note and does not set fatalBugs; a
          // non-fatal defect gets only its description.
          if (info.isFatal()) {
            if (info.hasWorkaround()) {
              builder.append("; the ");
              builder.append("Acme Runtime Agent");
              builder.append(" will attempt a workaround.");
            } else {
              fatalBugs = true;
              String[] fixedVersions = info.fixedVersions();
              if (fixedVersions != null && fixedVersions.length > 0) {
                builder.append("; We recommend upgrading to ");
                // Example: three fixed versions are joined as "A, or B, or C, or higher."; an
                // empty array adds no upgrade advice.
                for (int i = 0; i < fixedVersions.length; i++) {
                  if (i > 0) {
                    builder.append(", or ");
                  }
                  builder.append(fixedVersions[i]);
                }
                builder.append(", or higher.");
              }
            }
          }
          ConsoleLogger.warning(builder.toString());
        }
      }
      return fatalBugs;
    } catch (Exception failed) {
      // A reflection failure is reported to the self test and treated as having no fatal bugs, so
      // startup continues.
      BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
      return false;
    }
  }

  private static boolean hasIV66944() {
    final JREInfo jreInfo = JREInfo.getHostInfo();

    if (!jreInfo.isIBM()) return false;

    if (jreInfo.isJava6()) {
      // On Java 6, only VM version "2.4" is checked, and the fix is at SR16 FP3.
      if (isBeforeIBMVersion("2.4", 16, 3)) return true;
    } else if (jreInfo.isJava7()) {
      // On Java 7, two VM build streams are checked, each with its own fixed SR and FP; either one
      // can match.
      if (isBeforeIBMVersion("2.6", 8, 10) || isBeforeIBMVersion("2.7", 2, 10)) return true;
    }
    return false;
  }

  private static boolean isBeforeIBMVersion(String fixedJavaVMVersion, int fixedSRVersion, int fixedFPVersion) {
    try {
      String javaVMVersion = System.getProperty("java.vm.version", "");
      // the defect only occurs on specific J9 build streams.
      if (!javaVMVersion.equals(fixedJavaVMVersion)) return false;

      final String SRPrefix = "(SR";
      final String FPPrefix = "FP";
      String runtimeVersion = System.getProperty("java.runtime.version", "");
      // lastIndexOf takes the last "(SR" in the string, so any earlier text cannot be mistaken for
      // the service refresh.
      int SRStartIndex = runtimeVersion.lastIndexOf(SRPrefix);
      if (SRStartIndex < 0) return true; // No service refresh in the version string.

      SRStartIndex += SRPrefix.length();
      int SREndIndex = SRStartIndex;
      // The loop scans digits after "(SR"; for "(SR16 FP3)" it stops at the space and gives "16".
      // If the string ends inside the digits, an exception is thrown, and the catch turns it into
      // false.
      while (Character.isDigit(runtimeVersion.charAt(SREndIndex))) {
        SREndIndex += 1;
      }

      String SRString = runtimeVersion.substring(SRStartIndex, SREndIndex);
      int SRVersion = Integer.parseInt(SRString.trim());
      if (SRVersion < fixedSRVersion) return true;
      // Only an SR equal to the fixed one goes on to the fix-pack comparison.
      if (SRVersion > fixedSRVersion) return false;

      // FP is searched for only after the SR digits and must be followed by ")". A missing FP at
      // the fixed SR counts as affected.
      int FPStartIndex = runtimeVersion.indexOf(FPPrefix, SREndIndex);
      int FPEndIndex = runtimeVersion.indexOf(")", FPStartIndex);
      if (FPStartIndex < 0 || FPEndIndex < 0) return true;

      FPStartIndex += FPPrefix.length();
      String FPString = runtimeVersion.substring(FPStartIndex, FPEndIndex);
      int FPVersion = Integer.parseInt(FPString.trim());
      // Example with the fix at SR16 FP3: "(SR16 FP2)" returns true, while FP3 or FP10 returns
      // false.
      if (FPVersion >= fixedFPVersion) return false;

      return true;
    } catch (Exception failed) {
      BuiltInSelfTest.ENVIRONMENT.failIfEnabled(failed);
      // Default to not bugged
      return false;
    }
  }

  /**
   * Oracle HotSpot 8 before update 40.
   */
  private static boolean isEarlyHotspot8() {
    final JREInfo jreInfo = JREInfo.getHostInfo();

    if (!(jreInfo.isOracle() && jreInfo.isJava8())) {
      return false;
    }

    final String javaVersion = System.getProperty("java.version");
    final int separatorIndex = javaVersion.indexOf('_');

    // "1.8.0_31" gives update 31, so it is affected. With no '_' (index -1), or with '_' first,
    // the build also counts as affected.
    if (separatorIndex <= 0) {
      return true;
    }

    final String update = javaVersion.substring(separatorIndex + 1);
    return Integer.parseInt(update) < 40;
  }

  private static boolean hasHotSpot11IAE() {
    final JREInfo jreInfo = JREInfo.getHostInfo();
    // Every Java 11 or later Oracle or OpenJDK runtime matches; no update number is checked.
    if (!jreInfo.isJava11Plus() || !(jreInfo.isOracle() || jreInfo.isOpenJDK())) {
      return false;
    }
    return true;
  }

  public static void applyWorkarounds(final Instrumentation api) {
    if (HAS_HOTSPOT11_IAE) {
      // HotSpot11IAEWorkaroundTransformer returns a copy of every class's bytes. It is added only
      // when the defect check matched, and one more instance is added on each call.
      api.addTransformer(new HotSpot11IAEWorkaroundTransformer());
    }
  }

  public static final String getOsName() {
    return System.getProperty("os.name");
  }

  /**
   * Runtime retention lets hasFatalBugs read the annotation by reflection. isFatal defaults to
   * true and hasWorkaround to false.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  private @interface JVMBugInfo {
    boolean isFatal() default true;
    boolean hasWorkaround() default false;
    String description();
    String[] fixedVersions();
  }
}
