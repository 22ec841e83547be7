package renlera.api;

/**
 * An unquoted word of the rule language, such as a keyword value ("any", "accept", "exclude").
 * Constants equal each other by text, never a string of the same text.
 */
public final class ArmrConstant implements ArmrObject {

    private final String name;

    public ArmrConstant(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrConstant && name.equals(((ArmrConstant) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
