package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;

/**
 * A native library rule read from a rules file.
 */
public final class ArmrLibraryImpl extends ArmrRuleImpl implements ArmrLibrary {

    private final ArmrList libraries;

    public ArmrLibraryImpl(Common common, ArmrList libraries) {
        super(ArmrRuleType.LIBRARY, common);
        this.libraries = libraries;
    }

    @Override
    public ArmrList getLibraryList() {
        return libraries;
    }
}
