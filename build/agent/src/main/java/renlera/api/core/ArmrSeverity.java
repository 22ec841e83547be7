package renlera.api.core;

import renlera.api.ArmrObject;

/**
 * The severity of a rule action: a grade from 0 to 10 or a label (low, medium, high,
 * very-high), kept as written.
 */
public final class ArmrSeverity implements ArmrObject {

    public static final ArmrSeverity UNKNOWN = new ArmrSeverity("Unknown");

    private final String value;

    public ArmrSeverity(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrSeverity && value.equals(((ArmrSeverity) other).value);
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
