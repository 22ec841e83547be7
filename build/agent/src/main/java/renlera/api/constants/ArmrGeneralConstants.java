package renlera.api.constants;

import renlera.api.ArmrConstant;

/**
 * Words of the rule language shared by several rule types.
 */
public final class ArmrGeneralConstants {

    /** The target operating system list of a rule that applies everywhere. */
    public static final ArmrConstant ANY_KEY = new ArmrConstant("any");

    /** The response code setting of an action ("code=403"). */
    public static final ArmrConstant CODE_KEY = new ArmrConstant("code");

    public static final ArmrConstant HTTP_KEY = new ArmrConstant("http");

    public static final ArmrConstant DATABASE_KEY = new ArmrConstant("database");

    public static final ArmrConstant DESERIALIZATION_KEY = new ArmrConstant("deserialization");

    /** The Java language, of code blocks and of deserialization. */
    public static final ArmrConstant JAVA_KEY = new ArmrConstant("java");

    private ArmrGeneralConstants() {
    }
}
