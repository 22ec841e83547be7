package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;

/**
 * Converts between Java values and rule language values.
 */
public final class ArmrPrimitives {

    private ArmrPrimitives() {
    }

    /**
     * Only ArmrBoolean.TRUE is true; null is false.
     */
    public static boolean toJavaBoolean(ArmrBoolean value) {
        return value == ArmrBoolean.TRUE;
    }

    public static int toJavaInt(ArmrInteger value) {
        return value.intValue();
    }

    public static ArmrInteger newArmrInteger(int value) {
        return new ArmrInteger(value);
    }

    public static ArmrString newArmrString(String value) {
        return new ArmrString(value);
    }

    public static ArmrConstant newArmrConstant(String name) {
        return new ArmrConstant(name);
    }

    public static ArmrList newArmrList(ArmrObject... elements) {
        return new ArmrList(elements);
    }

    public static ArmrVersion newArmrVersion(int major, int minor) {
        return new ArmrVersion(major, minor);
    }
}
