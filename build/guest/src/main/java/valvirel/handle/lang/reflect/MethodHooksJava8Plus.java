/*
 * Java 8 registrations (JREInfo.ANY_8) replace the earlier toString, toGenericString, generic
 * parameter and exception types, and getAnnotation hooks. Most of these forward to ExecutableHooks
 * helpers, passing Method-specific inputs such as Modifier.methodModifiers() and impl.isDefault().
 * The two header hooks write the return type, declaring class and name into a supplied
 * StringBuilder. Unlike the earlier hooks, several of these read through impl's public Method
 * methods rather than the tag's backend.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

@Inaccessible
public class MethodHooksJava8Plus extends MethodHooksJava5Plus
{

    @MethodHookFor(method = "java/lang/reflect/Method.toGenericString()Ljava/lang/String;", jre = JREInfo.ANY_8)
    public static String toGenericString(final Tag tag, final Method impl) {
        // Passes the method modifier mask and the default flag so that the shared builder can
        // format a method rather than a constructor.
        return ExecutableHooks.sharedToGenericString(tag, impl, Modifier.methodModifiers(), impl.isDefault());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toGenericString(Ljava/lang/StringBuilder;)V", jre = JREInfo.ANY_8)
    public static void specificToGenericStringHeader(final Tag tag, final Method impl, final StringBuilder sb) {
        // Getting the type from impl.getGenericReturnType lets a type variable or parameterized
        // type print by its getTypeName instead of as an erased class.
        Type genRetType = impl.getGenericReturnType();
        sb.append(genRetType.getTypeName()).append(' ');
        sb.append(impl.getDeclaringClass().getTypeName()).append('.');
        sb.append(impl.getName());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericParameterTypes()[Ljava/lang/reflect/Type;", jre = JREInfo.ANY_8)
    public static Type[] getGenericParameterTypes(final Tag tag, final Method impl) {
        return ExecutableHooks.getGenericParameterTypes(tag, impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericExceptionTypes()[Ljava/lang/reflect/Type;", jre = JREInfo.ANY_8)
    public static Type[] getGenericExceptionTypes(final Tag tag, final Method impl) {
        return ExecutableHooks.getGenericExceptionTypes(tag, impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toString()Ljava/lang/String;", jre = JREInfo.ANY_8)
    public static String toString(final Tag tag, final Method impl) {
        // The parameter and exception arrays are read from impl and passed in, rather than fetched
        // from the backend here.
        return ExecutableHooks.sharedToString(tag, impl, Modifier.methodModifiers(), impl.isDefault(), impl.getParameterTypes(), impl.getExceptionTypes());
    }

    /**
     * This hook carries no jre restriction. It writes the erased return type, the declaring class
     * and the name, with no trailing space, into the given builder.
     */
    @MethodHookFor(method = "java/lang/reflect/Method.specificToStringHeader(Ljava/lang/StringBuilder;)V")
    public static void specificToStringHeader(final Tag tag, final Method impl, final StringBuilder sb) {
        sb.append(impl.getReturnType().getTypeName()).append(' ');
        sb.append(impl.getDeclaringClass().getTypeName()).append('.');
        sb.append(impl.getName());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", jre = JREInfo.ANY_8)
    public static Annotation getAnnotation(final Tag tag, final Method impl, final Class annotationType) {
        return ExecutableHooks.getAnnotation(tag, impl, annotationType);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isDefault()Z", jre = JREInfo.ANY_8)
    public static boolean isDefault(final Tag tag, final Method impl) {
        return getBackend(tag).isDefault();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotatedReturnType()Ljava/lang/reflect/AnnotatedType;", jre = JREInfo.ANY_8)
    public static AnnotatedType getAnnotatedReturnType(final Tag tag, final Method impl) {
        // The annotated return type is built from impl's generic return type, so a generic
        // signature, when present, shapes the result.
        return ExecutableHooks.getAnnotatedReturnType0(tag, impl, impl.getGenericReturnType());
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterCount()I", jre = JREInfo.ANY_8)
    public static int getParameterCount(final Tag tag, final Method impl) {
        return getBackend(tag).getParameterCount();
    }
}
