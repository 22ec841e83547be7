/*
 * Holds the rule models a product supports together with the rule-language versions it accepts,
 * each version a {major, minor} int pair. loadManifestVersions parses those pairs from a
 * comma-separated jar manifest attribute. The three-argument make drops pairs above a cap using
 * isBelowOrAtLimit, and toString renders pairs back as comma-separated "major.minor" text.
 */
package obnonex;

import java.util.ArrayList;
import java.util.List;

import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public final class ArmrInfo {
  /**
   * Both Product constants use this same array as their model list.
   */
  static final String[] ALL_ARMR_RULE_TYPES =
      new String[] {
        "dns",
        "filesystem",
        "http",
        "library",
        "marshal",
        "patch",
        "process",
        "sanitization",
        "socket",
        "sql"
      };

  private static final Logger logger = Logger.getInstance();

  private final String[] models;
  /**
   * Each element is a two-entry {major, minor} array, and only indexes 0 and 1 are ever read.
   */
  private final int[][] versions;

  public static ArmrInfo make(String[] models, int[][] versions) {
    return new ArmrInfo(models, versions);
  }

  /**
   * Keeps input order and drops pairs above maxArmrVersion: with {2,7},{2,9},{3,0} and cap {2,8},
   * only {2,7} survives. versions is iterated directly, so it must be non-null.
   */
  public static ArmrInfo make(String[] models, int[][] versions, int[] maxArmrVersion) {
    List<int[]> filteredVersions = new ArrayList<int[]>();

    for (int[] version : versions) {
      if (isBelowOrAtLimit(version, maxArmrVersion)) {
        filteredVersions.add(version);
      }
    }

    return make(models, filteredVersions.toArray(new int[0][]));
  }

  /**
   * Stores both arrays as given, and the getters hand back those same array references.
   */
  private ArmrInfo(String[] models, int[][] versions) {
    this.models = models;
    this.versions = versions;
  }

  public String[] getModels() {
    return this.models;
  }

  public int[][] getVersions() {
    return this.versions;
  }

  /**
   * {{2,7},{3,0}} yields "2.7,3.0", and an empty array yields an empty string.
   */
  public static String toString(final int[][] numericVersions) {
    final StringBuilder result = new StringBuilder();
    String separator = "";
    for (int[] version : numericVersions) {
      result.append(separator).append(version[0]).append('.').append(version[1]);
      separator = ",";
    }
    return result.toString();
  }

  /**
   * The major number decides first and the minor only on a tie: {2,9} against {2,8} fails, {1,9}
   * passes. A null limit means no cap.
   */
  private static boolean isBelowOrAtLimit(int[] version, int[] versionLimit) {
    if (versionLimit == null) {
      return true;
    }

    if (version[0] < versionLimit[0]) {
      return true;
    }

    return version[0] == versionLimit[0] && version[1] <= versionLimit[1];
  }

  /**
   * Each entry is split on a literal dot and must give exactly two numeric parts. Any failure,
   * including a missing attribute, is logged and returns null instead of throwing.
   */
  public static int[][] loadManifestVersions() {
    try {
      final String csvVersions =
          Configuration.getValvirelJarManifestValues().get("ARMR-Language-Versions-Supported");
      final List<String> allVersions = StringUtils.csvToList(csvVersions);

      final int[][] numericVersions = new int[allVersions.size()][];
      for (int index = 0; index < allVersions.size(); index++) {
        String[] splitVersion = allVersions.get(index).split("[.]");
        if (splitVersion.length != 2) {
          throw new IllegalStateException();
        }
        numericVersions[index] = new int[2];
        numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
        numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
      }

      return numericVersions;
    } catch (Exception exception) {
      logger.severe("Unable to provide ARMR version information to the Management Console");
      return null;
    }
  }
}
