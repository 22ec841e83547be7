package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on reading or writing files of some paths, or on path traversal.
 */
public interface ArmrFileSystem extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrBoolean onPathTraversalRelative();

    ArmrBoolean onPathTraversalAbsolute();

    /**
     * The path patterns as strings.
     */
    ArmrList getPaths();

    ArmrFileSystemOperation getOperation();
}
