/*
 * Traps selected constructor calls on String, StringBuilder, StringBuffer, Byte, Short, Integer
 * and Long by emitting replacement bytecode through the injector. The static initialiser fills
 * CONSTRUCTOR_HOOKS with one MemberInfo chain per owner, listing the hooked <init> descriptors.
 * consumeMethodInsn lets only invokespecial <init> through to trapConstructor. trapConstructor
 * checks the chain, skips the handle and hook classes themselves, and dispatches by owner to one
 * of four emitters, each of which returns true. visitClass gives no consumer to the class, reflect
 * and enum handles or to the listed class loader classes.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;

import org.objectweb.asm.Opcodes;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.host.jvc.BootInfo;

/**
 * Recompile classes to trap constructor calls that Lunicore needs to be
 * informed of: string, string builder and string buffer constructors and
 * primitive wrapper constructors taking a string.
 */
@Inaccessible
public final class LunicoreHookConsumer
        extends MethodConsumer {
    /**
     * Accepts dotted names: "java.lang.String" is looked up as "java/lang/String", and the result
     * is the head of its chain, or null for unmapped classes.
     */
    @Deprecated
    public static MemberInfo getHook(String className) {
        return CONSTRUCTOR_HOOKS.get(className.replace('.', '/'));
    }

    /**
     * Maps class names to the chain of constructors that Lunicore hooks.
     */
    private static final HashMap<String, MemberInfo> CONSTRUCTOR_HOOKS;
    /**
     * String builder handles.
     */
    private static final String STRING_BUILDER_HOOKS
            = ProGuardNames.valvirel_handle_lang_StringBuilderHooksForLunicore
            .replace('.', '/');
    private static final String STRING_BUFFER_HOOKS
            = ProGuardNames.valvirel_handle_lang_StringBufferHooksForLunicore
            .replace('.', '/');
    /**
     * Primitive handles.
     */
    private static final String BYTE_HANDLE
            = ProGuardNames.valvirel_handle_lang_ByteHandle
            .replace('.', '/');
    private static final String SHORT_HANDLE
            = ProGuardNames.valvirel_handle_lang_ShortHandle
            .replace('.', '/');
    private static final String INTEGER_HANDLE
            = ProGuardNames.valvirel_handle_lang_IntegerHandle
            .replace('.', '/');
    private static final String LONG_HANDLE
            = ProGuardNames.valvirel_handle_lang_LongHandle
            .replace('.', '/');
    /**
     * Guest handles excluded from trapping.
     */
    private static final String STRING_HOOKS
            = ProGuardNames.valvirel_handle_lang_StringHooksForLunicore
            .replace('.', '/');
    private static final String STRING_HOOKS_JAVA_6_PLUS
            = ProGuardNames.valvirel_handle_lang_StringHooksForLunicoreJava6Plus
            .replace('.', '/');
    private static final String STRING_HOOKS_JAVA_8_PLUS
            = ProGuardNames.valvirel_handle_lang_StringHooksForLunicoreJava8Plus
            .replace('.', '/');
    private static final String CLASS_HANDLE
            = ProGuardNames.valvirel_handle_lang_ClassHandle
            .replace('.', '/');
    private static final String REFLECT_HANDLE
            = ProGuardNames.valvirel_handle_lang_ReflectHandle
            .replace('.', '/');
    private static final String ENUM_HANDLE
            = ProGuardNames.valvirel_handle_lang_EnumHandle
            .replace('.', '/');


    /**
     * Builds a new chain head linked to next, so the descriptor added last in each sequence below
     * becomes the head.
     */
    private static MemberInfo initHook(String descriptor, MemberInfo next) {
        return new MemberInfo("<init>", descriptor).setNextMember(next);
    }

    static {
        // Filled once here and only read afterwards; the keys are exactly the seven owners handled
        // by trapConstructor.
        CONSTRUCTOR_HOOKS = new HashMap<>();
        MemberInfo info;
        info = initHook("(Ljava/lang/String;)V", null);
        CONSTRUCTOR_HOOKS.put("java/lang/Byte", info);
        info = initHook("(Ljava/lang/String;)V", null);
        CONSTRUCTOR_HOOKS.put("java/lang/Short", info);
        info = initHook("(Ljava/lang/String;)V", null);
        CONSTRUCTOR_HOOKS.put("java/lang/Integer", info);
        info = initHook("(Ljava/lang/String;)V", null);
        CONSTRUCTOR_HOOKS.put("java/lang/Long", info);
        // String gets nine descriptors: the String, StringBuilder and StringBuffer copies plus six
        // byte-array forms. The head is "([BLjava/lang/String;)V" and the tail is
        // "(Ljava/lang/String;)V".
        info = initHook("(Ljava/lang/String;)V", null);
        info = initHook("(Ljava/lang/StringBuilder;)V", info);
        info = initHook("(Ljava/lang/StringBuffer;)V", info);
        info = initHook("([B)V", info);
        info = initHook("([BLjava/nio/charset/Charset;)V", info);
        info = initHook("([BII)V", info);
        info = initHook("([BIILjava/nio/charset/Charset;)V", info);
        info = initHook("([BIILjava/lang/String;)V", info);
        info = initHook("([BLjava/lang/String;)V", info);
        CONSTRUCTOR_HOOKS.put("java/lang/String", info);
        // StringBuilder and StringBuffer each hook only their String and CharSequence
        // constructors.
        info = initHook("(Ljava/lang/String;)V", null);
        info = initHook("(Ljava/lang/CharSequence;)V", info);
        CONSTRUCTOR_HOOKS.put("java/lang/StringBuilder", info);
        info = initHook("(Ljava/lang/String;)V", null);
        info = initHook("(Ljava/lang/CharSequence;)V", info);
        CONSTRUCTOR_HOOKS.put("java/lang/StringBuffer", info);
    }


    @Override
    public boolean visitClass(ClassFileInfo fileInfo) {
        return true;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor injector) {
        String className = injector.getReentrantClass().getClassName();
        if (className.equals(CLASS_HANDLE)
                || className.equals(REFLECT_HANDLE)
                || className.equals(ENUM_HANDLE)) return null;
        // Matches java/lang/ClassLoader itself and any name starting with it that ends in
        // BootstrapClassLoader or SystemClassLoader, such as
        // "java/lang/ClassLoader$SystemClassLoader".
        if (className.startsWith("java/lang/ClassLoader")
                && (className.endsWith("BootstrapClassLoader")
                || className.endsWith("SystemClassLoader")
                || className.equals("java/lang/ClassLoader")))
            return null;
        return new LunicoreHookConsumer(injector);
    }


    private LunicoreHookConsumer(ReentrantClassVisitor injector) {
        super(injector);
    }


    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name,
                                     String descriptor, boolean itfc) {
        // Short-circuits, so non-constructor calls and non-invokespecial calls are never looked up
        // in the map.
        return opcode == Opcodes.INVOKESPECIAL
                && name.equals("<init>")
                && trapConstructor(owner, name, descriptor);
    }

    private boolean trapConstructor(String owner, String name,
                                    String descriptor) {
        MemberInfo info = CONSTRUCTOR_HOOKS.get(owner);
        // Returns false unless the owner has a chain and getMember finds this name and descriptor
        // in it; for example, Integer(int) is not trapped.
        if (info == null || info.getMember(name, descriptor) == null)
            return false;
        String currentClass = getClassName();
        // Constructor calls made inside the handle and hook classes are left as they are, so the
        // constructors those classes invoke are not redirected back into hooks.
        if (currentClass.startsWith("valvirel/")
                && (currentClass.equals(BYTE_HANDLE)
                    || currentClass.equals(SHORT_HANDLE)
                    || currentClass.equals(INTEGER_HANDLE)
                    || currentClass.equals(LONG_HANDLE)
                    || currentClass.equals(STRING_HOOKS)
                    || currentClass.equals(STRING_HOOKS_JAVA_6_PLUS)
                    || currentClass.equals(STRING_HOOKS_JAVA_8_PLUS)
                    || currentClass.equals(STRING_BUILDER_HOOKS)
                    || currentClass.equals(STRING_BUFFER_HOOKS)))
            return false;
        // The owner is already one of the seven map keys, so these suffix tests pick exactly one
        // emitter.
        if (owner.endsWith("StringBuilder") || owner.endsWith("StringBuffer"))
            return trapStringBuilderConstructorForTaint(owner, name,
                    descriptor);
        if (owner.endsWith("String")) {
            // The copying constructors get a taint hook after construction; the byte-array forms
            // are rewritten to go through a char array instead.
            if (descriptor.equals("(Ljava/lang/String;)V")
                    || descriptor.equals("(Ljava/lang/StringBuilder;)V")
                    || descriptor.equals("(Ljava/lang/StringBuffer;)V"))
                return trapStringConstructorForTaint(owner, name, descriptor);
            if (descriptor.startsWith("([B"))
                return trapStringByteArrayConstructors(owner, name, descriptor);
            return false;
        } else if (owner.endsWith("Byte") || owner.endsWith("Short")
                || owner.endsWith("Integer") || owner.endsWith("Long"))
            return trapPrimitiveConstructor(owner, name, descriptor);
        return false;
    }


    /**
     * Converts the byte array arguments to a char array through a hook and
     * calls the char array constructor instead.
     *
     * @param owner  the class owning the constructor
     * @param name   the method name
     * @param descriptor the method descriptor
     * @return whether it's trapped
     */
    private boolean trapStringByteArrayConstructors(String owner, String name,
                                                    String descriptor) {
        // The trailing 'V' is cut off and "[C" is appended. So "([BLjava/nio/charset/Charset;)V"
        // becomes "([BLjava/nio/charset/Charset;)[C", a hook taking the same arguments already on
        // the stack and returning a char array.
        String descriptorBase = descriptor.substring(0, descriptor.length() - 1);
        // On Java 6 and later, descriptors ending in a Charset parameter use the Java 6 hook
        // class; all others use STRING_HOOKS.
        if (BootInfo.getJRE().isJava6Plus() && descriptorBase
                .endsWith("/Charset;)"))
            getInjector().visitMethodInsn(Opcodes.INVOKESTATIC,
                    STRING_HOOKS_JAVA_6_PLUS, "init_bytes",
                    descriptorBase + "[C");
        else
            getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, STRING_HOOKS,
                    "init_bytes", descriptorBase + "[C");
        // The char array returned by the hook now sits above the uninitialised String reference,
        // which is then built with the char-array constructor.
        getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name,
                "([C)V");
        return true;
    }

    private boolean trapStringBuilderConstructorForTaint(String owner,
                                                         String name,
                                                         String descriptor) {
        // Requested before DUP2 pushes two extra words onto the operand stack.
        getInjector().allocTempStack(2);
        // Keep the new object and its argument for the hook call
        getInjector().visitInsn(Opcodes.DUP2);
        // With the stack as obj, obj, arg, DUP2 gives obj, obj, arg, obj, arg. The constructor
        // consumes the top pair, which leaves the now-initialised obj and arg for the static hook.
        getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name,
                descriptor);
        String className = null;
        String leadingDescriptorPart = null;
        // For example, StringBuilder(String) becomes a static call to init_String with descriptor
        // "(Ljava/lang/StringBuilder;Ljava/lang/String;)V" on the builder hook class.
        if (owner.equals("java/lang/StringBuilder")) {
            className = STRING_BUILDER_HOOKS;
            leadingDescriptorPart = "(Ljava/lang/StringBuilder;";
        } else if (owner.equals("java/lang/StringBuffer")) {
            className = STRING_BUFFER_HOOKS;
            leadingDescriptorPart = "(Ljava/lang/StringBuffer;";
        }
        String methodName = null;
        if (descriptor.equals("(Ljava/lang/String;)V")) {
            methodName = "init_String";
            descriptor = leadingDescriptorPart + "Ljava/lang/String;)V";
        } else if (descriptor.equals("(Ljava/lang/CharSequence;)V")) {
            methodName = "init_CharSequence";
            descriptor = leadingDescriptorPart + "Ljava/lang/CharSequence;)V";
        }
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, className,
                methodName, descriptor);
        return true;
    }

    private boolean trapStringConstructorForTaint(String owner, String name,
                                                  String descriptor) {
        getInjector().allocTempStack(2);
        // Keep the new object and its argument for the hook call
        getInjector().visitInsn(Opcodes.DUP2);
        getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name,
                descriptor);
        String methodName = null;
        String fixedDescriptor = null;
        // The new String is the first hook argument, so String(StringBuilder) leads to
        // init_StringBuilder "(Ljava/lang/String;Ljava/lang/StringBuilder;)V".
        if (descriptor.equals("(Ljava/lang/String;)V")) {
            methodName = "init_String";
            fixedDescriptor = "(Ljava/lang/String;Ljava/lang/String;)V";
        } else if (descriptor.equals("(Ljava/lang/StringBuilder;)V")) {
            methodName = "init_StringBuilder";
            fixedDescriptor = "(Ljava/lang/String;Ljava/lang/StringBuilder;)V";
        } else if (descriptor.equals("(Ljava/lang/StringBuffer;)V")) {
            methodName = "init_StringBuffer";
            fixedDescriptor = "(Ljava/lang/String;Ljava/lang/StringBuffer;)V";
        }
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, STRING_HOOKS,
                methodName, fixedDescriptor);
        return true;
    }

    private boolean trapPrimitiveConstructor(String owner, String name,
                                             String descriptor) {
        String className = null;
        String returnType = null;
        if (owner.equals("java/lang/Byte")) {
            className = BYTE_HANDLE;
            returnType = "B";
        } else if (owner.equals("java/lang/Short")) {
            className = SHORT_HANDLE;
            returnType = "S";
        } else if (owner.equals("java/lang/Integer")) {
            className = INTEGER_HANDLE;
            returnType = "I";
        } else if (owner.equals("java/lang/Long")) {
            className = LONG_HANDLE;
            returnType = "J";
            // A long takes two stack words where the String took one, so one extra slot is
            // requested only for Long.
            getInjector().allocTempStack(1);
        }
        String methodName = className;
        descriptor = "(Ljava/lang/String;)" + returnType;
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, methodName,
                "init_String", descriptor);
        getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name,
                "(" + returnType + ")V");
        return true;
    }
}
