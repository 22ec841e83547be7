package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatchType;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.PatchTrampoline;

/**
 * Recompiles the methods that PATCH rules target so that their patches run: an ENTRY patch at the
 * start of the method, an EXIT patch before each return. At each such point the parameters (and
 * the returned value) are saved into a frame, the compiled patch runs on the frame through
 * {@link PatchTrampoline}, and then either the value the patch returned is returned at once, or
 * the (possibly changed) values are restored and the method goes on.
 */
public final class PatchRuleConsumer extends MethodConsumer implements Opcodes {

    private static final String TRAMPOLINE = PatchTrampoline.class.getName().replace('.', '/');
    private static final String OBJECT = "Ljava/lang/Object;";

    /** Extra operand stack the injected code needs on top of what the method uses. */
    private static final int TEMP_STACK = 6;

    private ArmrLogger logger;
    /** The patches of this class that match its checksum. */
    private ClassPatchAccessor patches;
    private PatchController patchController;
    private PatchOccurrencesController occurrencesController;
    /** Compilation results by patch; a class compiles each of its patches at most once. */
    private Map<Patch, CompileResult> compiled;
    /** Patches of a type this consumer does not apply, reported once per class. */
    private Set<Patch> unsupported;

    /** The patches of the method being visited; null if it has none. */
    private List<Patch> methodPatches;
    private boolean isStatic;
    private boolean isConstructor;

    private PatchRuleConsumer(ReentrantClassVisitor visitor, ClassPatchAccessor patches, ArmrLogger logger) {
        super(visitor);
        this.logger = logger;
        this.patches = patches;
        this.patchController = new PatchController(logger);
        this.occurrencesController = new PatchOccurrencesController(patches, logger);
        this.patchController.registerOccurrencesController(this.occurrencesController);
        this.compiled = new HashMap<Patch, CompileResult>();
        this.unsupported = new HashSet<Patch>();
    }

    private static PatchRuleStorage getStorage() {
        return (PatchRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PATCH);
    }

    @Override
    public boolean visitClass(ClassFileInfo file) {
        PatchRuleStorage storage = getStorage();
        if (storage == null) {
            return false;
        }
        String slashName = file.getName();
        // The agent's own classes are never patched.
        return slashName != null && !slashName.startsWith("valvirel/")
                && !storage.getPatchesForClass(slashName).isEmpty();
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
        PatchRuleStorage storage = getStorage();
        if (storage == null || !visitClass(visitor.getClassFileInfo())) {
            return null;
        }
        String slashName = visitor.getClassName();
        ArmrLogger storageLogger = storage.getLogger();
        PatchChecksumController checksumController = new PatchChecksumController(slashName,
                visitor.getClassFileInfo().getBytesTrimmed(), storage.getPatchesForClass(slashName), storageLogger);
        ClassPatchAccessor applicable = checksumController.getPatchesToApplyByChecksum();
        checksumController.logNonLinkedPatches();
        if (applicable.isEmpty()) {
            return null;
        }
        return new PatchRuleConsumer(visitor, applicable, storageLogger);
    }

    @Override
    public void visitClassEnd() {
        if (patchController != null) {
            patchController.logNonLinkedPatches();
        }
        super.visitClassEnd();
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        super.consumeMethod(access, name, desc, signature, exceptions);
        methodPatches = null;
        if ((access & (ACC_ABSTRACT | ACC_NATIVE)) == 0) {
            methodPatches = patches.getPatchesForMember(toMemberInfo(name, desc));
        }
        isStatic = (access & ACC_STATIC) != 0;
        isConstructor = "<init>".equals(name);
        return false;
    }

