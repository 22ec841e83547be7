package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.DataFlowTable;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.ReflectTrampoline;

final public class ReflectConsumer extends MethodConsumer implements Opcodes {


    /**
     * Each entry is the method name followed directly by its descriptor, with no separator, as
     * isTargetMethod compares them.
     */
    private static final String[] PRE_HOOKS = new String[] {
        "invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
    };

    private DataFlowTable dataFlowTable;
    private int accessFlags;
    private String methodName;
    private String methodDesc;

    private ReflectConsumer(ReentrantClassVisitor crv) {
        super(crv);
    }

    private boolean isTargetClass(String className) {
        return className.equals("java/lang/reflect/Method");
    }

    public boolean visitClass(ClassFileInfo cf) {
        final String slashName = cf.getName();

        // Method itself is skipped so its own invoke body stays as it is. Only its callers are
        // rewritten.
        if (slashName.startsWith("valvirel/") || isTargetClass(slashName)) return false;

        int count = cf.getConstantPoolCount();

        for (int i = 1; i < count; i++) {
            String className = cf.getMethodrefClass(i);
            if (className != null && isTargetClass(className)) {
                String name = cf.getMethodrefName(i);
                String desc = cf.getMethodrefDescriptor(i);
                if (name != null && desc != null && isTargetMethod(name, desc)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isTargetMethod(String name, String descriptor) {
        return isTargetMethod(PRE_HOOKS, name, descriptor);
    }

    private static boolean isTargetMethod(String[] hooks, String name, String desc) {

        for (String trapped : hooks) {
            // The descriptor is compared starting right after the name, so for invoke (6 chars) it
            // starts at offset 6 of the entry.
            if (trapped.regionMatches(0, name, 0, name.length()) &&
                    trapped.regionMatches(name.length(), desc, 0, desc.length())) {
                return true;
            }

        }
        return false;
    }

    public MethodConsumer visitClass(ReentrantClassVisitor crv) {
        if (!visitClass(crv.getClassFileInfo()))
            return null;
        return new ReflectConsumer(crv);
    }

    public boolean consumeMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
        accessFlags = access;
        methodName = name;
        methodDesc = desc;

        return false;
    }

    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // The opcode is not checked, so any call to Method.invoke with this descriptor is
        // rewritten.
        if (isTargetClass(owner) && isTargetMethod(PRE_HOOKS, name, desc)) {
            return injectPreHook(opcode, owner, name, desc);
        }
        return false;
    }

    private boolean injectPreHook(int opcode, String owner, String name,
                                  String desc) {

        // empty the operandStack by storing the target method, invoking obj and parameters in variables.
        // then reloading them on the stack to call out through the trampoline
        // we then handle return objects and return values specially so that the right operand types get passed back on the stack.

        // first ensure we have sufficient space for the duplicated stack
        getInjector().allocTempStack(2);

        // allocate three temporary variables for copies of the method, invocant and parameters
        int savedFirstVar = getInjector().allocTempVariables(3);

        // store current top of stack in variables
        getInjector().injectVarInsn(Opcodes.ASTORE, savedFirstVar); // pop parameters into first local
        // The stores pop in reverse of push order: the array, then the receiver, then the Method.
        // So savedFirstVar+2 always holds the Method.
        getInjector().injectVarInsn(Opcodes.ASTORE, savedFirstVar+1); //pop invocant into second local
        getInjector().injectVarInsn(Opcodes.ASTORE, savedFirstVar+2); //pop target method into third local

        // now leaving the operandStack empty we reload the variables on to the stack and make the trampoline call replacing the method call.
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar+2); //push target method onto operand stack
        // The reload uses the original order, so the trampoline gets (Method, Object, Object[])
        // exactly as invoke would.
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar+1); //push invocant onto operand stack
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar); //push parameters onto operand stack

        // The result decides the path. If isReturn accepts it, returnObject's value stands in for
        // invoke's result. Otherwise the original call runs.
        getInjector().visitMethodInsn(INVOKESTATIC, ReflectTrampoline.class.getName().replace('.', '/'), "invoke","(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);

        // dup the return value
        getInjector().visitInsn(DUP);

        // call ActionTrampoline.isReturn(Object)
        // jump to at (A)
        // if true call the ActionTrampoline.returnObject()
        // at (A) we then just throw the return value away.

        getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.class.getName().replace('.', '/'), "isReturn", "(Ljava/lang/Object;)Z", false);

        final Label nextAppInstruction = new Label();
        final Label currentAppInstruction = new Label();

        getInjector().visitJumpInsn(Opcodes.IFEQ, currentAppInstruction); // if not a return jump to (A)

        // After DUP, isReturn consumed one copy and IFEQ the boolean, so this frame holds one
        // trampoline result. The POP at currentAppInstruction depends on that.
        final MethodInjector.Frame ifFrame = getInjector().saveFrame(null);

        // call the ActionTrampoline.returnObject method
        getInjector().visitMethodInsn(INVOKESTATIC, ActionTrampoline.class.getName().replace('.', '/'), "returnObject", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
        // After returnObject the stack holds one Object, the same shape invoke leaves, so both
        // paths meet at nextAppInstruction with matching frames.
        final MethodInjector.Frame nextInstructionFrame = getInjector().saveFrame(null);

        getInjector().visitJumpInsn(Opcodes.GOTO,nextAppInstruction); // jump to next application instruction

        getInjector().visitSavedFrame(ifFrame,currentAppInstruction); // start of frame jumped to by IFEQ
        // Discarding the result leaves the stack as it was before the call site was reached.
        getInjector().visitInsn(POP); // (A) just pop whatever was placed on the operand stack


        // reload the saved operands onto the stack to make the original method call.
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar+2);
        // The locals still hold the operands, so the original invoke runs with the same arguments.
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar+1);
        getInjector().injectVarInsn(Opcodes.ALOAD, savedFirstVar);
        // itf is false because java/lang/reflect/Method is a class.
        getInjector().visitMethodInsn(opcode, owner, name, desc,false);

        getInjector().visitSavedFrame(nextInstructionFrame,nextAppInstruction); // start of frame jumped by both paths to nextAppInstruction
        // The original invoke has already been emitted above, and true keeps it from appearing
        // twice.
        return true;
    }
}
