/*
 * Injects a prologue into the loadClass(String) and loadClass(String, boolean) methods of class
 * loaders, so LoadClassTrampoline gets the first chance to supply a class. visitClass rejects
 * interfaces, enums, direct Object subclasses other than java/lang/ClassLoader, and the IBM
 * bootstrap loader. consumeMethod flags concrete instance loadClass methods. consumeCode then
 * emits a call that passes this and the name, returns the result when it is non-null, and
 * otherwise falls into the original body.
 */
package valvirel.core.agent;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.trampolines.LoadClassTrampoline;

final public class LoadClassConsumer extends MethodConsumer {
    private static final String IBM_JVM_BOOTSTRAP_CLASS_LOADER = "com/ibm/oti/vm/BootstrapClassLoader";
    private static final String loadClassTrampoline =
        LoadClassTrampoline.class.getName().replace('.', '/');

    /**
     * Set per method by consumeMethod and read by consumeCode for that same method.
     */
    private boolean isLoadClassMethod;

    private LoadClassConsumer(ReentrantClassVisitor crv) {
        super(crv);
    }

    public boolean visitClass(ClassFileInfo cf) {
        final int modifiers = cf.getModifiers();
        if ((modifiers & Opcodes.ACC_INTERFACE) != 0 || (modifiers & Opcodes.ACC_ENUM) != 0) return false;
        final String superclass = cf.getSuperclass();
        final String className = cf.getName();

        // ClassLoader doesn't extend from anything
        if ("java/lang/Object".equals(superclass) && !"java/lang/ClassLoader".equals(className)) return false;

        // Skip the IBM JVM's BootstrapClassLoader
        if (className.equals(IBM_JVM_BOOTSTRAP_CLASS_LOADER)) return false;

        // Only classes that declare a matching loadClass overload are accepted.
        return cf.hasMethod("loadClass",
                "(Ljava/lang/String;)Ljava/lang/Class;") ||
            cf.hasMethod("loadClass",
                "(Ljava/lang/String;Z)Ljava/lang/Class;");
    }

    public MethodConsumer visitClass(ReentrantClassVisitor crv) {
        if (!visitClass(crv.getClassFileInfo())) return null;

        return new LoadClassConsumer(crv);
    }

    public boolean consumeMethod(int access, String name, String desc,
                                 String sig, String[] ex) {
        // Reset for every method so the flag never carries over. Static, abstract and native
        // methods are excluded because they have no this or no bytecode body.
        isLoadClassMethod = false;
        // PUBLIC access is not required
        if ((access & Opcodes.ACC_STATIC) == 0 &&
                (access & Opcodes.ACC_ABSTRACT) == 0 &&
                (access & Opcodes.ACC_NATIVE) == 0) {
            if (name.equals("loadClass")) {
                if (desc.equals("(Ljava/lang/String;" + ")Ljava/lang/Class;") ||
                    desc.equals("(Ljava/lang/String;" + "Z" + ")Ljava/lang/Class;")) {
                    isLoadClassMethod = true;
                }
            }
        }
        // The superclass decides whether the method is consumed; this override only records the
        // flag.
        return super.consumeMethod(access, name, desc, sig, ex);
    }

    /**
     * Emits: push this and name, call the trampoline, DUP, IFNULL l0, ARETURN, then at l0 POP,
     * after which the original body runs.
     */
    public boolean consumeCode() {
        if (isLoadClassMethod) {
            // Setup stack depth
            getInjector().allocTempStack(2);

            // Push this and the class name
            getInjector().injectVarInsn(Opcodes.ALOAD, 0);

            // Local 1 holds the String name in both overloads because slot 0 is this.
            getInjector().injectVarInsn(Opcodes.ALOAD, 1);
            getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, loadClassTrampoline,
                "loadClass", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Class;", false);

            // Saves the frame with the Class result on the stack, for reuse at the l0 branch
            // target.
            getInjector().saveFrame();

            // Duplicate result
            getInjector().visitInsn(Opcodes.DUP);
            // Test for returning result
            Label l0 = new Label();
            // A non-null result returns its duplicate at once; a null result jumps to l0 with one
            // copy left on the stack.
            getInjector().visitJumpInsn(Opcodes.IFNULL, l0);
            // Return
            getInjector().visitInsn(Opcodes.ARETURN);

            // Pop duplicated reference (to maintain expected frame depth)
            getInjector().visitSavedFrame(l0);
            // Drops the leftover null so the original body starts with the operand stack it
            // expects.
            getInjector().visitInsn(Opcodes.POP);
        }
        return false;
    }

}