    @Override
    public boolean consumeCode() {
        if (methodPatches != null) {
            for (Patch patch : methodPatches) {
                if (patch.getType() == ArmrPatchType.ENTRY) {
                    applyAtEntry(patch);
                } else if (patch.getType() != ArmrPatchType.EXIT && patch.getType() != ArmrPatchType.CALL) {
                    reportUnsupported(patch);
                }
            }
        }
        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        if (methodPatches != null && opcode >= IRETURN && opcode <= RETURN) {
            for (Patch patch : methodPatches) {
                if (patch.matches(ArmrPatchType.EXIT)) {
                    applyAtExit(patch);
                }
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (methodPatches != null) {
            for (Patch patch : methodPatches) {
                if (patch.matches(ArmrPatchType.CALL, owner, name, desc)) {
                    applyAtCall(patch, desc);
                }
            }
        }
        return false;
    }

    private void reportUnsupported(Patch patch) {
        if (unsupported.add(patch)) {
            logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "patch type " + patch.getType() + " is not supported");
        }
    }

    /**
     * Counts the occurrence and compiles the patch once.
     *
     * @return the compiled patch, or null if it does not apply here
     */
    private CompileResult compiledPatchFor(Patch patch) {
        occurrencesController.seenPatch(patch);
        if (!occurrencesController.matchesOccurrence(patch)) {
            return null;
        }
        CompileResult result = compiled.get(patch);
        if (result == null) {
            result = patch.compile(getReentrantClass().getClassLoaderReference(), getClassFileInfo().getBytesTrimmed());
            compiled.put(patch, result);
        }
        if (result.hasCompilationErrors()) {
            return null;
        }
        patchController.markApplied(patch);
        return result;
    }

    /**
     * The variable part of the frame holds the parameters (and this) in their local slots.
     *
     * @param withThis whether 'this' is saved in the frame
     * @return the variable info for allocFrame, or -1 if the parameters don't fit in a frame
     */
    private int variableInfo(boolean withThis) {
        int slots = isStatic ? 0 : 1;
        for (Type type : Type.getArgumentTypes(methodDesc)) {
            slots += type.getSize();
        }
        if (slots > 0xff) {
            return -1;
        }
        return (isStatic || !withThis) ? slots : (slots | FrameImpl.HAS_THIS_REF_VARIABLE);
    }

    /**
     * The compiled patch, or null when the frame's variables can't be described (reported as an
     * unsupported patch) or the patch did not compile.
     */
    private CompileResult compiledPatchFor(Patch patch, int info) {
        if (info < 0) {
            reportUnsupported(patch);
            return null;
        }
        return compiledPatchFor(patch);
    }

    private void applyAtEntry(Patch patch) {
        // 'this' of a constructor is not initialized at entry, so it is left out of the frame.
        int info = variableInfo(!isConstructor);
        CompileResult compiledPatch = compiledPatchFor(patch, info);
        if (compiledPatch == null) {
            return;
        }
        getInjector().allocTempStack(TEMP_STACK);
        allocFrame(info, 0);
        saveParameters(!isConstructor);
        runAndReturnIfReturned(compiledPatch.getPatchKey());
        restoreParameters();
        getInjector().visitInsn(POP);
    }

    private void applyAtExit(Patch patch) {
        int info = variableInfo(true);
        CompileResult compiledPatch = compiledPatchFor(patch, info);
        if (compiledPatch == null) {
            return;
        }
        Type returnType = Type.getReturnType(methodDesc);
        int operandSlots = returnType.getSize();
        int returnSlot = (info & 0xff) + operandSlots - 1;
        getInjector().allocTempStack(TEMP_STACK);
        // [value] -> [value, frame] -> [frame]: the returned value is operand 0
        allocFrame(info, operandSlots);
        if (operandSlots > 0) {
            pushInt(returnSlot);
            invoke("save" + kind(returnType), "(" + primitiveOrObject(returnType) + OBJECT + "I)" + OBJECT);
        }
        saveParameters(true);
        runAndReturnIfReturned(compiledPatch.getPatchKey());
        if (operandSlots > 0) {
            // [frame] -> [frame, value] -> [value]
            restoreUnderFrame(returnType, returnSlot);
        }
        getInjector().visitInsn(POP);
    }

    /**
     * Runs the patch before a call: the call's arguments are its operands (the last one is
     * operand 0) and go to the call as the patch leaves them; a value the patch returns is
     * returned by the patched function.
     */
    private void applyAtCall(Patch patch, String callDesc) {
        int info = variableInfo(!isConstructor);
        CompileResult compiledPatch = compiledPatchFor(patch, info);
        if (compiledPatch == null) {
            return;
        }
        Type[] arguments = Type.getArgumentTypes(callDesc);
        int operandSlots = 0;
        for (Type type : arguments) {
            operandSlots += type.getSize();
        }
        int vars = info & 0xff;
        getInjector().allocTempStack(TEMP_STACK);
        int first = getInjector().allocTempVariables(operandSlots);
        // [arguments] -> []
        for (int i = arguments.length - 1, offset = operandSlots; i >= 0; i--) {
            offset -= arguments[i].getSize();
            getInjector().injectVarInsn(arguments[i].getOpcode(ISTORE), first + offset);
        }
        allocFrame(info, operandSlots);
        // a 2-slot operand is saved at its upper slot
        for (int i = 0, offset = 0; i < arguments.length; offset += arguments[i++].getSize()) {
            saveLocal(arguments[i], first + offset, vars + offset + arguments[i].getSize() - 1);
        }
        saveParameters(!isConstructor);
        runAndReturnIfReturned(compiledPatch.getPatchKey());
        // [frame] -> [arguments, frame]
        for (int i = 0, offset = 0; i < arguments.length; offset += arguments[i++].getSize()) {
            restoreUnderFrame(arguments[i], vars + offset + arguments[i].getSize() - 1);
        }
        getInjector().visitInsn(POP);
    }

    private void allocFrame(int variableInfo, int operandSlots) {
        pushInt(variableInfo);
        pushInt(operandSlots);
        invoke("allocFrame", "(II)" + OBJECT);
    }

    /**
     * [frame] stays [frame]: each parameter is saved into the frame slot of its local.
     */
    private void saveParameters(boolean withThis) {
        int slot = 0;
        if (!isStatic) {
            if (withThis) {
                saveLocal(Type.getObjectType("java/lang/Object"), 0);
            }
            slot = 1;
        }
        for (Type type : Type.getArgumentTypes(methodDesc)) {
            saveLocal(type, slot);
            slot += type.getSize();
        }
    }

    private void saveLocal(Type type, int slot) {
        saveLocal(type, slot, slot);
    }

    private void saveLocal(Type type, int local, int slot) {
        getInjector().injectVarInsn(type.getOpcode(ILOAD), local);
        swapUnderFrame(type);
        pushInt(slot);
        invoke("save" + kind(type), "(" + primitiveOrObject(type) + OBJECT + "I)" + OBJECT);
    }

    /**
     * [frame] -> [value, frame]: the value of the frame slot goes under the frame.
     */
    private void restoreUnderFrame(Type type, int slot) {
        getInjector().visitInsn(DUP);
        pushInt(slot);
        restore(type);
        swapUnderFrame(type);
    }

    /**
     * [frame, value] -> [value, frame]
     */
    private void swapUnderFrame(Type type) {
        if (type.getSize() == 1) {
            getInjector().visitInsn(SWAP);
        } else {
            getInjector().visitInsn(DUP2_X1);
            getInjector().visitInsn(POP2);
        }
    }

    /**
     * Puts back the parameters that the patch may have changed; 'this' is never replaced.
     */
    private void restoreParameters() {
        int slot = isStatic ? 0 : 1;
        for (Type type : Type.getArgumentTypes(methodDesc)) {
            getInjector().visitInsn(DUP);
            pushInt(slot);
            restore(type);
            getInjector().injectVarInsn(type.getOpcode(ISTORE), slot);
            slot += type.getSize();
        }
    }

    /**
     * [frame] -> [frame, value]
     */
    private void restore(Type type) {
        invoke("restore" + kind(type), "(" + OBJECT + "I)" + primitiveOrObject(type));
        checkCast(type);
    }

    /**
     * Runs the patch on [frame]. If the patch returned a value, the method returns it at once;
     * otherwise [frame] is left for the code that follows.
     */
    private void runAndReturnIfReturned(long key) {
        getInjector().visitLdcInsn(Long.valueOf(key));
        invoke("run", "(" + OBJECT + "J)" + OBJECT);
        getInjector().saveFrame();
        getInjector().visitInsn(DUP);
        invoke("isReturned", "(" + OBJECT + ")Z");
        Label notReturned = new Label();
        getInjector().visitJumpInsn(IFEQ, notReturned);
        Type returnType = Type.getReturnType(methodDesc);
        if (returnType.getSort() == Type.VOID) {
            getInjector().visitInsn(POP);
        } else {
            invoke("return" + kind(returnType), "(" + OBJECT + ")" + primitiveOrObject(returnType));
            checkCast(returnType);
        }
        getInjector().visitInsn(returnType.getOpcode(IRETURN));
        getInjector().visitSavedFrame(notReturned);
    }

    private void checkCast(Type type) {
        if ((type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
                && !"java/lang/Object".equals(type.getInternalName())) {
            getInjector().visitTypeInsn(CHECKCAST, type.getInternalName());
        }
    }

    private void invoke(String name, String desc) {
        getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE, name, desc, false);
    }

    private void pushInt(int value) {
        getInjector().visitLdcInsn(Integer.valueOf(value));
    }

    /**
     * @return the suffix of the trampoline methods for the type: Int, Long, Reference...
     */
    private static String kind(Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN: return "Boolean";
            case Type.BYTE: return "Byte";
            case Type.CHAR: return "Char";
            case Type.SHORT: return "Short";
            case Type.INT: return "Int";
            case Type.FLOAT: return "Float";
            case Type.LONG: return "Long";
            case Type.DOUBLE: return "Double";
            default: return "Reference";
        }
    }

    private static String primitiveOrObject(Type type) {
        return (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) ? OBJECT : type.getDescriptor();
    }
}
