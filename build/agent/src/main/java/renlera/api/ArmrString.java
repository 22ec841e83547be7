package renlera.api;

/**
 * A quoted text value of the rule language. Equal texts give equal strings.
 */
public final class ArmrString implements ArmrObject {

    private final String value;

    public ArmrString(String value) {
        this.value = value == null ? "" : value;
    }

    public ArmrBoolean isEmpty() {
        return value.length() == 0 ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrString && value.equals(((ArmrString) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
