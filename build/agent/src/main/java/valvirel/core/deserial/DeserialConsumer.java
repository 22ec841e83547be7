package valvirel.core.deserial;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * Recompiles calls to deserialization methods to add hooks around them.
 */
public final class DeserialConsumer extends MethodConsumer implements Opcodes {

    /** Methods hooked before they are called. */
    private static final String[] PRE_HOOKS = {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;",
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;",
    };
    
    /** Methods hooked after they return or throw. */
    private static final String[] POST_HOOKS = {
        "readObject()Ljava/lang/Object;",
        "readUnshared()Ljava/lang/Object;",
        "readLongUTF()Ljava/lang/String;",
        "readLine()Ljava/lang/String;",
        "readString(Z)Ljava/lang/String;",
        "readTypeString()Ljava/lang/String;",
        "readUTF()Ljava/lang/String;",
        "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;",
    };

    /** ObjectInputStream constructors whose stream argument is passed through the trampoline. */
    private static final String[] CONSTRUCTOR_HOOKS = 
    {
        "<init>(Ljava/io/InputStream;)V",
    };

    private DeserialConsumer(ReentrantClassVisitor visitor) {
        super(visitor);
    }

    @Override
    public boolean visitClass(ClassFileInfo file) {
        if (!SecureModules.DESERIAL.isEnabled()) {
            return false;
        }

        // must not recompile trampolines, since it would recurse to death as more trampolines are added
        String slashName = file.getName();
        
        // Class names here are slash-separated internal names, so the prefix has to end in "/" and
        // not ".".
        if (slashName.startsWith("valvirel/")) {
            return false;
        }

        // look for target methodrefs in the constant pool,
        // so we can ignore classes that don't reference any of them
        int count = file.getConstantPoolCount();
        // Constant pool index 0 is never used, so the scan starts at 1. Entries with no class name
        // are skipped before their name and descriptor are read.
        for (int i = 1; i < count; i++) {
            String className = file.getMethodrefClass(i);
            if (className == null) {
                continue;
            }
            
            String methodName = file.getMethodrefName(i);
            String desc = file.getMethodrefDescriptor(i);
            if (methodName != null
                    && desc != null
                    && isTargetMethod(className, methodName, desc))
            {
                return true;
            }
        }

        // no references to target methods in this class, skip it
        return false;
    }

    private static boolean isTargetMethod(String className, String methodName, String descriptor) {
        // Constructors count only when declared on ObjectInputStream. The read and resolveClass
        // entries match on name and descriptor alone, so any owner with the same signature is
        // selected too.
        if (className.equals("java/io/ObjectInputStream")
                && isTargetMethod(CONSTRUCTOR_HOOKS, methodName, descriptor))
        {
            return true;
        }
        if (!isTargetMethod(PRE_HOOKS, methodName, descriptor)
                && !isTargetMethod(POST_HOOKS, methodName, descriptor))
        {
            return false;
        }

        return true;
    }

