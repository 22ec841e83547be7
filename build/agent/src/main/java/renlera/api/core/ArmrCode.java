package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A block of source code carried by a rule, with its language and imports.
 */
public final class ArmrCode implements ArmrObject {

    private final ArmrConstant language;
    private final ArmrList imports;
    private final ArmrString sourceCode;

    public ArmrCode(ArmrConstant language, ArmrList imports, ArmrString sourceCode) {
        this.language = language;
        this.imports = imports;
        this.sourceCode = sourceCode;
    }

    public ArmrConstant getLanguage() {
        return language;
    }

    /**
     * The imports as strings, such as "java.util.List".
     */
    public ArmrList getImports() {
        return imports;
    }

    public ArmrString getSourceCode() {
        return sourceCode;
    }

    @Override
    public String toString() {
        return "code " + language;
    }
}
