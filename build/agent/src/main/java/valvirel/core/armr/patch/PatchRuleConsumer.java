package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatchType;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.PatchTrampoline;

/**
 * Recompiles the methods that PATCH rules target so that their patches run at their locations:
 * the start of the method (ENTRY), each return (EXIT), around a call (CALL before it, CALLSITE in
 * place of it, CALLRETURN after it) or a field read or write (READ, READSITE, READRETURN and the
 * WRITE forms), when an exception of a class leaves the method (ERROR), and at the start of a
 * source line or before a bytecode offset (LINE, INSTRUCTION).
 * <p/>
 * At each location the variables (the object and the parameters in their local slots, or at a
 * line or instruction every live local) and the operands are saved into a frame, the compiled
 * patch runs on the frame through {@link PatchTrampoline}, and then either the value the patch
 * returned is returned at once (at a SITE location: takes the place of the access), or the
 * (possibly changed) values are put back and the method goes on. The operands are the values the
 * access takes, the receiver first (operand 0, the this operand), or for EXIT and the RETURN forms
 * the value that the method or the access gives, or for ERROR the exception.
 */
public final class PatchRuleConsumer extends MethodConsumer implements Opcodes {

    private static final String TRAMPOLINE = PatchTrampoline.class.getName().replace('.', '/');
    private static final String OBJECT = "Ljava/lang/Object;";
    private static final String THROWABLE = "java/lang/Throwable";

    /** Extra operand stack the injected code needs on top of what the method uses. */
    private static final int TEMP_STACK = 6;

    private ArmrLogger logger;
    /** The patches of this class that match its checksum. */
    private ClassPatchAccessor patches;
    private PatchController patchController;
    private PatchOccurrencesController occurrencesController;
    /** Compilation results by patch; a class compiles each of its patches at most once. */
    private Map<Patch, CompileResult> compiled;
    /**
     * Patches that can't run where they are (more variables than a frame holds, in place of a
     * constructor call), reported once per class.
     */
    private Set<Patch> unsupported;

