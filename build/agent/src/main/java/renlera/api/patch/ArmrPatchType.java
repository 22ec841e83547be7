package renlera.api.patch;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Where in a patched function the code of a patch rule runs.
 */
public enum ArmrPatchType implements ArmrObject {
    /** At the start of the function. */
    ENTRY("entry"),
    /** At each return of the function. */
    EXIT("exit"),
    /** Around a call (before it, in place of it, after it returns); target "class.name(desc)". */
    CALLSITE("callsite"),
    CALL("call"),
    CALLRETURN("callreturn"),
    /** Around a field read; target "class.field". */
    READSITE("readsite"),
    READ("read"),
    READRETURN("readreturn"),
    /** Around a field write; target "class.field". */
    WRITESITE("writesite"),
    WRITE("write"),
    WRITERETURN("writereturn"),
    /** Where an exception of a class is raised; target the class. */
    ERROR("error"),
    /** At a bytecode offset; target an integer. */
    INSTRUCTION("instruction"),
    /** At a source line; target an integer. */
    LINE("line");

    private final ArmrConstant name;

    private ArmrPatchType(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
