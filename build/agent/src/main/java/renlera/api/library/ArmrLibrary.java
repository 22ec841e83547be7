package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * A rule on loading native libraries.
 */
public interface ArmrLibrary extends ArmrActionableRule {

    /**
     * The library path patterns as strings.
     */
    ArmrList getLibraryList();
}
