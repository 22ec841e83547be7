package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * The operand stack of the original code of one method, before each of its instructions, for
 * consumers that have to save and restore the stack around injected code. Instructions are named
 * by their bytecode offset in the method, as ReentrantMethodVisitor reports them. The stack is
 * kept in words from the bottom (index 0) up: a long or double is its type followed by
 * Type.VOID_TYPE for its second word. A word whose type differs between the paths that reach it
 * is null, and so is every word of an instruction that no path reaches.
 */
public final class DataFlowTable {

    private static final Type[] EMPTY_STACK = new Type[0];

    private String methodName;
    private String methodDesc;
    /** Stack words before the instruction at each bytecode offset, null where none starts or none is reached. */
    private Type[][] stacks = new Type[0][];

    public DataFlowTable() {}

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    /**
     * Reads the original code of the method that rmv is visiting from the class reader and runs
     * the data flow analysis over it.
     */
    public void readMethod(ReentrantMethodVisitor rmv, MethodInjector injector, int access, String name, String desc) {
        methodName = name;
        methodDesc = desc;
        stacks = new Type[0][];

        ClassReaderVerifier reader = rmv.getClassReader();
        final MethodNode method = new MethodNode(ReentrantClassVisitor.ASM_VERSION, access, name, desc, null, null);
        final String wantedName = name;
        final String wantedDesc = desc;
        // Only this method's code is read; the class reader skips the code of every other one.
        reader.accept(new ClassVisitor(ReentrantClassVisitor.ASM_VERSION) {
            @Override
            public MethodVisitor visitMethod(int acc, String n, String d, String signature, String[] exceptions) {
                return n.equals(wantedName) && d.equals(wantedDesc) ? method : null;
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        if (method.instructions.size() == 0)
            return;

        Frame<BasicValue>[] frames;
        try {
            frames = new Analyzer<BasicValue>(new BasicInterpreter()).analyze(reader.getClassName(), method);
        } catch (AnalyzerException e) {
            throw RecompilerError.invalidState("data flow of " + reader.getClassName() + "." + name + desc + ": " + e.getMessage());
        }

        // The reader visits each instruction of the code once and in order, so the instruction
        // list and the bytecode are walked side by side to find each instruction's offset.
        int methodIndex = rmv.getCurrentMethod();
        int codeStart = reader.getInstructionIndex(methodIndex, 0);
        int codeLength = reader.readInt(codeStart - 4);
        Type[][] table = new Type[codeLength][];

        int offset = 0;
        for (int i = 0; i < frames.length && offset < codeLength; i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            if (insn.getOpcode() < 0)
                continue; // a label

            table[offset] = toWords(frames[i]);
            offset += reader.verifyOpcode(methodIndex, offset);
        }

        stacks = table;
    }

    private static Type[] toWords(Frame<BasicValue> frame) {
        if (frame == null)
            return null;

        int words = 0;
        for (int i = 0; i < frame.getStackSize(); i++)
            words += frame.getStack(i).getSize();
        if (words == 0)
            return EMPTY_STACK;

        Type[] stack = new Type[words];
        int word = 0;
        for (int i = 0; i < frame.getStackSize(); i++) {
            BasicValue value = frame.getStack(i);
            stack[word++] = value.getType();
            if (value.getSize() == 2)
                stack[word++] = Type.VOID_TYPE;
        }
        return stack;
    }

    /** The number of stack words before the instruction at this bytecode offset (0 where unreached). */
    public int getStackCount(int instruction) {
        Type[] stack = getStack(instruction);
        return stack == null ? 0 : stack.length;
    }

    /**
     * The type of the stack word stackIndex (0 is the bottom) before the instruction at this
     * bytecode offset: null where unreached or where the paths disagree, Type.VOID_TYPE for the
     * second word of a long or double (and for a return address).
     */
    public Type getCommonStackType(int instruction, int stackIndex) {
        Type[] stack = getStack(instruction);
        if (stack == null || stackIndex < 0 || stackIndex >= stack.length)
            return null;
        return stack[stackIndex];
    }

    private Type[] getStack(int instruction) {
        if (instruction < 0 || instruction >= stacks.length)
            return null;
        return stacks[instruction];
    }
}
