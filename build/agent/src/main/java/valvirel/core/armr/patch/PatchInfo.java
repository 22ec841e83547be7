/*
 * Turns one ARMR patch rule into a Java-side patch description. The constructor reads the rule
 * name, checksums, sorted occurrence numbers and location, splits the location target into class,
 * member and descriptor or an offset according to the patch type, and keeps the code block only if
 * its language is Java. The matches overloads then test an event against that location, each
 * overload answering only for its own group of types. compile turns the Java block into code
 * installed behind a trampoline key. The occurrence helpers rely on the array having been sorted
 * at construction, and equality follows the wrapped rule.
 */
package valvirel.core.armr.patch;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.utils.ObjectsUtils;

/**
 * An object that represents the information of an Armr Patch - its location, rule name, checksums, occurrences and
 * Java code block.
 */
@Inaccessible
public final class PatchInfo implements Patch {

    private final ArmrPatch patchRule;
    private final String ruleName;
    private final ArmrPatchType type;
    /**
     * Null unless the rule's code is in Java; hasJavaCodeBlock and compile both test it.
     */
    private CodeBlock javaCodeBlock;
    private String className;
    private String methodName;
    private String desc;
    /**
     * Stays -1 unless the type is INSTRUCTION or LINE, the only constructor branch that reads an
     * integer target.
     */
    private int offset = -1;
    private final List<String> checksums;
    /**
     * Sorted ascending in the constructor; containsOccurrence and
     * containsOccurrencesLessThanOrEqualTo depend on that order. Empty when the location lists
     * none.
     */
    private final int[] occurrences;
    /**
     * Cached at construction from the app name and the rule, which are both fixed for this object.
     */
    private final int hashCode;
    private final ArmrLogger logger;

    /**
     * Constructs a patch info object from the given patch rule
     */
    public PatchInfo(final ArmrLogger logger, final ArmrPatch patchRule) {
        this.logger = logger;
        this.patchRule = patchRule;
        this.ruleName = patchRule.getRuleName().toString();
        this.checksums = fetchChecksums(patchRule);

        final ArmrLocation location = patchRule.getLocation();
        this.occurrences = fetchSortedOccurences(location);

        this.type = location.getType();
        switch (this.type) {
            case READSITE:
            case READ:
            case READRETURN:
            case WRITESITE:
            case WRITE:
            case WRITERETURN: {
                // A field-access target reads as owner.member with no descriptor, e.g. a/B.count
                // gives className a/B and methodName count; desc stays null, which the
                // three-argument matches relies on.
                final String signature = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                final int dotIndex = signature.indexOf('.');
                this.className = signature.substring(0, dotIndex);
                this.methodName = signature.substring(dotIndex + 1);
            } break;

            case CALLSITE:
            case CALL:
            case CALLRETURN: {
                // Call targets carry a descriptor after the name: a/B.run(I)V gives className a/B,
                // methodName run and desc (I)V.
                final String signature = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                final int dotIndex = signature.indexOf('.');
                this.className = signature.substring(0, dotIndex);
                final int descIndex = signature.indexOf('(');
                this.methodName = signature.substring(dotIndex + 1, descIndex);
                this.desc = signature.substring(descIndex);
            } break;

            case ERROR:
                // The whole target string is the class name; methodName and desc stay null.
                this.className = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                break;

            case INSTRUCTION:
            case LINE:
                // The target holds an integer offset instead of a name, later compared by
                // matches(type, offset).
                this.offset = ArmrPrimitives.toJavaInt(
                        ArmrInterpreterUtils.findFirstArmrInteger(location.getTarget()));
                break;

            case ENTRY:
            case EXIT:
                // ENTRY and EXIT need no target data; matches(type) compares the type alone.
                break;

            default:
                // Any other type has no branch that fills in location data, so the rule is
                // rejected here.
                throw new IllegalArgumentException("Invalid event type for ARMR patch rule: " + patchRule);
        }

        this.saveJavaCodeBlock(fetchCodeBlock(patchRule.getCode()));

        hashCode = ObjectsUtils.hash(patchRule.getApp().getAppName(), patchRule);
    }

