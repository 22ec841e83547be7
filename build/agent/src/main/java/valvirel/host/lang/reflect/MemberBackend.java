package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;

import valvirel.host.zones.NSLRManager;

/**
 * Base class used by all member backend implementation to provide a few common utility fields and methods.
 */
@Inaccessible
public abstract class MemberBackend extends AnnotatedElementBackend {

    /**
     * The {@link ReflectBackend} instance associated with this member instance.
     */
    private final ReflectBackend reflectBackend;

    MemberBackend(final ReflectBackend backend, final AnnotatedElement element) {
        super(element);

        reflectBackend = backend;
    }

    MemberBackend(final FakeMemberInfo fakeMember) {
        super(fakeMember);

        // Fake members take the ReflectBackend from getInstance() rather than from a caller.
        reflectBackend = ReflectBackend.getInstance();
    }

    static void ensureHostMemberAccessible(final AccessibleObject hostMember) {
        // setAccessible is called only when needed, so members that are already accessible are
        // left untouched.
        if (!hostMember.isAccessible()) hostMember.setAccessible(true);
    }

    ReflectBackend getReflectBackend() {
        return reflectBackend;
    }

    public abstract java.lang.reflect.Method getTrapMethod();

    /**
     * Returns the class declaring this member.
     */
    public abstract Class getDeclaringClass();

    /*
     * Writes the type descriptor of the given Class, including any array dimensions.
     */
    static void writeTypeDescriptor(final StringBuilder builder, Class clazz) {

        // Each array level adds one "[". For example, int[][] writes "[[" and then "I".
        while (clazz.isArray()) {
            builder.append("[");

            clazz = clazz.getComponentType();
        }

        // Reference types use the NSLRManager name in internal form, so a name of "a.b.C" writes
        // "La/b/C;".
        if (!clazz.isPrimitive()) {
            builder.append("L");

            final String typeName = NSLRManager.getName(clazz).replace('.', '/');

            builder.append(typeName);

            builder.append(";");
        } else {
            String typeName = "";

            if (clazz == boolean.class) {
                typeName = "Z";
            } else if (clazz == byte.class) {
                typeName = "B";
            } else if (clazz == short.class) {
                typeName = "S";
            } else if (clazz == char.class) {
                typeName = "C";
            } else if (clazz == int.class) {
                typeName = "I";
            } else if (clazz == float.class) {
                typeName = "F";
            } else if (clazz == long.class) {
                typeName = "J";
            } else if (clazz == double.class) {
                typeName = "D";
            } else if (clazz == void.class) {
                typeName = "V";
            }

            builder.append(typeName);
        }
    }

    /*
     * Writes a method stub's parameter descriptors to the given string builder.
     */
    private static void writeParameterTypesDescriptor(final StringBuilder builder, final Class[] paramTypes) {

        builder.append("(");

        for (Class c : paramTypes)
            writeTypeDescriptor(builder, c);

        builder.append(")");
    }

    /*
     * Writes a method descriptor to the given string builder.
     */
    static void writeDescriptor(final StringBuilder builder, final java.lang.reflect.Method method) {

        // For example, String foo(int, long[]) gives "(I[J)" followed by the return type's
        // descriptor.
        writeParameterTypesDescriptor(builder, method.getParameterTypes());

        writeTypeDescriptor(builder, method.getReturnType());
    }

    /*
     * Writes a constructor descriptor to the given string builder.
     */
    static void writeDescriptor(final StringBuilder builder, final java.lang.reflect.Constructor constructor) {

        writeParameterTypesDescriptor(builder, constructor.getParameterTypes());

        // Constructors always describe a void return, matching the JVM form "(...)V".
        builder.append("V");
    }

    /*
     * Writes a field descriptor to the given string builder.
     */
    static void writeDescriptor(final StringBuilder builder, final java.lang.reflect.Field field) {

        writeTypeDescriptor(builder, field.getType());
    }

    /*
     * Provides a generic toString() method implementation for subclasses.
     */
    String toString(final AccessibleObject member, final java.lang.reflect.Method trapMethod) {
        // Fake members print their own form and ignore both arguments.
        if (fakeMember != null) return fakeMember.toString();

        final StringBuilder builder = new StringBuilder();

        // For example, a Method prints as "MethodBackend[<method>-><trap>]", with the arrow part
        // only when a trap method is given.
        builder.append(member.getClass().getSimpleName()).append("Backend[");

        builder.append(member);

        if (trapMethod != null) builder.append("->").append(trapMethod);

        builder.append("]");

        return builder.toString();
    }

}
