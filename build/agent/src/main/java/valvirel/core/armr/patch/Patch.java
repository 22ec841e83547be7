package valvirel.core.armr.patch;

import renlera.api.core.ArmrApp;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;

import java.util.List;

import valvirel.core.env.ClassLoaderReference;

/**
 * A virtual patch read from a PATCH rule: where it applies (type, class, member, offset), which
 * class checksums and occurrences it is restricted to, and its Java code block.
 */
public interface Patch {

    boolean hasJavaCodeBlock();

    /**
     * Compiles the code block against the class being patched and installs it behind the patch
     * trampoline.
     *
     * @return the key of the installed code, or CompileResult.FAILED
     */
    CompileResult compile(ClassLoaderReference loader, byte[] currentClass);

    ArmrApp getApp();

    ArmrPatch getArmrPatchRef();

    String getRuleName();

    ArmrPatchType getType();

    String getClassNameOfLocation();

    /**
     * Matches ENTRY and EXIT patches.
     */
    boolean matches(ArmrPatchType type);

    /**
     * Matches field access patches (READ, WRITE and their SITE and RETURN forms).
     */
    boolean matches(ArmrPatchType type, String className, String methodName);

    /**
     * Matches method call patches (CALL, CALLSITE, CALLRETURN).
     */
    boolean matches(ArmrPatchType type, String className, String methodName, String desc);

    /**
     * Matches INSTRUCTION and LINE patches.
     */
    boolean matches(ArmrPatchType type, int offset);

    /**
     * @return the configured class checksums; empty if the patch applies to any class bytes
     */
    List<String> getChecksums();

    /**
     * @return the configured occurrences in ascending order; empty if the patch runs every time
     */
    int[] getOccurrences();

    boolean containsOccurrence(int occurrence);

    boolean containsOccurrencesLessThanOrEqualTo(int occurrence);
}