    private static boolean isTargetMethod(String[] hooks, String name, String desc) {
        for (String trapped : hooks) {
            // Each hook string is the name followed directly by the descriptor. For example,
            // "readUTF" matches at offset 0 and "()Ljava/lang/String;" matches at offset 7 of
            // "readUTF()Ljava/lang/String;".
            if (trapped.regionMatches(0, name, 0, name.length())
                    && trapped.regionMatches(name.length(), desc, 0, desc.length()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
        // Null means no consumer for this class, so its methods are left as they are.
        if (!visitClass(visitor.getClassFileInfo())) {
            return null;
        }
        return new DeserialConsumer(visitor);
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        try {
            // The constructor path only wraps the stream argument and returns false, so the
            // original constructor call stays in place.
            if (owner.equals("java/io/ObjectInputStream")
                    && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc))
            {
                return injectConstructorHook();
            }

            // static calls are not hooked
            if (opcode == INVOKESTATIC) {
                return false;
            }

            // readObject, readUnshared and resolveClass are in both lists. They get the pre hook
            // first and then fall through to the post hook wrapping.
            if (isTargetMethod(PRE_HOOKS, name, desc)) {
                injectPreHook(opcode, name, desc);
            }

            if (!isTargetMethod(POST_HOOKS, name, desc)) {
                return false;
            }

            return injectPostHook(opcode, owner, name, desc);
        } catch (Throwable t) {
            VMLog.debugWithTrace(LogCategory.DESERIAL, t);

            BuiltInSelfTest.DE_ESCALATION.failIfEnabled(t);
            
            // prevent recompiling again
            DeserialBackend.DISABLED = true;

            // rethrow
            UnsafeUtils.throwException(t);
            // throwException rethrows even checked throwables, so this return is never reached. It
            // only satisfies Java's definite-return rule.
            return false; // unreachable
        }
    }

    private boolean injectConstructorHook() {
        // The InputStream argument is on top of the stack. This call replaces it with the stream
        // the trampoline returns, so the stack depth is unchanged and the constructor receives
        // that stream.
        getInjector().visitMethodInsn(
                INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                "java_io_ObjectInputStream",
                "(Ljava/io/InputStream;)Ljava/io/InputStream;",
                false);

        return false;
    }

    /**
     * Operand stack before instruction opcode execution:
     * <pre>
     * stack1 stack2 ... stackN ... opcode operand1 operand2 ... operandP ... -> ...
     * </pre>
     * Saves all operands in scratch space.
     * 
     * @return the index in scratch space of the first saved operand.
     */
    private int injectSaveAllOperands() {
        int opcodeOffset = getCurrentInstruction();
        int count = getDataFlowTable().getStackCount(opcodeOffset);
        // There is one slot per stack word plus one extra. injectPostHook keeps the caught
        // Throwable in the extra slot at startVarIndex + count.
        int startVarIndex = getInjector().allocTempVariables(count + 1);

        int varIndex = startVarIndex;
        for (int index = 0; index < count; index++)
        {
            // Stores pop the top first. So stackIndex runs from count - 1 down to 0: the top word
            // lands in startVarIndex and the bottom word in the highest slot.
            int stackIndex = count - index - 1;
            Type type = getDataFlowTable().getCommonStackType(opcodeOffset, stackIndex);
            if (type == null) {
                // start value, not reached by DataFlowVisitor
                type = Type.getObjectType("java/lang/Object");
            }
            else if (type == Type.VOID_TYPE) {
                // may be the second word of a long or double value

                // peek at next type to get a better type inference
                int nextStackIndex = count - (index + 1) - 1;
                if (nextStackIndex >= 0) {
                    type = getDataFlowTable().getCommonStackType(opcodeOffset, nextStackIndex);
                }

                // A long or double takes two words, and one LSTORE or DSTORE pops both. Example:
                // with stack [ref, long], count is 3. The long goes to start with size 2, index
                // skips its second word, and the ref goes to start + 2.
                if (type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE) {
                    index++; // skip forward
                }
                else {
                    // type is sort of unknown, the safest default is object
                    type = Type.getObjectType("java/lang/Object");
                }
            }

            getInjector().injectVarInsn(type.getOpcode(ISTORE), varIndex);
            varIndex += type.getSize();
        }

        // The stored sizes must add up to the word count, otherwise a type was misread and the
        // loads would use the wrong slots.
        if (varIndex != startVarIndex + count) {
            BuiltInSelfTest.RECOMPILER.fail(
                    "save of all operands failed, var index is '"
                        + varIndex + " when should be '" + (startVarIndex + count) + "'");
        }

        return startVarIndex;
    }

    private void injectLoadAllOperands(int startVarIndex) {
        injectLoadOperandsImpl(startVarIndex, 0, null, true);
    }

    /**
     * Pushes the saved operands that lie below the receiver and arguments
     * of the next instruction back on the operand stack.
     *
     * @param desc descriptor of the next instruction.
     */
    private void injectLoadOperandsTo(int startVarIndex, int opcode, String desc) {
        injectLoadOperandsImpl(startVarIndex, opcode, desc, false);
    }

    /**
     * Pushes the saved receiver and arguments of the next instruction
     * back on the operand stack.
     *
     * @param desc descriptor of the next instruction.
     */
    private void injectLoadOperandsFrom(int startVarIndex, int opcode, String desc) {
        injectLoadOperandsImpl(startVarIndex, opcode, desc, true);
    }

    /**
     * Pushes saved operands back on the operand stack: with includeDesc, those
     * of the next instruction (all of them when desc is null), otherwise those below them.
     *
     * @param desc descriptor of the next instruction.
     */
    private void injectLoadOperandsImpl(int startVarIndex, int opcode, String desc, boolean includeDesc) {
        int opcodeOffset = getCurrentInstruction();
        int count = getDataFlowTable().getStackCount(opcodeOffset);

        // this is the index in the operand stack
        // where the operands of the next instruction start
        int fromOperand = 0;
        if (desc != null) {
            // ASM packs the argument words, including one for the receiver, above the two low bits
            // that hold the return size. For example, an instance readString(Z) gives 2 words, so
            // fromOperand is count - 2.
            int descSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
            if (opcode == INVOKESTATIC) {
                descSlots--; // don't count self reference argument
            }
            fromOperand = count - descSlots;
        }

        // Loading goes bottom up, so it starts at the highest slot and mirrors the save order.
        int varIndex = startVarIndex + count;
        for (int index = 0; index < count;)
        {
            // types are used only for determining load opcodes
            Type type = getDataFlowTable().getCommonStackType(opcodeOffset, index);
            if (type == null) {
                // start value, not reached by DataFlowVisitor
                type = Type.getObjectType("java/lang/Object");
            }
            else if (type == Type.VOID_TYPE) {
                // Walking upward, a long or double is met at its first word and stepped over by
                // its size of 2. A VOID here is therefore an unpaired word, loaded as a reference
                // just as it was saved.
                type = Type.getObjectType("java/lang/Object");
            }

            varIndex -= type.getSize();

            if (!includeDesc && index < fromOperand
                    || includeDesc && index >= fromOperand)
            {
                getInjector().injectVarInsn(type.getOpcode(ILOAD), varIndex);
            }

            index += type.getSize();
        }

        if (varIndex != startVarIndex) {
            BuiltInSelfTest.RECOMPILER.fail(
                    "load of all operands failed, var index is '"
                        + varIndex + " when should be '" + startVarIndex + "'");
        }
    }

    private boolean injectPostHook(int opcode, String owner, String name, String desc) {

        // The receiver counts as one slot unless the call is static.
        int argSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == INVOKESTATIC) {
            argSlots--;
        }

        // room for the arguments plus the error and result values
        getInjector().allocTempStack(argSlots + 3);

        int savedFirstVar = injectSaveAllOperands();

        // Every stack word is in a local now, so this frame holds none of them. The handler below
        // reuses the frame with only the Throwable on its stack.
        MethodInjector.Frame frame = getInjector().saveFrame(null);

        // here starts the try-catch block
        Label start = new Label();
        Label end = new Label();
        Label handler = new Label();
        Label afterHook = new Label();
        // With a null type every Throwable is caught. The try covers both the original call and
        // the post hook call.
        getInjector().injectTryCatchBlock(start, end, handler, null /* all */);

        // run the instrumented method in the try block
        getInjector().visitLabel(start);
        // All words, including the caller's words below the call, are reloaded inside the try. A
        // handler starts with an empty stack and rebuilds those words from the locals.
        injectLoadAllOperands(savedFirstVar);
        getInjector().visitMethodInsn(opcode, owner, name, desc, opcode == INVOKEINTERFACE);

        // push null as the error argument and move it below the result
        getInjector().visitInsn(ACONST_NULL);

        if (desc.endsWith(")J") || desc.endsWith(")D")) {
            getInjector().visitInsn(DUP2_X1);
            getInjector().visitInsn(POP2);
        }
        else if (!desc.endsWith(")V")) {
            // The stack becomes ..., null, result, so the error comes first, as the hook's first
            // parameter.
            getInjector().visitInsn(SWAP);
        }

        // build the hook signature: (error, result, receiver, arguments) with the original return type
        StringBuilder builder = new StringBuilder();
        // Example: an instance readString(Z) gives
        // "(Ljava/lang/Throwable;Ljava/lang/String;Ljava/lang/Object;Z)Ljava/lang/String;".
        builder.append("(Ljava/lang/Throwable;");
        int lastBracket = desc.lastIndexOf(')');
        if (!desc.endsWith(")V")) {
            builder.append(desc.substring(lastBracket + 1, desc.length()));
        }
        if (opcode != INVOKESTATIC) {
            builder.append("Ljava/lang/Object;");
        }
        builder.append(desc.substring(1, lastBracket));
        builder.append(desc.substring(lastBracket, desc.length()));

        // push the receiver and arguments again for the hook
        injectLoadOperandsFrom(savedFirstVar, opcode, desc);

        // The hook's return value replaces the original result, so the caller sees whatever the
        // hook returns.
        getInjector().visitMethodInsn(
                INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                name,
                builder.toString(),
                false);

        // normal termination of try block
        MethodInjector.Frame afterHookFrame = getInjector().saveFrame(null);
        // The frame is saved before the jump: the caller's words plus the result, which is the
        // same shape the handler path must reach.
        getInjector().visitJumpInsn(GOTO, afterHook);

        // here ends the try-catch block
        frame.stackCount = 1;
        // A handler is entered with only the caught Throwable on the stack.
        frame.stack = new Object[] { "java/lang/Throwable" };
        getInjector().visitLabel(end);
        getInjector().visitSavedFrame(frame, handler);

        // store Throwable in new slot and restore the operands below the call
        int count = getDataFlowTable().getStackCount(getCurrentInstruction());
        // savedFirstVar + count is the extra slot allocated by injectSaveAllOperands.
        getInjector().injectVarInsn(ASTORE, savedFirstVar + count);
        // The handler rebuilds the caller's words, then pushes the error, a dummy result, the
        // receiver and the arguments, so both paths join with the same stack.
        injectLoadOperandsTo(savedFirstVar, opcode, desc);
        getInjector().injectVarInsn(ALOAD, savedFirstVar + count);

        // push dummy return value of proper size
        if (!desc.endsWith(")V")) {
            // Boolean, byte, char and short values are carried as int on the stack, so ICONST_0
            // serves all five.
            if (desc.endsWith(")Z") || desc.endsWith(")B") || desc.endsWith(")C") || desc.endsWith(")S") || desc.endsWith(")I")) {
                getInjector().visitInsn(ICONST_0);
            }
            else if (desc.endsWith(")F")) {
                getInjector().visitInsn(FCONST_0);
            }
            else if (desc.endsWith(")J")) {
                getInjector().visitInsn(LCONST_0);
                getInjector().visitInsn(DUP2_X1);
            }
            else if (desc.endsWith(")D")) {
                getInjector().visitInsn(DCONST_0);
                getInjector().visitInsn(DUP2_X1);
            }
            else {
                getInjector().visitInsn(ACONST_NULL);
            }
        }

        injectLoadOperandsFrom(savedFirstVar, opcode, desc);

        // call the hook with the error
        getInjector().visitMethodInsn(
                INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                name,
                builder.toString(),
                false);

        // both paths join here
        getInjector().visitSavedFrame(afterHookFrame, afterHook);

        // True because the original call has already been emitted inside the try block.
        return true;
    }

    private void injectPreHook(int opcode, String name, String desc) {

        // This counts argument words plus one for the receiver, for example 2 for
        // resolveClass(ObjectStreamClass).
        int totalSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
        if (opcode == INVOKESTATIC) {
            totalSlots--;
        }
        
        getInjector().allocTempStack(totalSlots);

        // duplicate the receiver and arguments to pass them to the pre hook
        if (totalSlots == 1) {
            // stack: ..., self
            getInjector().visitInsn(DUP);
        }
        else if (totalSlots == 2) {
            // DUP2 copies the receiver and one single-word argument.
            getInjector().visitInsn(DUP2);
        }
        else if (totalSlots > 2) {
            BuiltInSelfTest.RECOMPILER.fail("not done yet, desc=" + desc);
        }
        
        // The hook consumes the copies and its Object result is popped, so the original call finds
        // the stack unchanged.
        getInjector().visitMethodInsn(
                INVOKESTATIC,
                DeserialTrampoline.class.getName().replace('.', '/'),
                name,
                "(Ljava/lang/Object;" + desc.substring(1, desc.lastIndexOf(')')) + ")Ljava/lang/Object;",
                false);

        // consume result of pre hook
        getInjector().visitInsn(POP);

        // This records the stack after the hook, which matches the stack before it.
        getInjector().saveFrame();
    }
}
