/*
 * Names the agent's editions, each carrying a rule-model list and an optional cap on rule-language
 * version. initializeArmrInfo reads the manifest versions and stores the filtered ArmrInfo that
 * getArmrInfo returns, so it must run first or getArmrInfo gives null. getCurrentlyRunning picks
 * the edition from whether a container home is configured.
 */
package obnonex;

import java.util.Locale;
import obnonex.safezone.Configuration;

public enum Product implements Semver {
  /**
   * ENTERPRISE accepts versions up to 2.8, while SECURE passes no cap, so every manifest version
   * is kept.
   */
  ENTERPRISE(ArmrInfo.ALL_ARMR_RULE_TYPES, new int[] {2, 8}), SECURE(ArmrInfo.ALL_ARMR_RULE_TYPES);

  public static final String PRODUCT_JSON_KEY = "product";
  public static final String VERSION_JSON_KEY = "version";

  public static final String RUNTIME_LANGUAGE = "JAVA";

  private final String[] supportedArmrModels;

  private final int[] maxSupportedArmrVersion;
  private ArmrInfo armrInfo;

  Product(String[] armrModels, int[] maxSupportedArmrVersion) {
    this.supportedArmrModels = armrModels;
    this.maxSupportedArmrVersion = maxSupportedArmrVersion;
  }

  /**
   * Delegates with a null cap, which initializeArmrInfo treats as unlimited.
   */
  Product(String... armrModels) {
    this(armrModels, null);
  }

  /**
   * ENTERPRISE gives "enterprise"; Locale.ROOT keeps the result independent of the default locale.
   */
  public String productName() {
    return name().toLowerCase(Locale.ROOT);
  }

  public String version() {
    return valvirelVersion();
  }

  public ArmrInfo getArmrInfo() {
    return armrInfo;
  }

  public void initializeArmrInfo() {
    int[][] manifestVersions = ArmrInfo.loadManifestVersions();
    this.armrInfo = (this.maxSupportedArmrVersion == null) ? ArmrInfo.make(this.supportedArmrModels,
        manifestVersions) : ArmrInfo.make(this.supportedArmrModels, manifestVersions,
            this.maxSupportedArmrVersion);
  }

  /**
   * Returns null rather than throwing when the manifest cannot be read.
   */
  private static String valvirelVersion() {
    try {
      return Configuration.getValvirelJarManifestValues().get("Implementation-Version");
    } catch (Exception e) {
      return null;
    }
  }

  public static Product getCurrentlyRunning(final String envFlag) {
    if (Configuration.hasContainerHome()) {
      return ENTERPRISE;
    }
    return SECURE;
  }
}
