package renlera.api.patch;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

/**
 * Where a patch rule applies inside its function: the kind of location, its target and the
 * occurrences (1 for the first match, ...) it is limited to.
 */
public final class ArmrLocation {

    private final ArmrPatchType type;
    private final ArmrList target;
    private final ArmrList occurrences;

    public ArmrLocation(ArmrPatchType type, ArmrList target, ArmrList occurrences) {
        this.type = type;
        this.target = target;
        this.occurrences = occurrences;
    }

    public ArmrPatchType getType() {
        return type;
    }

    /**
     * The target values: a string such as "a/b/C.m(I)V", an integer offset or line, or nothing.
     */
    public ArmrList getTarget() {
        return target;
    }

    /**
     * The occurrences as integers; empty for all of them.
     */
    public ArmrList getOccurrences() {
        return occurrences;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("location ").append(type);
        if (target.isEmpty() == ArmrBoolean.FALSE) {
            text.append(' ').append(target);
        }
        if (occurrences.isEmpty() == ArmrBoolean.FALSE) {
            text.append(" occurrences ").append(occurrences);
        }
        return text.toString();
    }
}
