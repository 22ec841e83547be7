package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects metadata entries and builds ArmrMetadata from them; without entries it builds empty
 * metadata.
 */
public final class ArmrMetadataBuilder {

    private final List<ArmrObject> entries = new ArrayList<ArmrObject>();
    private final List<ArmrObject> loggableNames = new ArrayList<ArmrObject>();

    public ArmrMetadataBuilder addEntry(ArmrNamedValue entry, boolean loggable) {
        entries.add(entry);
        if (loggable) {
            loggableNames.add(entry.getName());
        }
        return this;
    }

    public ArmrMetadata createArmrObject() {
        return new ArmrMetadata(new ArmrList(entries.toArray(new ArmrObject[0])),
                new ArmrList(loggableNames.toArray(new ArmrObject[0])));
    }
}
