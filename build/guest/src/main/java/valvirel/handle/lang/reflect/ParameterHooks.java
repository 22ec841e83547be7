/*
 * Gives java.lang.reflect.Parameter its behaviour by routing each hooked method to a
 * ParameterBackend stored in the Parameter's per-object Tag. newParameter builds a Parameter
 * without running a constructor and fills three slots: the backend in tag.reference, the parameter
 * index in tag.value, and Parameter's own executable field. The backend answers name, type,
 * modifiers, flags, equality and annotations. The declaring executable, generic type and annotated
 * type come from the executable field, indexed by the tag's index. The generic type is cached in
 * the Parameter's parameterTypeCache field after the first lookup.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.handle.lang.AnnotationHooksJava8Plus;
import valvirel.host.lang.reflect.ParameterBackend;

@Inaccessible
public final class ParameterHooks {
    /**
     * The Tag's reference slot holds the backend and its value slot holds the index, and every
     * hook below reads them through these four accessors, so newParameter must set both before any
     * hook runs on the instance.
     */
    private static ParameterBackend getBackend(Tag tag) {
        return (ParameterBackend)tag.reference;
    }
    private static void setBackend(Tag tag, ParameterBackend backend) {
        tag.reference = backend;
    }
    private static int getIndex(Tag tag) {
        return (int)tag.value;
    }
    private static void setIndex(Tag tag, int index) {
        tag.value = index;
    }

    /**
     * Reflective handle on Parameter's executable field, needed because the instance made by
     * newParameter never runs a constructor that would set it.
     */
    private static final FieldAccess<Executable> EXECUTABLE_FIELD =
        new FieldAccess(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.executable");

    static Parameter newParameter(ParameterBackend backend, Executable executable, int index) {
        // allocateInstance skips every constructor, so the object starts with its fields null or
        // zero and the three writes below are all of its setup.
        Parameter parameter = (Parameter)UnsafeUtils.allocateInstance(Parameter.class);
        Tag tag = TagAccessor.getTag(parameter);
        setBackend(tag, backend);
        EXECUTABLE_FIELD.setObject(parameter, executable);
        setIndex(tag, index);
        return parameter;
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.equals(Ljava/lang/Object;)Z"
    )
    public static boolean equals(Tag tag, Parameter impl, Object other) {
        // Equality rests only on the backends' equals, and the executable and index are not
        // compared here. Anything that is not a Parameter, null included, is not equal.
        if(other instanceof Parameter) {
            return getBackend(tag).equals(getBackend(TagAccessor.getTag(other)));
        } else {
            return false;
        }
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.hashCode()I"
    )
    public static int hashCode(Tag tag, Parameter impl) {
        // Hashes the same backend that equals compares, so Parameters that compare equal also hash
        // equally.
        return getBackend(tag).hashCode();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.isNamePresent()Z"
    )
    public static boolean isNamePresent(Tag tag, Parameter impl) {
        return getBackend(tag).isNamePresent();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.toString()Ljava/lang/String;"
    )
    public static String toString(Tag tag, Parameter impl) {
        StringBuilder sb = new StringBuilder();
        Type type = impl.getParameterizedType();
        String typename = type.getTypeName();

        // Modifier.toString gives an empty string for 0, so the separating space is added only
        // when some modifier bit is set.
        sb.append(Modifier.toString(getModifiers(tag, impl)));
        if(0 != getModifiers(tag, impl)) {
            sb.append(' ');
        }

        if(isVarArgs(tag, impl)) {
            // For a varargs parameter the trailing "[]" of the type name becomes "...". For
            // example, "java.lang.String[]" turns into "java.lang.String...", so a final varargs
            // parameter named args prints as "final java.lang.String... args".
            sb.append(typename.replaceFirst("\\[\\]$", "..."));
        } else {
            sb.append(typename);
        }

        sb.append(' ');
        sb.append(getName(tag, impl));
        return sb.toString();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getDeclaringExecutable()Ljava/lang/reflect/Executable;"
    )
    public static Executable getDeclaringExecutable(Tag tag, Parameter impl) {
        // Returns the executable written into the field by newParameter, not anything held by the
        // backend.
        return PrivilegedAccessor.getExecutable(impl);
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getModifiers()I"
    )
    public static int getModifiers(Tag tag, Parameter impl) {
        return getBackend(tag).getModifiers();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getName()Ljava/lang/String;"
    )
    public static String getName(Tag tag, Parameter impl) {
        return getBackend(tag).getName();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getParameterizedType()Ljava/lang/reflect/Type;"
    )
    public static Type getParameterizedType(Tag tag, Parameter impl) {
        // A null cache means the type has not been looked up yet. The first call takes the entry
        // at this index from the executable's full generic parameter list and stores it, and later
        // calls return the stored Type. For index 1 of m(int, List<String>), the cached value is
        // List<String>.
        Type type = PrivilegedAccessor.getParameterTypeCache(impl);

        if(null == type) {
            Executable executable = PrivilegedAccessor.getExecutable(impl);
            type = ExecutableHooks.getAllGenericParameterTypes(TagAccessor.getTag(executable),
                executable)[getIndex(tag)];
            PrivilegedAccessor.setParameterTypeCache(impl, type);
        }
        return type;
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getType()Ljava/lang/Class;"
    )
    public static Class<?> getType(Tag tag, Parameter impl) {
        return getBackend(tag).getType();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getAnnotatedType()Ljava/lang/reflect/AnnotatedType;"
    )
    public static AnnotatedType getAnnotatedType(Tag tag, Parameter impl) {
        // Not cached: each call asks the declaring executable for its whole annotated-type array
        // and picks the entry at this parameter's index.
        return PrivilegedAccessor.getExecutable(impl).getAnnotatedParameterTypes()[getIndex(tag)];
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.isImplicit()Z"
    )
    public static boolean isImplicit(Tag tag, Parameter impl) {
        return getBackend(tag).isImplicit();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.isSynthetic()Z"
    )
    public static boolean isSynthetic(Tag tag, Parameter impl) {
        return getBackend(tag).isSynthetic();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.isVarArgs()Z"
    )
    public static boolean isVarArgs(Tag tag, Parameter impl) {
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;"
    )
    public static Annotation getAnnotation(Tag tag, Parameter impl, Class clazz) {
        // All six annotation queries pass the backend, not the Parameter, to the shared annotation
        // hooks. The by-type lookups and getDeclaredAnnotation go through the Java 8 variant.
        return AnnotationHooks.getAnnotation(getBackend(tag), clazz);
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getAnnotations()[Ljava/lang/annotation/Annotation;"
    )
    public static Annotation[] getAnnotations(Tag tag, Parameter impl) {
        return AnnotationHooks.getAnnotations(getBackend(tag));
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;"
    )
    public static Annotation[] getAnnotationsByType(Tag tag, Parameter impl, Class clazz) {
        return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), clazz);
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getDeclaredAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;"
    )
    public static Annotation getDeclaredAnnotation(Tag tag, Parameter impl, Class clazz) {
        return AnnotationHooksJava8Plus.getDeclaredAnnotation(getBackend(tag), clazz);
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;"
    )
    public static Annotation[] getDeclaredAnnotations(Tag tag, Parameter impl) {
        return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
    }

    @MethodHookFor(
        method = "java/lang/reflect/Parameter.getDeclaredAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;"
    )
    public static Annotation[] getDeclaredAnnotationsByType(Tag tag, Parameter impl, Class clazz) {
        return AnnotationHooksJava8Plus.getDeclaredAnnotationsByType(getBackend(tag), clazz);
    }

    @Inaccessible
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Reads and writes Parameter's executable and parameterTypeCache fields directly, giving
         * the hooks above the state that the public API does not expose.
         */
        private static Executable getExecutable(Parameter parameter) {
            return parameter.executable;
        }

        private static Type getParameterTypeCache(Parameter parameter) {
            return parameter.parameterTypeCache;
        }

        private static void setParameterTypeCache(Parameter parameter, Type parameterTypeCache) {
            parameter.parameterTypeCache = parameterTypeCache;
        }
    }
}