    /** The patches of the method being visited; null if it has none. */
    private List<Patch> methodPatches;
    private boolean isStatic;
    private boolean isConstructor;
    /**
     * False in a constructor until its super (or this) constructor call: until then 'this' is left
     * out of the frames and a patch can't return from the method.
     */
    private boolean thisReady;
    /** LINE patches of the line that starts at the next instruction. */
    private List<Patch> linePatches;
    /** ERROR patches of the method, run by one handler around the code from thisReady on. */
    private List<Patch> errorPatches;
    private Label errorStart;
    private Label errorEnd;
    private Label errorHandler;
    private boolean errorRangeOpen;
    /** The locals of the method's entry with 'this' initialized, and the exception on the stack. */
    private MethodInjector.Frame handlerFrame;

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
        thisReady = !isConstructor;
        linePatches = null;
        errorPatches = null;
        errorRangeOpen = false;
        return false;
    }

    @Override
    public boolean consumeCode() {
        if (methodPatches == null) {
            return false;
        }
        errorPatches = patchesOf(ArmrPatchType.ERROR);
        if (!errorPatches.isEmpty()) {
            // Given before the code starts, the block goes last in the exception table: it gets
            // only what the method's own handlers don't catch.
            handlerFrame = getInjector().saveFrame(null);
            if (isConstructor && handlerFrame.localCount > 0) {
                handlerFrame.locals[0] = getClassName();
            }
            handlerFrame.stack = new Object[] {THROWABLE};
            handlerFrame.stackCount = 1;
            errorStart = new Label();
            errorEnd = new Label();
            errorHandler = new Label();
            getInjector().visitTryCatchBlock(errorStart, errorEnd, errorHandler, null);
        }
        for (Patch patch : patchesOf(ArmrPatchType.ENTRY)) {
            run(patch, false);
        }
        return false;
    }

    /**
     * Before each instruction of the method: opens the range of the ERROR patches once 'this' is
     * ready, and runs the LINE patches of a line that starts here and the INSTRUCTION patches of
     * its offset.
     */
    @Override
    public boolean consumeInstructions() {
        if (methodPatches == null) {
            return false;
        }
        if (!errorPatches.isEmpty() && !errorRangeOpen && thisReady) {
            getInjector().visitLabel(errorStart);
            errorRangeOpen = true;
        }
        if (linePatches != null) {
            for (Patch patch : linePatches) {
                run(patch, true);
            }
            linePatches = null;
        }
        for (Patch patch : methodPatches) {
            if (patch.matches(ArmrPatchType.INSTRUCTION, getCurrentInstruction())) {
                run(patch, true);
            }
        }
        return false;
    }

    // Events that are not instructions: no patch runs at them.

    @Override
    public boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        return false;
    }

    @Override
    public boolean consumeLabel(Label label) {
        return false;
    }

    @Override
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        return false;
    }

    @Override
    public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        return false;
    }

    /**
     * A line's patches run before its first instruction, after the stack map frame of its label.
     */
    @Override
    public boolean consumeLineNumber(int line, Label start) {
        if (methodPatches != null) {
            for (Patch patch : methodPatches) {
                if (patch.matches(ArmrPatchType.LINE, line)) {
                    if (linePatches == null) {
                        linePatches = new ArrayList<Patch>();
                    }
                    linePatches.add(patch);
                }
            }
        }
        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        consumeInstructions();
        if (methodPatches != null && opcode >= IRETURN && opcode <= RETURN) {
            for (Patch patch : patchesOf(ArmrPatchType.EXIT)) {
                runAfter(patch, Type.getReturnType(methodDesc));
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        consumeInstructions();
        if (methodPatches == null) {
            return false;
        }
        List<Patch> before = new ArrayList<Patch>();
        List<Patch> site = new ArrayList<Patch>();
        List<Patch> after = new ArrayList<Patch>();
        for (Patch patch : methodPatches) {
            if (patch.matches(ArmrPatchType.CALL, owner, name, desc)) {
                before.add(patch);
            } else if (patch.matches(ArmrPatchType.CALLSITE, owner, name, desc)) {
                // An object whose constructor call is left out stays uninitialized.
                if ("<init>".equals(name)) {
                    reportUnsupported(patch);
                } else {
                    site.add(patch);
                }
            } else if (patch.matches(ArmrPatchType.CALLRETURN, owner, name, desc)) {
                after.add(patch);
            }
        }
        Type[] arguments = Type.getArgumentTypes(desc);
        Label end = runBefore(before, site, opcode != INVOKESTATIC ? owner : null, arguments, Type.getReturnType(desc));
        if (!thisReady && opcode == INVOKESPECIAL && "<init>".equals(name)) {
            // The super (or this) constructor call is the one on uninitializedThis, not one on an
            // object of the class or the superclass made for its arguments; where the frame is not
            // known, the first of the superclass or the class.
            Object receiver = receiver(arguments.length, null);
            thisReady = receiver != null ? receiver == UNINITIALIZED_THIS
                    : owner.equals(getSuperclassName()) || owner.equals(getClassName());
        }
        if (end == null && after.isEmpty()) {
            return false;
        }
        getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
        runAfter(end, after, Type.getReturnType(desc));
        return true;
    }

    @Override
    public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
        consumeInstructions();
        if (methodPatches == null) {
            return false;
        }
        boolean read = opcode == GETFIELD || opcode == GETSTATIC;
        List<Patch> before = new ArrayList<Patch>();
        List<Patch> site = new ArrayList<Patch>();
        List<Patch> after = new ArrayList<Patch>();
        for (Patch patch : methodPatches) {
            if (patch.matches(read ? ArmrPatchType.READ : ArmrPatchType.WRITE, owner, name)) {
                before.add(patch);
            } else if (patch.matches(read ? ArmrPatchType.READSITE : ArmrPatchType.WRITESITE, owner, name)) {
                site.add(patch);
            } else if (patch.matches(read ? ArmrPatchType.READRETURN : ArmrPatchType.WRITERETURN, owner, name)) {
                after.add(patch);
            }
        }
        Type field = Type.getType(desc);
        Label end = runBefore(before, site, opcode == GETFIELD || opcode == PUTFIELD ? owner : null,
                read ? new Type[0] : new Type[] {field}, read ? field : Type.VOID_TYPE);
        if (end == null && after.isEmpty()) {
            return false;
        }
        getInjector().visitFieldInsn(opcode, owner, name, desc);
        runAfter(end, after, read ? field : Type.VOID_TYPE);
        return true;
    }

    /**
     * Ends the range of the ERROR patches and writes its handler: the patches whose class the
     * exception has run on it (operand 0); then the exception, as the patches leave it, is thrown
     * on.
     */
    @Override
    public boolean consumeMaxs(int maxStack, int maxLocals) {
        linePatches = null;
        if (errorRangeOpen) {
            getInjector().visitLabel(errorEnd);
            getInjector().visitSavedFrame(handlerFrame, errorHandler);
            getInjector().allocTempStack(TEMP_STACK);
            for (Patch patch : errorPatches) {
                // [exception] stays [exception]
                getInjector().visitInsn(DUP);
                getInjector().visitLdcInsn(patch.getClassNameOfLocation().replace('/', '.'));
                invoke("isError", "(L" + THROWABLE + ";Ljava/lang/String;)Z");
                Label other = new Label();
                getInjector().visitJumpInsn(IFEQ, other);
                MethodInjector.Frame frame = getInjector().saveFrame(null);
                runAfter(patch, Type.getObjectType(THROWABLE));
                getInjector().visitSavedFrame(frame, other);
            }
            getInjector().visitInsn(ATHROW);
        }
        return false;
    }

    private List<Patch> patchesOf(ArmrPatchType type) {
        List<Patch> list = new ArrayList<Patch>();
        for (Patch patch : methodPatches) {
            if (patch.getType() == type) {
                list.add(patch);
            }
        }
        return list;
    }

    private void reportUnsupported(Patch patch) {
        if (unsupported.add(patch)) {
            logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "patch type " + patch.getType() + " is not supported here");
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
     * Before an access (a call or a field instruction) that takes a receiver (when owner is given)
     * and the values given: moves them into temporaries, runs the patches before the access and
     * then those in place of it on them, and puts them back on the stack.
     *
     * @return the label after the access where a patch in place of it goes on with its returned
     *         value, or null when there is none
     */
    private Label runBefore(List<Patch> before, List<Patch> site, String owner, Type[] values, Type result) {
        if (before.isEmpty() && site.isEmpty()) {
            return null;
        }
        Type[] types = values;
        int first = 0;
        if (owner != null) {
            // The receiver as the code has it typed (the current class for a super or protected
            // call); one not initialized yet stays out of the frame.
            Object receiver = receiver(values.length, owner);
            first = receiver instanceof String ? 0 : 1;
            types = new Type[values.length + 1];
            types[0] = Type.getObjectType(receiver instanceof String ? (String) receiver : owner);
            System.arraycopy(values, 0, types, 1, values.length);
        }
        int[] temps = new int[types.length];
        int size = 0;
        for (int i = 0; i < types.length; i++) {
            temps[i] = size;
            size += types[i].getSize();
        }
        int firstTemp = getInjector().allocTempVariables(size);
        for (int i = types.length - 1; i >= 0; i--) {
            temps[i] += firstTemp;
            getInjector().injectVarInsn(types[i].getOpcode(ISTORE), temps[i]);
        }
        boolean thisOperand = owner != null && first == 0;
        for (Patch patch : before) {
            run(patch, false, types, temps, first, thisOperand, null, null);
        }
        Label end = site.isEmpty() ? null : new Label();
        for (Patch patch : site) {
            run(patch, false, types, temps, first, thisOperand, result, end);
        }
        for (int i = 0; i < types.length; i++) {
            getInjector().injectVarInsn(types[i].getOpcode(ILOAD), temps[i]);
        }
        return end;
    }

    /**
     * The receiver of an access that takes the number of values given, as the code has it typed: a
     * class name, or UNINITIALIZED_THIS or the label of its 'new' for an object not initialized yet;
     * the value given where the frame is not known.
     */
    private Object receiver(int values, Object unknown) {
        MethodInjector.Frame frame = getInjector().saveFrame(null);
        return frame.stackCount > values ? frame.stack[frame.stackCount - 1 - values] : unknown;
    }

    /**
     * After an access: places the label where patches in place of it go on, then runs the patches
     * after it on what it gave.
     */
    private void runAfter(Label end, List<Patch> after, Type result) {
        if (end != null) {
            getInjector().visitSavedFrame(getInjector().saveFrame(null), end);
        }
        for (Patch patch : after) {
            runAfter(patch, result);
        }
    }

    /**
     * Runs a patch with the value on the stack (none for void) as its operand 0.
     */
    private void runAfter(Patch patch, Type value) {
        if (value.getSort() == Type.VOID) {
            run(patch, false);
            return;
        }
        int temp = getInjector().allocTempVariables(value.getSize());
        getInjector().injectVarInsn(value.getOpcode(ISTORE), temp);
        run(patch, false, new Type[] {value}, new int[] {temp}, 0, false, null, null);
        getInjector().injectVarInsn(value.getOpcode(ILOAD), temp);
    }

    private void run(Patch patch, boolean liveLocals) {
        run(patch, liveLocals, new Type[0], new int[0], 0, false, null, null);
    }

    /**
     * Runs a patch on a frame of the variables and of the operands held in the temporaries given:
     * operand 0 is the first (the top slot), the next ones go down. Then what the patch changed is
     * put back.
     *
     * @param liveLocals whether the variables are the live locals (where their types are known),
     *        or the object and the parameters
     * @param first 1 when the first value is a receiver not initialized yet, kept out of the frame
     * @param thisOperand whether the first value is a receiver in the frame (the this operand)
     * @param siteResult for a patch in place of an access, the type of what the access gives: a
     *        value the patch returns goes on at siteEnd in its place; null: the method returns it
     */
    private void run(Patch patch, boolean liveLocals, Type[] types, int[] temps, int first, boolean thisOperand,
                     Type siteResult, Label siteEnd) {
        Type[] variables = liveLocals ? liveLocals() : null;
        boolean inferred = variables != null;
        if (variables == null) {
            variables = parameters();
        }
        int vars = variables.length;
        if (vars > 0xff) {
            reportUnsupported(patch);
            return;
        }
        CompileResult compiledPatch = compiledPatchFor(patch);
        if (compiledPatch == null) {
            return;
        }
        int operandSlots = 0;
        for (int i = first; i < types.length; i++) {
            operandSlots += types[i].getSize();
        }
        int info = vars | (!isStatic && thisReady ? FrameImpl.HAS_THIS_REF_VARIABLE : 0)
                | (thisOperand ? FrameImpl.HAS_THIS_REF_OPERAND : 0);
        getInjector().allocTempStack(TEMP_STACK);
        pushInt(info);
        pushInt(operandSlots);
        invoke("allocFrame", "(II)" + OBJECT);
        // a 2-slot operand is saved at its upper slot
        for (int i = first, slot = vars + operandSlots - 1; i < types.length; slot -= types[i++].getSize()) {
            saveLocal(types[i], temps[i], slot);
        }
        for (int slot = 0; slot < vars; slot++) {
            if (variables[slot] != null) {
                saveLocal(variables[slot], slot, slot);
            }
        }
        getInjector().visitLdcInsn(Long.valueOf(compiledPatch.getPatchKey()));
        invoke("run", "(" + OBJECT + "J)" + OBJECT);
        if (siteResult != null || thisReady) {
            MethodInjector.Frame frame = getInjector().saveFrame(null);
            getInjector().visitInsn(DUP);
            invoke("isReturned", "(" + OBJECT + ")Z");
            Label notReturned = new Label();
            getInjector().visitJumpInsn(IFEQ, notReturned);
            if (siteResult != null) {
                pushReturned(siteResult);
                getInjector().visitJumpInsn(GOTO, siteEnd);
            } else {
                Type returnType = Type.getReturnType(methodDesc);
                pushReturned(returnType);
                getInjector().visitInsn(returnType.getOpcode(IRETURN));
            }
            getInjector().visitSavedFrame(frame, notReturned);
        }
        for (int i = first, slot = vars + operandSlots - 1; i < types.length; slot -= types[i++].getSize()) {
            getInjector().visitInsn(DUP);
            pushInt(slot);
            restore(types[i]);
            getInjector().injectVarInsn(types[i].getOpcode(ISTORE), temps[i]);
        }
        // 'this' is never replaced
        for (int slot = isStatic ? 0 : 1; slot < vars; slot++) {
            if (variables[slot] != null) {
                restoreVariable(variables[slot], slot, inferred);
            }
        }
        invoke("deallocFrame", "(" + OBJECT + ")V");
    }

    /**
     * The variables of the frame by local slot: 'this' (once it is ready) and the parameters;
     * null where a slot is not saved.
     */
    private Type[] parameters() {
        List<Type> variables = new ArrayList<Type>();
        if (!isStatic) {
            variables.add(thisReady ? Type.getObjectType(getClassName()) : null);
        }
        for (Type type : Type.getArgumentTypes(methodDesc)) {
            addVariable(variables, type);
        }
        return variables.toArray(new Type[0]);
    }

    /**
     * The variables of the frame by local slot: the method's own locals that hold a value here,
     * typed as the code has them; null where the types are not known.
     */
    private Type[] liveLocals() {
        MethodInjector.Frame frame = getInjector().saveFrame(null);
        if (frame.localCount == 0) {
            return null;
        }
        int maxLocals = getClassReader().getMaxLocals(getCurrentMethod());
        List<Type> variables = new ArrayList<Type>();
        for (int i = 0; i < frame.localCount && variables.size() < maxLocals; i++) {
            Object local = frame.locals[i];
            addVariable(variables, local == INTEGER ? Type.INT_TYPE : local == FLOAT ? Type.FLOAT_TYPE
                    : local == LONG ? Type.LONG_TYPE : local == DOUBLE ? Type.DOUBLE_TYPE
                    : local instanceof String ? Type.getObjectType((String) local) : null);
        }
        if (!isStatic && !thisReady) {
            variables.set(0, null);
        }
        return variables.toArray(new Type[0]);
    }

    private static void addVariable(List<Type> variables, Type type) {
        variables.add(type);
        if (type != null && type.getSize() == 2) {
            variables.add(null);
        }
    }

    /**
     * [frame] stays [frame]. A live local of a reference type gets the frame's value back only
     * when the value is of that type (or null), as the run-time inference of the frame tells.
     */
    private void restoreVariable(Type type, int slot, boolean inferred) {
        Label other = null;
        MethodInjector.Frame frame = null;
        if (inferred && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
            getInjector().visitInsn(DUP);
            pushInt(slot);
            invoke("inferVariable", "(" + OBJECT + "I)" + OBJECT);
            getInjector().visitLdcInsn(type);
            invoke("inferType", "(" + OBJECT + "Ljava/lang/Class;)" + OBJECT);
            invoke("inference", "(" + OBJECT + ")I");
            other = new Label();
            getInjector().visitJumpInsn(IFNE, other);
            frame = getInjector().saveFrame(null);
        }
        getInjector().visitInsn(DUP);
        pushInt(slot);
        restore(type);
        getInjector().injectVarInsn(type.getOpcode(ISTORE), slot);
        if (other != null) {
            getInjector().visitSavedFrame(frame, other);
        }
    }

    /**
     * [frame] -> [value]: the value the patch returned, as the type given (nothing for void); the
     * frame is done with.
     */
    private void pushReturned(Type type) {
        if (type.getSort() != Type.VOID) {
            getInjector().visitInsn(DUP);
            invoke("return" + kind(type), "(" + OBJECT + ")" + primitiveOrObject(type));
            checkCast(type);
            swapUnderFrame(type);
        }
        invoke("deallocFrame", "(" + OBJECT + ")V");
    }

    /**
     * [frame] stays [frame]: the local is saved into the frame slot given.
     */
    private void saveLocal(Type type, int local, int slot) {
        getInjector().injectVarInsn(type.getOpcode(ILOAD), local);
        swapUnderFrame(type);
        pushInt(slot);
        invoke("save" + kind(type), "(" + primitiveOrObject(type) + OBJECT + "I)" + OBJECT);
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
     * [frame, slot] -> [frame, value]
     */
    private void restore(Type type) {
        invoke("restore" + kind(type), "(" + OBJECT + "I)" + primitiveOrObject(type));
        checkCast(type);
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