    /**
     * Copies the rule's imports, if any, into an array and builds a CodeBlock whatever its
     * language; filtering by language happens in saveJavaCodeBlock.
     */
    private static CodeBlock fetchCodeBlock(final ArmrCode code) {
        final List<String> importsList = new ArrayList<>();
        if (code.getImports() != null) {
            ArmrObjectIterator it = code.getImports().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
                importsList.add(it.next().toString());
            }
        }

        return new CodeBlock(
                code.getLanguage().toString(),
                importsList.toArray(new String[0]),
                code.getSourceCode().toString());
    }

    /**
     * Reads the occurrence numbers into an array sized from the list and sorts it, e.g. 5, 2, 8
     * become [2, 5, 8]; with none it returns an empty array, which the occurrence checks treat as
     * a special case.
     */
    private int[] fetchSortedOccurences(final ArmrLocation location) {
        if (location != null && !ArmrPrimitives.toJavaBoolean(location.getOccurrences().isEmpty())) {
            int[] occurrences = new int[ArmrPrimitives.toJavaInt(location.getOccurrences().size())];
            final ArmrObjectIterator it = location.getOccurrences().getObjectIterator();
            for (int i = 0; i < occurrences.length; ++i) {
                occurrences[i] = ArmrPrimitives.toJavaInt((ArmrInteger) it.next());
            }
            Arrays.sort(occurrences);
            return occurrences;
        }
        return new int[0];
    }

    /**
     * Returns an immutable empty list when the function lists no checksums, otherwise the string
     * form of each entry in list order.
     */
    private static List<String> fetchChecksums(final ArmrPatch patch) {
        final ArmrList checksumsArmrList = patch.getFunction().getChecksums();
        if (checksumsArmrList == null || ArmrPrimitives.toJavaBoolean(checksumsArmrList.isEmpty())) {
            return Collections.emptyList();
        }

        final ArrayList<String> checksums = new ArrayList<String>();
        final ArmrObjectIterator it = checksumsArmrList.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
            checksums.add(ArmrInterpreterUtils.findFirstArmrString(it.next()).toString());
        }
        return checksums;
    }

    /**
     * Saves the given code block, assuming it's a Java code block
     * @param block the block to save
     */
    private void saveJavaCodeBlock(final CodeBlock block) {
        // The language is compared with ArmrGeneralConstants.JAVA_KEY ignoring case; any other
        // language leaves javaCodeBlock null, and PatchRuleStorage.addRule then rejects the rule.
        if (block != null && block.getLanguage().equalsIgnoreCase(ArmrGeneralConstants.JAVA_KEY.toString())) {
            this.javaCodeBlock = block;
        }
    }

    @Override
    public String toString() {
        return "PatchInfo[" + locationToString() + "@" +
                patchRule.getFunction().getFunctionName() + "]";
    }

    /**
     * Builds text such as CALL:a/B.run(I)V or LINE:12; the offset is printed only for the two
     * offset types and only when no class name is set.
     */
    private String locationToString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(type);
        if (className != null) {
            builder.append(":").append(className);
            if (methodName != null) {
                builder.append(".").append(methodName);
            }
            if (desc != null) {
                builder.append(desc);
            }
        } else if (type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE) {
            builder.append(":").append(offset);
        }
        return builder.toString();
    }
    @Override
    public boolean hasJavaCodeBlock() {
        return javaCodeBlock != null;
    }
    @Override
    public CompileResult compile(final ClassLoaderReference loader, final byte[] currentClass) {
        if (!hasJavaCodeBlock()) {
            return CompileResult.FAILED;
        }
        final CodeImpl codeImpl = javaCodeBlock.compile(
                logger, patchRule, loader, patchRule.getFunction().getFunctionName().toString(), currentClass);
        if (codeImpl == null) {
            return CompileResult.FAILED;
        }
        // The rule and logger are attached before the trampoline is installed, so the installed
        // object already carries them.
        codeImpl.patchRule = patchRule;
        codeImpl.logger = logger;

        final long patchKey = CodeBlockTrampoline.nextPatchKey();
        final Throwable error = CodeBlockTrampoline.installTrampoline(patchKey, codeImpl);
        if (error != null) {
            VMLog.error(LogCategory.RECOMPILER, "Compilation failed or failed to install trampoline", error);
            return CompileResult.FAILED;
        }
        return new CompileResult(patchKey);
    }

    @Override
    public ArmrApp getApp() {
        return patchRule.getApp();
    }
    @Override
    public ArmrPatch getArmrPatchRef() {
        return this.patchRule;
    }

    @Override
    public String getRuleName() {
        return this.ruleName;
    }

    @Override
    public ArmrPatchType getType() {
        return this.type;
    }

    @Override
    public String getClassNameOfLocation() {
        return this.className;
    }

    @Override
    public boolean matches(final ArmrPatchType type) {
        // Only ENTRY and EXIT patches answer this overload; any other type returns false even when
        // the argument equals it.
        if (this.type != ArmrPatchType.ENTRY && this.type != ArmrPatchType.EXIT) {
            return false;
        }
        return this.type == type;
    }

    @Override
    public boolean matches(final ArmrPatchType type, final String className, final String methodName) {
        // Field-access types have no descriptor, so matchSignature gets null, which equals the
        // desc left null by the constructor.
        if (this.type != ArmrPatchType.READSITE &&
                this.type != ArmrPatchType.READ && this.type != ArmrPatchType.READRETURN &&
                this.type != ArmrPatchType.WRITESITE &&
                this.type != ArmrPatchType.WRITE && this.type != ArmrPatchType.WRITERETURN) {
            return false;
        }
        return matchSignature(type, className, methodName, null);
    }

    @Override
    public boolean matches(final ArmrPatchType type, final String className, final String methodName,
                           final String desc) {
        if (this.type != ArmrPatchType.CALLSITE &&
                this.type != ArmrPatchType.CALL && this.type != ArmrPatchType.CALLRETURN) {
            return false;
        }
        return matchSignature(type, className, methodName, desc);
    }

    private boolean matchSignature(final ArmrPatchType type, final String className, final String methodName,
                                   final String desc) {
        // The type must be identical and all three parts equal, with null counting as equal to
        // null.
        if (this.type == type) {
            return ObjectsUtils.equals(this.className, className) && ObjectsUtils.equals(this.methodName, methodName) &&
                    ObjectsUtils.equals(this.desc, desc);
        }
        return false;
    }

    @Override
    public boolean matches(final ArmrPatchType type, final int offset) {
        // Offsets are compared only for INSTRUCTION and LINE patches, and the type must also be
        // the same one.
        if (this.type != ArmrPatchType.INSTRUCTION && this.type != ArmrPatchType.LINE) {
            return false;
        }
        return this.type == type && this.offset == offset;
    }

    @Override
    public List<String> getChecksums() {
        return this.checksums;
    }
    @Override
    public int[] getOccurrences() {
        return this.occurrences;
    }
    @Override
    public int hashCode() {
        return hashCode;
    }
    @Override
    public boolean equals(final Object other) {
        // Equality ignores location and code and compares only the wrapped rule.
        if (!(other instanceof PatchInfo)) {
            return false;
        }
        final PatchInfo otherPatch = (PatchInfo) other;
        return ObjectsUtils.equals(this.patchRule, otherPatch.patchRule);
    }

    /**
     * Determines if the patch contains the occurrence in the occurrence array it holds
     * @param occurrence the integer to check if it exists
     * @return true if the occurrence is found in the patch's occurrences array, or if the patch has no occurrences
     */
    @Override
    public boolean containsOccurrence(final int occurrence) {
        // No listed occurrences means the patch applies on every occurrence.
        if (occurrences.length == 0) {
            return true;
        }
        // Binary search is valid because the array was sorted at construction; with [2, 5, 8], a
        // count of 5 gives a non-negative index and 6 a negative one.
        final int sought = Arrays.binarySearch(this.occurrences, occurrence);
        return sought >= 0;
    }

    /**
     * Determines if there are any occurrences in the patch which are less than or equal to the given occurrence value.
     * @param occurrence the maximum number to inspect - any occurrence with a value greater than it will evaluate to
     *                   false, even if the patch contains a larger occurrence value
     * @return true if there is at least one occurrence in the array that is less than or equal to the given one
     */
    @Override
    public boolean containsOccurrencesLessThanOrEqualTo(int occurrence) {
        // Unlike containsOccurrence, an empty array answers false here.
        if (occurrences.length == 0) {
            return false;
        }
        // The first element is the smallest, so one comparison suffices: with [3, 7], 2 gives
        // false and 4 gives true.
        return occurrences[0] <= occurrence;
    }

}
