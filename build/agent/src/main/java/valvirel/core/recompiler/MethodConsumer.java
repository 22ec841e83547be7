/*
 * Base class for per-method bytecode consumers, whose subclasses override the consume hooks that
 * are invoked for each part of a method. consumeMethod records the method's name, descriptor and
 * access flags. getDataFlowTable uses those values to decide whether its cached table still
 * describes the current method. The injector and reentrant visitor are supplied through the
 * package-private setters. Every instruction-level hook, frames included, defaults to
 * consumeInstructions, so overriding that single method answers for all instruction kinds at once.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.TypePath;

import valvirel.core.config.BuiltInSelfTest;

public abstract class MethodConsumer extends Consumer {

    /**
     * Cleared in visitClassEnd, so a consumer does not keep the previous class's injector.
     */
    protected MethodInjector mv;
    private ReentrantMethodVisitor rmv;
    /**
     * Created lazily and reused across methods; it is re-read only when the recorded name or
     * descriptor differs from the one it holds.
     */
    protected DataFlowTable dataFlowTable;
    protected int accessFlags;
    protected String methodName;
    protected String methodDesc;

    protected MethodConsumer() {}

    protected MethodConsumer(ReentrantClassVisitor cv) {
        super(cv);
    }

    final void setReentrantMethodVisitor(ReentrantMethodVisitor v)        { rmv = v; }

    /**
     * Each call marks the class as modified, whether or not the caller then emits anything, so it
     * belongs only on paths that really inject code.
     */
    protected final MethodInjector getInjector() {
        if(mv == null)
            BuiltInSelfTest.RECOMPILER.fail("Injector not set");
        cv.markModified();
        return mv;
    }

    protected DataFlowTable getDataFlowTable() {
        if(dataFlowTable == null)
            dataFlowTable = new DataFlowTable();

        // A cached table is matched on name and descriptor alone, so repeated calls within one
        // method reuse it without re-reading. methodName must already be set by consumeMethod, or
        // the equals call throws NullPointerException. Re-reading goes through getInjector, so
        // building a table also marks the class modified.
        if(!methodName.equals(dataFlowTable.getMethodName())
                || !methodDesc.equals(dataFlowTable.getMethodDesc()))
            dataFlowTable.readMethod(getReentrantMethod(), getInjector(), accessFlags, methodName, methodDesc);

        return dataFlowTable;
    }

    final void setInjector(MethodInjector mi)        { mv = mi; }

    // Wrapper

    public ReentrantMethodVisitor getReentrantMethod()         { return rmv; }
    public int getCurrentMethod()                              { return rmv.getCurrentMethod(); }
    public int getCurrentInstruction()                         { return rmv.getCurrentInstruction(); }

    /**
     * Turns the current method and instruction indices into a byte position in the class file and
     * reads the single byte there, which is the instruction's opcode.
     */
    public int getCurrentOpcode() {
        ClassReaderVerifier reader = getClassReader();
        int index = reader.getInstructionIndex(getCurrentMethod(), getCurrentInstruction());
        return reader.readByte(index);
    }

    // Consumer

    public abstract boolean visitClass(ClassFileInfo cfi);

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        return (MethodConsumer) super.visitClass(cv);
    }

    @Override
    public void visitClassEnd() {
        super.visitClassEnd();

        mv = null;
    }

    /**
     * Overrides must call this, or getDataFlowTable compares against the previous method's name
     * and descriptor. The base version claims nothing and returns false.
     */
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        methodName = name;
        methodDesc = desc;
        accessFlags = access;

        return false;
    }

    /**
     * Shared default for the instruction hooks below; returning true here makes all of them return
     * true.
     */
    public boolean consumeInstructions()                                      { return false; }

    /**
     * Unlike the instruction hooks, these two hooks, consumeMaxs and consumeAttribute return false
     * directly and do not route through consumeInstructions.
     */
    public boolean consumeCode()                                              { return false; }
    public boolean consumeEnd()                                               { return false; }
    public boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)   { return consumeInstructions(); }
    public boolean consumeInsn(int opcode)                                    { return consumeInstructions(); }
    public boolean consumeIntInsn(int opcode, int operand)                    { return consumeInstructions(); }
    public boolean consumeVarInsn(int opcode, int var)                        { return consumeInstructions(); }
    public boolean consumeTypeInsn(int opcode, String type)                   { return consumeInstructions(); }
    public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) { return consumeInstructions(); }
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) { return consumeInstructions(); }
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) { return consumeInstructions(); }
    public boolean consumeJumpInsn(int opcode, Label label)                   { return consumeInstructions(); }
    public boolean consumeLabel(Label label)                                  { return consumeInstructions(); }
    public boolean consumeLdcInsn(Object cst)                                 { return consumeInstructions(); }
    public boolean consumeIincInsn(int var, int increment)                    { return consumeInstructions(); }
    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) { return consumeInstructions(); }
    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)  { return consumeInstructions(); }
    public boolean consumeMultiANewArrayInsn(String desc, int dims)           { return consumeInstructions(); }
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) { return consumeInstructions(); }
    public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) { return consumeInstructions(); }
    public boolean consumeLineNumber(int line, Label start)                   { return consumeInstructions(); }

    /**
     * The annotation hooks supply no visitor by default; a subclass returns one to receive that
     * annotation's contents.
     */
    public AnnotationVisitor consumeAnnotationDefault()                       { return null; }
    public AnnotationVisitor consumeAnnotation(String desc, boolean visible)  { return null; }
    public AnnotationVisitor consumeTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) { return null; }
    public AnnotationVisitor consumeParameterAnnotation(int parameter, String desc, boolean visible) { return null; }
    public boolean consumeMaxs(int maxStack, int maxLocals)                   { return false; }
    public boolean consumeAttribute(Attribute attribute)                      { return false; }
}
