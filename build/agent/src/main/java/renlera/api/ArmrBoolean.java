package renlera.api;

/**
 * The two boolean values of the rule language. There are only TRUE and FALSE, so callers compare
 * them by identity.
 */
public final class ArmrBoolean implements ArmrObject {

    public static final ArmrBoolean TRUE = new ArmrBoolean("true");

    public static final ArmrBoolean FALSE = new ArmrBoolean("false");

    private final String text;

    private ArmrBoolean(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
