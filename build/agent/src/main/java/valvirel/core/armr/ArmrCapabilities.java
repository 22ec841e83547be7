package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

/**
 * The ARMR language versions this agent supports, as announced by its start-up. A rule whose app
 * requires a version is accepted when one supported version has the same major number and at
 * least the required minor number.
 */
public final class ArmrCapabilities {

    /**
     * Supported versions, highest first.
     */
    private final ArmrVersion[] supportedVersions;
    /**
     * For each supported version, the lowest version of its major number (major.0).
     */
    private final ArmrVersion[] majorFloors;

    ArmrCapabilities(final ArmrVersion[] supportedVersions, final ArmrVersion[] majorFloors) {
        this.supportedVersions = supportedVersions;
        this.majorFloors = majorFloors;
    }

    /**
     * @return the highest supported version, or null if none is supported
     */
    public ArmrVersion getLatestSupportedVersion() {
        return supportedVersions.length == 0 ? null : supportedVersions[0];
    }

    public boolean isSupportedVersion(final ArmrVersion requiredVersion) {
        if (requiredVersion == null) {
            return false;
        }
        for (int i = 0; i < supportedVersions.length; i++) {
            if (ArmrPrimitives.toJavaBoolean(supportedVersions[i].greaterOrEqualThan(requiredVersion))
                    && ArmrPrimitives.toJavaBoolean(requiredVersion.greaterOrEqualThan(majorFloors[i]))) {
                return true;
            }
        }
        return false;
    }
}
