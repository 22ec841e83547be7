package renlera.api;

/**
 * An integer value of the rule language.
 */
public final class ArmrInteger implements ArmrObject {

    private final int value;

    public ArmrInteger(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public ArmrBoolean isGreaterThan(ArmrInteger other) {
        return value > other.value ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrInteger && value == ((ArmrInteger) other).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
