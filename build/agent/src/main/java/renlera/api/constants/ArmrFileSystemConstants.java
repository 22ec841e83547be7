package renlera.api.constants;

import renlera.api.ArmrConstant;

/**
 * Words of the filesystem rules.
 */
public final class ArmrFileSystemConstants {

    /** Path traversal through absolute paths. */
    public static final ArmrConstant ABSOLUTE_KEY = new ArmrConstant("absolute");

    /** Path traversal through relative paths ("../"). */
    public static final ArmrConstant RELATIVE_KEY = new ArmrConstant("relative");

    private ArmrFileSystemConstants() {
    }
}
