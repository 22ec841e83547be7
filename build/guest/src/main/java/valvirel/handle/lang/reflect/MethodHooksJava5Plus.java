/*
 * Hooks for Method's generics and annotation queries build on MethodHooks. The generic signature
 * and the MethodRepository are cached lazily in the Method's own signature and genericInfo fields
 * through the nested PrivilegedAccessor. getGenericSignature fills the signature from the backend
 * on first use. getGenericInfo then parses that signature with a CoreReflectionFactory scoped to
 * the method. The type-parameter and generic-type hooks test for a signature first and otherwise
 * fall back to the plain types from MethodHooks. The annotation hooks pass the backend to
 * AnnotationHooks.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooks;
import valvirel.host.lang.reflect.MethodBackend;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.MethodRepository;
import sun.reflect.generics.scope.MethodScope;

@Inaccessible
public class MethodHooksJava5Plus extends MethodHooks
{

    @MethodHookFor(method = "java/lang/reflect/Method.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
    public static TypeVariable<Method>[] getTypeParameters(final Tag tag, final Method impl) {
        // Without a generic signature, a new empty array is returned on each call, and no
        // repository is built.
        if (getGenericSignature(tag, impl) != null) {
            return (TypeVariable<Method>[]) getGenericInfo(tag, impl).getTypeParameters();
        } else {
            return (TypeVariable<Method>[]) new TypeVariable[0];
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.toGenericString()Ljava/lang/String;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toGenericString(final Tag tag, final Method impl) {
        try {
            StringBuilder sb = new StringBuilder();
            int mod = getModifiers(tag, impl) & MethodBackend.methodModifiers();

            if (mod != 0) {
                sb.append(Modifier.toString(mod)).append(' ');
            }
            // Type parameters print as "<T,U> " before the return type, joined by a comma with no
            // space.
            TypeVariable<?>[] typeparms = getTypeParameters(tag, impl);

            if (typeparms.length > 0) {
                boolean first = true;
                sb.append('<');

                for (TypeVariable<?> typeparm : typeparms) {
                    if (!first)
                        sb.append(',');
                    sb.append(typeparm.toString());
                    first = false;
                }
                sb.append("> ");
            }

            Type genRetType = getGenericReturnType(tag, impl);
            // A plain Class is named through FieldHooks.getTypeName. Any other Type, such as a
            // parameterized or variable type, uses its own toString.
            sb.append(((genRetType instanceof Class) ? FieldHooks.getTypeName(null, null, (Class) genRetType) : genRetType.toString())).append(' ');
            sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(tag, impl))).append('.');
            sb.append(getName(tag, impl)).append('(');
            Type[] params = getGenericParameterTypes(tag, impl);
            for (int j = 0; j < params.length; j++) {
                String param = (params[j] instanceof Class) ? FieldHooks.getTypeName(null, null, (Class)params[j]) : (params[j].toString());
                // For a varargs method only the last parameter is rewritten, and only a trailing
                // "[]" is replaced. So "java.lang.String[]" becomes "java.lang.String...", and
                // "int[][]" becomes "int[]...".
                if (isVarArgs(tag, impl) && (j == params.length - 1)) // replace T[] with T...
                    param = param.replaceFirst("\\[\\]$", "...");
                sb.append(param);
                if (j < (params.length - 1))
                    sb.append(',');
            }
            sb.append(')');
            Type[] exceptions = getGenericExceptionTypes(tag, impl);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    // Class exceptions print by getName. Type variables and other Types print by
                    // toString.
                    sb.append((exceptions[k] instanceof Class) ? ((Class)exceptions[k]).getName() : exceptions[k].toString());
                    if (k < (exceptions.length - 1))
                        sb.append(',');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // As in toString, a failure while building is reported in the returned string as "<"
            // plus the exception, not thrown.
            return "<" + e + ">";
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericParameterTypes()[Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericParameterTypes(final Tag tag, final Method impl) {
        // With no generic signature, the erased Class[] from getParameterTypes is returned as the
        // Type[].
        if (hasGenericInformation(tag, impl)) {
            return getGenericInfo(tag, impl).getParameterTypes();
        } else {
            return getParameterTypes(tag, impl);
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericExceptionTypes()[Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Type[] getGenericExceptionTypes(final Tag tag, final Method impl) {
        Type[] result;
        // Falls back to the erased exception types not only without a signature but also when the
        // parsed signature lists no exceptions. The assignment inside the condition runs only if a
        // signature exists.
        if (hasGenericInformation(tag, impl) && ((result = getGenericInfo(tag, impl).getExceptionTypes()).length > 0)) {
            return result;
        } else {
            return getExceptionTypes(tag, impl);
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericReturnType()Ljava/lang/reflect/Type;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8})
    public static Type getGenericReturnType(final Tag tag, final Method impl) {
        // Tests the same condition as hasGenericInformation. This hook is also registered for
        // ANY_8, which the Java 8 class does not replace.
        if (getGenericSignature(tag, impl) != null) {
            return getGenericInfo(tag, impl).getReturnType();
        } else {
            return getReturnType(tag, impl);
        }
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterAnnotations()[[Ljava/lang/annotation/Annotation;")
    public static Annotation[][] getParameterAnnotations(final Tag tag, final Method impl) {
        return AnnotationHooks.getParameterAnnotations(getBackend(tag));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isAnnotationPresent(Ljava/lang/Class;)Z")
    public static boolean isAnnotationPresent(final Tag tag, final AccessibleObject impl, final Class<? extends Annotation> annotationType) {
        return AnnotationHooks.isAnnotationPresent(getBackend(tag), annotationType);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getDeclaredAnnotations(final Tag tag, final AccessibleObject impl) {
        return AnnotationHooks.getDeclaredAnnotations(getBackend(tag));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] getAnnotations(final Tag tag, final AccessibleObject impl) {
        return AnnotationHooks.getAnnotations(getBackend(tag));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static Annotation getAnnotation(final Tag tag, final AccessibleObject impl, final Class annotationType) {
        return AnnotationHooks.getAnnotation(getBackend(tag), annotationType);
    }


    /*
     * Lazily copies the backend's generic signature into the Method object.
     */
    @MethodHookFor(method = "java/lang/reflect/Method.getSignature()Ljava/lang/String;")
    public static String getGenericSignature(final Tag tag, final Method impl) {
        // When the backend's signature is null, the field stays null. The backend is then asked
        // again on every call.
        if (PrivilegedAccessor.getSignature(impl) == null) {
            PrivilegedAccessor.setSignature(impl, getBackend(tag).getGenericSignature());
        }

        return PrivilegedAccessor.getSignature(impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getFactory()Lsun/reflect/generics/factory/GenericsFactory;")
    public static GenericsFactory getFactory(final Tag tag, final Method impl) {
        // A new factory is made on each call and is not cached. Here it is only used when
        // getGenericInfo builds its repository for the first time.
        return CoreReflectionFactory.make(impl, MethodScope.make(impl));
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getGenericInfo()Lsun/reflect/generics/repository/MethodRepository;")
    public static MethodRepository getGenericInfo(final Tag tag, final Method impl) {
        if (PrivilegedAccessor.getGenericInfo(impl) == null) {
            // getGenericSignature runs first and fills the signature field. The repository is then
            // built once and kept in genericInfo for later calls. Callers in this class reach this
            // only after confirming that a signature exists.
            PrivilegedAccessor.setGenericInfo(impl, MethodRepository.make(getGenericSignature(tag, impl), getFactory(tag, impl)));
        }
        return PrivilegedAccessor.getGenericInfo(impl);
    }

    @MethodHookFor(method = "java/lang/reflect/Method.hasGenericInformation()Z")
    public static boolean hasGenericInformation(final Tag tag, final Method impl) {
        return getGenericSignature(tag, impl) != null;
    }


    /**
     * Reads and writes Method's signature and genericInfo fields directly. These two fields are
     * the caches the hooks above fill.
     */
    public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        protected static String getSignature(Method method) {
            return method.signature;
        }

        protected static void setSignature(Method method, String signature) {
            method.signature = signature;
        }

        protected static MethodRepository getGenericInfo(Method method) {
            return method.genericInfo;
        }

        protected static void setGenericInfo(Method method, MethodRepository genericInfo) {
            method.genericInfo = genericInfo;
        }
    }
}
