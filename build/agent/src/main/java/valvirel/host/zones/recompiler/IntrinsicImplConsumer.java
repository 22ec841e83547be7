/*
 * Reads the IntrinsicImpl annotation on methods of classes whose internal name starts with
 * "valvirel/" and turns each annotation value into an invoke hook held by the GuestRecompiler.
 * visitClass(ReentrantClassVisitor) creates one consumer per qualifying class. consumeMethod
 * records the method being visited, and consumeAnnotation hands that recorded method to a visitor
 * that parses the value. The visitor adds the hook to the target class's InvokeHookInfo, creating
 * that entry on first use.
 */
package valvirel.host.zones.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.unsafe.IntrinsicImpl;

/**
 * Registers invoke hooks from IntrinsicImpl annotations on methods of classes under "valvirel/".
 * Each annotation value names a target method, and calls to that target are hooked to the
 * annotated method.
 */
public final class IntrinsicImplConsumer
        extends MethodConsumer {
    /**
     * Internal descriptor of the annotation type, "Lvalvirel/unsafe/IntrinsicImpl;", compared
     * against the descriptor ASM reports for each annotation.
     */
    private static final String INTRINSIC_DESCRIPTOR
            = "L" + IntrinsicImpl.class.getName().replace('.', '/') + ";";
    private static final String VALVIREL_PACKAGE = "valvirel/";

    /**
     * Set by consumeMethod for every method, so an annotation is attributed to whichever method
     * was visited most recently before it.
     */
    private MemberInfo currentMethod;


    @Override
    public boolean visitClass(ClassFileInfo fileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor injector) {
        // Classes outside "valvirel/" get no consumer, so their annotations are never read here.
        if (!injector.getClassName().startsWith(VALVIREL_PACKAGE)) return null;
        // Each qualifying class gets a fresh instance, so currentMethod is never shared between
        // classes.
        return new IntrinsicImplConsumer(injector,
                injector.getReentrantClass().getClassName());
    }


    private IntrinsicImplConsumer(ReentrantClassVisitor injector,
                                  String className) {
        super(injector);
    }


    @Override
    public boolean consumeMethod(int access, String name, String descriptor,
                                 String signature, String[] exceptions) {
        // Has to run before that method's annotations are consumed, because consumeAnnotation
        // reads currentMethod as the hook method.
        currentMethod = toMemberInfo(name, descriptor);
        return super.consumeMethod(access, name, descriptor, signature,
                exceptions);
    }

    @Override
    public AnnotationVisitor consumeAnnotation(String descriptor,
                                               boolean visible) {
        // Other annotation types get no visitor from this consumer.
        if (!descriptor.equals(INTRINSIC_DESCRIPTOR)) return null;
        if (!getClassName().startsWith("valvirel/"))
            return new AnnotationSuppressor();
        // Wraps the injector's own annotation visitor so the annotation is still written into the
        // output once its value has been read.
        return new IntrinsicAnnotationVisitor(getInjector()
                .visitAnnotation(descriptor, visible),
                GuestRecompiler.getRecompiler(), getClassName(),
                currentMethod);
    }


    /**
     * An AnnotationVisitor with no delegate, so every value it receives is dropped rather than
     * forwarded.
     */
    static final class AnnotationSuppressor
            extends AnnotationVisitor {
        public AnnotationSuppressor() {
            super(Opcodes.ASM7);
        }
    }

    static final class IntrinsicAnnotationVisitor
            extends AnnotationVisitor {
        IntrinsicAnnotationVisitor(AnnotationVisitor av, GuestRecompiler rc,
                                   String hookClass, MemberInfo hookMethod) {
            super(Opcodes.ASM7, av);
            recompiler = rc;
            this.hookClass = hookClass;
            this.hookMethod = hookMethod;
        }

        private final GuestRecompiler recompiler;
        private final String hookClass;
        private final MemberInfo hookMethod;


        @Override
        public void visit(String name, Object value) {
            // Expects "owner.name(descriptor)": for "java/lang/Math.abs(I)I" the split below gives
            // class "java/lang/Math", method "abs" and descriptor "(I)I". A value with no dot, or
            // with no '(' after the first dot, throws invalidState.
            String signature = value.toString();
            int point = signature.indexOf('.');
            if (point < 0)
                throw RecompilerError.invalidState();
            int paren = signature.indexOf('(', point);
            if (paren < 0)
                throw RecompilerError.invalidState();
            String targetClass = signature.substring(0, point);
            String targetMethod = signature.substring(point + 1, paren);
            String targetDescriptor = signature.substring(paren,
                    signature.length());
            // Several annotated methods can target the same class, so an existing InvokeHookInfo
            // is reused and only a missing one is created and registered.
            InvokeHookInfo info = recompiler.getInvokeHook(targetClass);
            if (info == null) {
                info = new InvokeHookInfo(targetClass);
                recompiler.addInvokeHook(info);
            }
            InvokeHook hook = new InvokeHook(hookClass, hookMethod.getName(),
                    hookMethod.getDescriptor());
            info.addInvokeHook(
                    new MemberInfo(targetMethod, targetDescriptor), hook);
            // Forwards the value so the delegate still receives it after the hook is registered.
            super.visit(name, value);
        }
    }
}
