package renlera.api.filesystem;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The file operations a filesystem rule applies to.
 */
public enum ArmrFileSystemOperation implements ArmrObject {
    READ("read"),
    WRITE("write"),
    /** No file operation: a rule that only sets path traversal protection. */
    NOOP("noop");

    private final ArmrConstant name;

    private ArmrFileSystemOperation(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
