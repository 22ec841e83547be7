package obnonex;

/**
 * A product that reports its name and version to the management console.
 */
public interface Semver {

  String productName();

  String version();
}
