package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

/**
 * A filesystem rule read from a rules file.
 */
public final class ArmrFileSystemImpl extends ArmrRuleImpl implements ArmrFileSystem {

    private final ArmrFileSystemOperation operation;
    private final ArmrList paths;
    private final ArmrBoolean traversalAbsolute;
    private final ArmrBoolean traversalRelative;

    public ArmrFileSystemImpl(Common common, ArmrFileSystemOperation operation, ArmrList paths,
            ArmrBoolean traversalAbsolute, ArmrBoolean traversalRelative) {
        super(ArmrRuleType.FILESYSTEM, common);
        this.operation = operation;
        this.paths = paths;
        this.traversalAbsolute = traversalAbsolute;
        this.traversalRelative = traversalRelative;
    }

    @Override
    public ArmrBoolean onPathTraversalRelative() {
        return traversalRelative;
    }

    @Override
    public ArmrBoolean onPathTraversalAbsolute() {
        return traversalAbsolute;
    }

    @Override
    public ArmrList getPaths() {
        return paths;
    }

    @Override
    public ArmrFileSystemOperation getOperation() {
        return operation;
    }
}
