package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * A version of the rule language, "major.minor" (written ARMR/major.minor in a rules file).
 */
public final class ArmrVersion implements ArmrObject {

    private final int major;
    private final int minor;

    public ArmrVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public ArmrConstant asConstant() {
        return new ArmrConstant(toString());
    }

    public ArmrBoolean greaterOrEqualThan(ArmrVersion other) {
        boolean result = major > other.major || (major == other.major && minor >= other.minor);
        return result ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArmrVersion)) {
            return false;
        }
        ArmrVersion that = (ArmrVersion) other;
        return major == that.major && minor == that.minor;
    }

    @Override
    public int hashCode() {
        return major * 1000 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
