package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds the {@link ArmrCapabilities} from the versions that the start-up announces as pairs of
 * {major, minor}.
 */
public final class ArmrCapabilitiesFactory {

    private ArmrCapabilitiesFactory() {
    }

    /**
     * @param supportedVersions pairs of {major, minor}; null means no version is supported
     * @throws IllegalArgumentException if an entry is not a pair of non-negative numbers
     */
    public static ArmrCapabilities from(final int[][] supportedVersions) {
        if (supportedVersions == null) {
            return new ArmrCapabilities(new ArmrVersion[0], new ArmrVersion[0]);
        }
        final int[][] sorted = supportedVersions.clone();
        for (final int[] version : sorted) {
            if (version == null || version.length != 2 || version[0] < 0 || version[1] < 0) {
                throw new IllegalArgumentException("Invalid ARMR version: " + Arrays.toString(version));
            }
        }
        // Highest version first, so the latest one is at index 0.
        Arrays.sort(sorted, new Comparator<int[]>() {
            @Override
            public int compare(final int[] left, final int[] right) {
                return left[0] != right[0] ? right[0] - left[0] : right[1] - left[1];
            }
        });
        final ArmrVersion[] versions = new ArmrVersion[sorted.length];
        final ArmrVersion[] majorFloors = new ArmrVersion[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            versions[i] = ArmrPrimitives.newArmrVersion(sorted[i][0], sorted[i][1]);
            majorFloors[i] = ArmrPrimitives.newArmrVersion(sorted[i][0], 0);
        }
        return new ArmrCapabilities(versions, majorFloors);
    }
}
