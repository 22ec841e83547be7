package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * The function a patch rule patches, "a/b/C.m(I)V", with the checksums of the class versions it
 * was written for.
 */
public final class ArmrFunction {

    private final ArmrString functionName;
    private final ArmrList checksums;

    public ArmrFunction(ArmrString functionName, ArmrList checksums) {
        this.functionName = functionName;
        this.checksums = checksums;
    }

    public ArmrString getFunctionName() {
        return functionName;
    }

    /**
     * The checksums (or checksum prefixes) as strings; empty for any version of the class.
     */
    public ArmrList getChecksums() {
        return checksums;
    }

    @Override
    public String toString() {
        return functionName.toString();
    }
}
