/*
 * Rewrites class bytecode with ASM so that, depending on TraceExceptions flags, each athrow and
 * each catch-handler entry first passes the exception and the dotted class name to static
 * TraceExceptionsTrampoline methods. The trampoline subclass here forwards those calls to
 * TraceExceptions. initialize registers one transformer, retransform-capable on Java 6+, and can
 * also retransform classes already loaded. transform runs a ClassReader through ClassVisitorImpl,
 * which wraps each method in a MethodVisitorImpl. That visitor gathers handler labels into a
 * CatchBlock chain, injects the calls at those labels or at the frames after them, and raises the
 * method's max stack.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.TraceExceptionsTrampoline;
import valvirel.core.utils.InstrumentationUtils;

final public class TraceExceptionsTransformer implements ClassFileTransformer, Opcodes {
    /**
     * Resolved through the bootstrap loader with initialization, along with each nested class, in
     * the static initializer. This runs before initialize registers the transformer, so these
     * classes are already loaded when it starts.
     */
    private final static String[] PRELOAD_CLASS_LIST = {"java.lang.Long",};

    /**
     * Makes initialize a one-time call; later calls, or any call while tracing is disabled, return
     * at once.
     */
    private static boolean initialized;

    public static void initialize(Instrumentation instrumentation) {
        if (!TraceExceptions.ENABLED || initialized) return;
        initialized = true;
        new TraceExceptionsTrampolineImpl();

        // reload currently loaded classes to support dynamic instrumentation.
        boolean reload = Boolean.getBoolean("valvirel.core.env.TraceExceptions.redefine");

        TraceExceptionsTransformer impl = new TraceExceptionsTransformer();
        if (JREInfo.getHostInfo().isJava6Plus()) {
            InstrumentationUtils.addTransformerJava6Plus(instrumentation, impl, true);
        } else {
            // Re-transform unsupported.
            reload = false;
            instrumentation.addTransformer(impl);
        }

        if (reload) {
            try {
                // Kept classes are compacted in place to the front of the array, with cur as the
                // write index. Example: of 5 loaded classes, 3 pass the checks, so cur ends at 3
                // and a 3-element copy is passed on.
                Class[] allLoadedClasses = instrumentation.getAllLoadedClasses();
                int i, cur = 0;
                for (i = 0; i < allLoadedClasses.length; i++) {
                    Class cl = allLoadedClasses[i];
                    if (!dontTransform(cl) && !cl.isPrimitive() && !cl.isArray() && InstrumentationUtils.isModifiableClass(instrumentation, cl)) {
                        allLoadedClasses[cur++] = cl;
                    }
                }
                if (cur < allLoadedClasses.length) {
                    Class[] tmp = new Class[cur];
                    System.arraycopy(allLoadedClasses, 0, tmp, 0, cur);
                    allLoadedClasses = tmp;
                }
                InstrumentationUtils.retransformClasses(instrumentation, allLoadedClasses);
            } catch (Throwable t) {
                // Any failure while retransforming, including a checked one, is rethrown as an
                // InternalError that carries the original as its cause.
                InternalError internalError = new InternalError();
                internalError.initCause(t);
                throw internalError;
            }
        }
    }

    /**
     * Compared by identity in dontTransform, both for retransform candidates and in transform, so
     * the root classes and the tracing classes themselves are never rewritten.
     */
    private final static Class[] DONT_TRANSFORM;

    static {
        try {
            for (String name : PRELOAD_CLASS_LIST) {
                Class clazz = Class.forName(name, true, null);
                for (Class sub : clazz.getDeclaredClasses()) {
                    Class.forName(sub.getName(), true, null);
                }
            }
        } catch (ClassNotFoundException unknown) {
            throw new AssertionError(unknown.toString());
        }

        DONT_TRANSFORM = new Class[]{
                Object.class,
                Class.class,
                Throwable.class,
                TraceExceptions.class,
                TraceExceptionsTrampoline.class,
                TraceExceptionsTransformer.class,
                TraceExceptionsTransformer.TraceExceptionsTrampolineImpl.class,
                TraceExceptionsTransformer.ClassVisitorImpl.class,
                TraceExceptionsTransformer.MethodVisitorImpl.class,
                TraceExceptionsTransformer.CatchBlock.class,
        };
    }

    private static boolean dontTransform(Class cl) {
        for (Class exclude : DONT_TRANSFORM) {
            if (cl == exclude) {
                return true;
            }
        }
        return false;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain domain, byte[] bytes) throws IllegalClassFormatException {
        // On a first load clazz is null, which matches no entry, so only redefinitions and
        // retransforms of listed classes are skipped here.
        if (dontTransform(clazz)) return null;
        if (className == null && !TraceExceptions.traceNullNameClasses) return null;

        try {
            ClassReader reader = new ClassReader(bytes);
            if (className == null) className = reader.getClassName();
            // Flags 0 mean the writer does not recompute max stack or frames;
            // MethodVisitorImpl.visitMaxs adds the extra stack itself.
            ClassWriter writer = new ClassWriter(reader, 0);

            ClassVisitorImpl cv = new ClassVisitorImpl(writer);
            // EXPAND_FRAMES delivers frames in full form, so at a handler frame stack[0] holds the
            // caught type. Each injected sequence (DUP, LDC, INVOKESTATIC with two arguments and
            // void return) leaves the stack as it found it, so the existing frames stay valid.
            reader.accept(cv, ClassReader.EXPAND_FRAMES);

            // Returning null tells the JVM to keep the class bytes it already has.
            if (!cv.modified) return null;

            return writer.toByteArray();
        } catch (Throwable t) {
            System.err.println("Nimbus Link for Java error (TraceExceptions): transform failed for '" + className + "'");
            t.printStackTrace();
            return null;
        }
    }

    static final class TraceExceptionsTrampolineImpl extends TraceExceptionsTrampoline {
        @Override
        protected void traceCatchImpl(Throwable catched, String catcher) {
            TraceExceptions.traceCatch(catched, catcher);
        }

        @Override
        protected void traceThrowImpl(Throwable thrown, String thrower) {
            TraceExceptions.traceThrow(thrown, thrower);
        }
    }

    /**
     * Holds per-class state for the method visitors: the major version selects the catch-hook
     * strategy, the internal name becomes the reported class name, and modified is read by
     * transform after the visit.
     */
    static final class ClassVisitorImpl extends ClassVisitor {
        ClassVisitorImpl(ClassWriter writer) {
            super(Opcodes.ASM7, writer);
        }

        int majorVersion;
        String className;
        boolean modified;

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // The low 16 bits of the ASM version are the major version and the high bits the
            // minor, so the char cast keeps the major. For example, 51 (Java 7) stays 51.
            majorVersion = (char) version;
            className = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            return new MethodVisitorImpl(this, super.visitMethod(access, name, desc, signature, exceptions));
        }
    }

    static final class MethodVisitorImpl extends MethodVisitor {
        private final ClassVisitorImpl classVisitor;

        /*
         * Keep track of catch blocks to inject start of catch block hooks.
         */
        private CatchBlock catchBlockChain;

        MethodVisitorImpl(ClassVisitorImpl cv, MethodVisitor methodVisitor) {
            super(Opcodes.ASM7, methodVisitor);
            this.classVisitor = cv;
        }

        /*
         * Local variable debug info is dropped from instrumented methods.
         */
        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        }

        /**
         * Set at a handler label in class files of version 51 or later, and consumed by the next
         * visitFrame, which then emits the hook.
         */
        private CatchBlock pendingCatchBlockForFrame;
        /**
         * The largest extra stack any hook in this method needs, added to the original max in
         * visitMaxs.
         */
        private int addStack;

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            super.visitFrame(type, nLocal, local, nStack, stack);

            // If we detected that we need to deal with exception on stack in start of catch block
            // we do it here.
            if (pendingCatchBlockForFrame != null) {
                // Emitted after the frame so the hook runs with the caught exception on top of the
                // stack, as the frame describes.
                injectCatchHook(pendingCatchBlockForFrame, (String) stack[0]);
                pendingCatchBlockForFrame = null;
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if (TraceExceptions.traceThrows) {
                if (opcode == Opcodes.ATHROW) {
                    classVisitor.modified = true;
                    // DUP and LDC push two extra slots before the call pops them. The duplicate
                    // goes to traceThrow and the original stays for ATHROW. For example, a class
                    // named "a/b/C" is reported as "a.b.C".
                    addStack = Math.max(2, addStack);
                    super.visitInsn(Opcodes.DUP);
                    super.visitLdcInsn(classVisitor.className.replace('/', '.'));
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'), "traceThrow", "(Ljava/lang/Throwable;Ljava/lang/String;)V", false);
                }
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitLabel(Label label) {
            // The label is forwarded first, so the hook code lands after it, at the start of the
            // handler.
            super.visitLabel(label);
            if (TraceExceptions.traceCatches) {
                if (catchBlockChain == null) return;
                // Find the catch block corresponding to the label.
                CatchBlock block = catchBlockChain.getCatchBlockFor(label);
                if (block == null) return;
                // Opcodes.V1_7 is 51. From that version handler entries carry a stack map frame,
                // and code placed between the label and the frame would break that frame.
                if (classVisitor.majorVersion >= Opcodes.V1_7) {
                    // Java 1.7 or newer class files have a frame at the start of the catch block;
                    // the hook is injected after that frame.
                    pendingCatchBlockForFrame = block;
                } else {
                    injectCatchHook(block, null);
                }
            }
        }

        private void injectCatchHook(CatchBlock block, String caughtType) {
            classVisitor.modified = true;
            // Records at least three extra slots in addStack.
            addStack = Math.max(3, addStack);
            super.visitInsn(Opcodes.DUP);
            super.visitLdcInsn(classVisitor.className.replace('/', '.'));
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'), "traceCatch", "(Ljava/lang/Throwable;Ljava/lang/String;)V", false);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            // ASM's ClassReader reports every try-catch entry before the method's instructions, so
            // the chain is complete before any handler label reaches visitLabel.
            super.visitTryCatchBlock(start, end, handler, type);
            if (TraceExceptions.traceCatches) {
                if (catchBlockChain == null) {
                    catchBlockChain = new CatchBlock(null);
                }
                // Entries sharing one handler label merge into a single block listing all their
                // caught types.
                catchBlockChain.addToCatchBlock(handler, type);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Needed because the writer was created without COMPUTE_MAXS.
            super.visitMaxs(maxStack + addStack, maxLocals);
        }
    }

    /**
     * Singly linked chain with one node per handler label, headed by a node created with no label.
     * A node's types field holds one String until a second distinct type arrives, then a String[]
     * whose first typesCount slots are in use.
     */
    final public static class CatchBlock {
        private static final int TYPES_SIZE_INCREMENT = 4;

        CatchBlock nextBlock;

        Label handlerLabel;
        int typesCount;
        Object types;

        private CatchBlock(CatchBlock nextBlock) {
            this.nextBlock = nextBlock;
        }

        public int getTypeCount() {
            return typesCount;
        }

        public String getType(int index) {
            // With a single type stored as a String, only index 0 is served from it; any other
            // index falls through to the array cast.
            if (index == 0 && types instanceof String) return (String) types;
            return ((String[]) types)[index];
        }

        /**
         * Clears labels and counts but keeps the nodes, so matchLabel can claim them again for new
         * labels.
         */
        public void resetChain() {
            CatchBlock block = this;
            while (block != null) {
                block.handlerLabel = null;
                block.typesCount = 0;
                block = block.nextBlock;
            }
        }

        /**
         * Matches labels by identity. It returns null when no node holds the label, and an
         * unclaimed node never matches a non-null label.
         */
        public CatchBlock getCatchBlockFor(Label label) {
            CatchBlock block = this;
            while (block != null && block.handlerLabel != label) block = block.nextBlock;
            return block;
        }

        /**
         * The first node whose label matches, or that is still unclaimed, takes the type.
         * Otherwise a new node is inserted directly after this head, not at the tail, and claims
         * the label on the recursive call. Example: chain H(L1)->N(L2); adding L3 gives
         * H(L1)->(L3)->N(L2).
         */
        public CatchBlock addToCatchBlock(Label label, String type) {
            CatchBlock block = this;
            while (true) {
                if (block.matchLabel(label)) return block.addCatchType(type);
                if (block.nextBlock == null) break;

                block = block.nextBlock;
            }
            CatchBlock next = new CatchBlock(nextBlock);

            nextBlock = next;
            return nextBlock.addToCatchBlock(label, type);
        }

        private boolean matchLabel(Label label) {
            if (handlerLabel == null) {
                handlerLabel = label;
                return true;
            }
            return handlerLabel == label;
        }

        private CatchBlock addCatchType(String type) {
            // A null type marks a catch-all entry and is recorded as java/lang/Throwable.
            if (type == null) type = "java/lang/Throwable";

            typesCount++;
            if (!(types instanceof String[])) {
                if (typesCount == 1) {
                    types = type;
                    return this;
                }
                // A repeat of the single stored type is dropped by restoring the count to 1; once
                // an array is in use, types are appended without this check.
                if (type.equals(types)) {
                    typesCount = 1;
                    return this;
                }
                String[] array = new String[TYPES_SIZE_INCREMENT];
                array[0] = (String) types;
                array[1] = type;
                types = array;
                return this;
            }
            String[] array = (String[]) types;
            // The array grows only when the count passes its length, to count plus 4. For example,
            // a fifth type in a 4-slot array makes it 9 slots.
            if (typesCount > array.length) {
                String[] tmp = new String[typesCount + TYPES_SIZE_INCREMENT];
                System.arraycopy(array, 0, tmp, 0, array.length);

                array = tmp;
                types = array;
            }
            array[typesCount - 1] = type;
            return this;
        }
    }
}
