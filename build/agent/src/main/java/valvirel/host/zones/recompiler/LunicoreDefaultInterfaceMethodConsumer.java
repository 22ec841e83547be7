/*
 * Rewrites calls to chars and codePoints, and to four annotation lookup methods, when the owner is
 * CharSequence or one of the listed java.lang.reflect interfaces. Each rewritten call becomes a
 * call on a hook class. Every class gets a consumer except the three static hook classes, so calls
 * made inside those classes keep their original targets. consumeMethodInsn writes the replacement
 * through the injector and returns true only when it emitted one. Any other call makes it return
 * false without emitting anything.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

/**
 * Redirects invocations of default methods defined in Java 8 SDK
 * interfaces (e.g. {@link java.lang.CharSequence}) to hook classes.
 */
@Inaccessible
public final class LunicoreDefaultInterfaceMethodConsumer
        extends MethodConsumer {
    /**
     * Read once when the class is initialised; it decides whether super-style default-method calls
     * keep invokespecial.
     */
    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    private static final String CHAR_SEQUENCE_HOOKS
            = ProGuardNames.valvirel_handle_lunicore_CharSequenceHooks
            .replace('.', '/');
    private static final String ANNOTATION_HOOKS
            = ProGuardNames.valvirel_handle_lang_AnnotationHooks
            .replace('.', '/');
    private static final String ANNOTATION_HOOKS_JAVA8PLUS
            = ProGuardNames.valvirel_handle_lang_AnnotationHooksJava8Plus
            .replace('.', '/');

    private static final String DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS
            = ProGuardNames.valvirel_handle_lunicore_DefaultCharSequenceMethodHooks
            .replace('.', '/');
    private static final String DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS
            = ProGuardNames.valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks
            .replace('.', '/');


    @Override
    public boolean visitClass(ClassFileInfo fileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor injector) {
        String className = injector.getClassName();
        // The hook classes named here are left unrewritten, so their own calls to these interface
        // methods are not redirected into themselves.
        if (className.equals(CHAR_SEQUENCE_HOOKS)
                || className.equals(ANNOTATION_HOOKS)
                || className.equals(ANNOTATION_HOOKS_JAVA8PLUS))
            return null;
        return new LunicoreDefaultInterfaceMethodConsumer(injector);
    }


    private LunicoreDefaultInterfaceMethodConsumer(
            ReentrantClassVisitor injector) {
        super(injector);
    }


    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name,
                                     String descriptor, boolean itfc) {
        // Quick filter for classes in the java/ packages
        if (owner.length() < 5 || owner.charAt(0) != 'j'
                || owner.charAt(4) != '/') return false;
        // The cheap test above lets through names with 'j' first and '/' fifth, such as
        // "java/lang/CharSequence", and rejects "javax/..." because its fifth character is 'x'.
        // Only the owners listed here go on to the name checks.
        if (!owner.equals("java/lang/CharSequence")
                && !owner.equals("java/lang/reflect/AnnotatedElement")
                && !owner.equals("java/lang/reflect/AnnotatedArrayType")
                && !owner.equals("java/lang/reflect/AnnotatedParameterizedType")
                && !owner.equals("java/lang/reflect/AnnotatedType")
                && !owner.equals("java/lang/reflect/AnnotatedTypeVariable")
                && !owner.equals("java/lang/reflect/AnnotatedWildcardType")
                && !owner.equals("java/lang/reflect/GenericDeclaration")
                && !owner.equals("java/lang/reflect/TypeVariable"))
            return false;
        // Zero is never an invoke opcode, so it marks "no rewrite chosen" and leads to the return
        // of false at the end.
        int newOpcode = 0;
        if (name.equals("chars") || name.equals("codePoints")) {
            // An invokespecial call, such as a super call to a default method, stays invokespecial
            // with its name, descriptor and interface flag unchanged and only the owner swapped.
            // Every other opcode becomes a static call.
            if (IS_JAVA8PLUS && opcode == Opcodes.INVOKESPECIAL) {
                newOpcode = Opcodes.INVOKESPECIAL;
                owner = DEFAULT_CHAR_SEQUENCE_METHOD_HOOKS;
            } else {
                newOpcode = Opcodes.INVOKESTATIC;
                owner = CHAR_SEQUENCE_HOOKS;
                name = "CharSequence_" + name;
                // The receiver becomes the explicit first argument, so chars() on a CharSequence
                // becomes CharSequence_chars(CharSequence) returning IntStream.
                descriptor = "(Ljava/lang/CharSequence;)"
                        + "Ljava/util/stream/IntStream;";
                itfc = false;
            }
        } else if (name.equals("getAnnotationsByType")
                || name.equals("getDeclaredAnnotation")
                || name.equals("getDeclaredAnnotationsByType")
                || name.equals("isAnnotationPresent")) {
            if (IS_JAVA8PLUS && opcode == Opcodes.INVOKESPECIAL) {
                newOpcode = Opcodes.INVOKESPECIAL;
                owner = DEFAULT_ANNOTATED_ELEMENT_METHOD_HOOKS;
            } else {
                newOpcode = Opcodes.INVOKESTATIC;
                // isAnnotationPresent goes to ANNOTATION_HOOKS, and the other three lookups go to
                // the Java 8 hook class.
                if (name.equals("isAnnotationPresent"))
                    owner = ANNOTATION_HOOKS;
                else
                    owner = ANNOTATION_HOOKS_JAVA8PLUS;
                name = "AnnotatedElement_" + name;
                // The receiver is prepended after dropping the original '('. For example,
                // "(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;" becomes
                // "(Ljava/lang/reflect/AnnotatedElement;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;",
                // whichever listed interface owned the call.
                descriptor = "(Ljava/lang/reflect/AnnotatedElement;"
                        + descriptor.substring(1, descriptor.length());
                itfc = false;
            }
        }
        if (newOpcode != 0) {
            getInjector().visitMethodInsn(newOpcode, owner, name, descriptor,
                    itfc);
            return true;
        }
        return false;
    }
}
