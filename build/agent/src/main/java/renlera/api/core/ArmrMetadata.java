package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * The "name=value" metadata of an app or a rule. Loggable entries are added to the rule's
 * security events.
 */
public final class ArmrMetadata {

    private final ArmrList entries;
    private final ArmrList loggableNames;

    /**
     * @param entries the ArmrNamedValue entries
     * @param loggableNames the names (ArmrConstant) of the entries that are logged
     */
    public ArmrMetadata(ArmrList entries, ArmrList loggableNames) {
        this.entries = entries;
        this.loggableNames = loggableNames;
    }

    /**
     * Walks the ArmrNamedValue entries.
     */
    public ArmrObjectIterator getObjectIterator() {
        return entries.getObjectIterator();
    }

    public ArmrBoolean isLoggable(ArmrConstant name) {
        return loggableNames.contains(name);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
