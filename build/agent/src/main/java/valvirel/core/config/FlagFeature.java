/*
 * Names the feature area each FlagInfo assigns to a flag. toString returns the lower-case label,
 * which the final-flags table prints in braces.
 */
package valvirel.core.config;

/**
 * feature area a command line flag belongs to
 */
enum FlagFeature {
    LAUNCHER("launcher"),
    GUEST("guest"),
    JVM("jvm"),
    DYNATRACE("dynatrace"),
    PORTAL("portal"),
    SECURITY("security"),
    SELF_TEST("self-test"),
    TAINTING("tainting engine");

    private final String info;

    FlagFeature(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return info;
    }
}
