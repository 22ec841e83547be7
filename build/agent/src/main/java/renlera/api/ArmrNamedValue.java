package renlera.api;

/**
 * A "name=value" entry of a rule setting, an action or metadata.
 */
public final class ArmrNamedValue implements ArmrObject {

    private final ArmrConstant name;
    private final ArmrObject value;

    public ArmrNamedValue(ArmrConstant name, ArmrObject value) {
        this.name = name;
        this.value = value;
    }

    public ArmrConstant getName() {
        return name;
    }

    public ArmrObject getArmrObject() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArmrNamedValue)) {
            return false;
        }
        ArmrNamedValue that = (ArmrNamedValue) other;
        return name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
