/*
 * Static hooks, each registered by MethodHookFor against a java/lang/reflect/Method descriptor,
 * answer calls on a Method from a MethodBackend kept in the Tag's reference field. Each hook
 * receives the Tag and the Method instance and, apart from invoke and toString, forwards the call
 * to the backend. newMethod builds a Method from UnsafeUtils.allocateInstance and stores a backend
 * in its tag, so a backend has to be attached before any hook reads it. toString is assembled from
 * the other hooks rather than from the backend directly.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.MethodBackend;

import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

@Inaccessible
public class MethodHooks
{

    /*
     Internal API
    */
    public static MethodBackend getAttachedBackend(final Method m) {
        // Looks up m's tag first, then reads the backend stored in it.
        return getBackend(TagAccessor.getTag(m));
    }

    protected static MethodBackend getBackend(final Tag tag) {
        // The cast requires the tag's reference to hold a MethodBackend (or null); any other
        // object raises ClassCastException here and in every hook that calls this.
        return (MethodBackend) tag.reference;
    }

    private static void setBackend(final Tag tag, final MethodBackend backend) {
        tag.reference = backend;
    }

    public static Method newMethod(Method cloneFrom) {
        Tag cloneFromTag = TagAccessor.getTag(cloneFrom);
        // The new Method is handed the very backend object of cloneFrom, not a copy, so both
        // Methods share its state.
        MethodBackend backend = getBackend(cloneFromTag);
        return newMethod(backend);
    }

    public static Method newMethod(MethodBackend backend) {
        // The tag is fetched only after allocation, and the backend is stored before the Method is
        // returned, so no caller sees it without one.
        Method method = (Method) UnsafeUtils.allocateInstance(Method.class);
        Tag tag = TagAccessor.getTag(method);
        setBackend(tag, backend);
        return method;
    }

    public static AccessibleObject cloneMember(Method cloneFrom) {
        return newMethod(cloneFrom);
    }

    public static Class[] getUnclonedParameterTypes(final Method m) {
        return getBackend(TagAccessor.getTag(m)).getUnclonedParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isVarArgs()Z")
    public static boolean isVarArgs(final Tag tag, final Method impl) {
        return getBackend(tag).isVarArgs();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isBridge()Z")
    public static boolean isBridge(final Tag tag, final Method impl) {
        return getBackend(tag).isBridge();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.isSynthetic()Z")
    public static boolean isSynthetic(final Tag tag, final Method impl) {
        return getBackend(tag).isSynthetic();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDefaultValue()Ljava/lang/Object;")
    public static Object getDefaultValue(final Tag tag, final Method impl) {
        return getBackend(tag).getDefaultValue();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.equals(Ljava/lang/Object;)Z")
    public static boolean equals(final Tag tag, final Method impl, final Object obj) {
        // A null or non-Method argument fails instanceof and yields false; two Methods are
        // compared by their backends through checkEqual, not by identity.
        if (obj instanceof Method) {
            return MethodBackend.checkEqual(getBackend(tag), getBackend(TagAccessor.getTag(obj)));
        }
        return false;
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getDeclaringClass()Ljava/lang/Class;")
    public static Class<?> getDeclaringClass(final Tag tag, final Method impl) {
        return getBackend(tag).getDeclaringClass();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getExceptionTypes()[Ljava/lang/Class;")
    public static Class<?>[] getExceptionTypes(final Tag tag, final Method impl) {
        return getBackend(tag).getExceptionTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getModifiers()I")
    public static int getModifiers(final Tag tag, final Method impl) {
        return getBackend(tag).getModifiers();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getName()Ljava/lang/String;")
    public static String getName(final Tag tag, final Method impl) {
        return getBackend(tag).getName();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getParameterTypes()[Ljava/lang/Class;")
    public static Class<?>[] getParameterTypes(final Tag tag, final Method impl) {
        return getBackend(tag).getParameterTypes();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.getReturnType()Ljava/lang/Class;")
    public static Class<?> getReturnType(final Tag tag, final Method impl) {
        return getBackend(tag).getReturnType();
    }

    @MethodHookFor(method = "java/lang/reflect/Method.hashCode()I")
    public static int hashCode(final Tag tag, final Method impl) {
        // The hash comes from the backend object, not from impl.
        return getBackend(tag).hashCode();
    }

    @CallerSensitive
    @MethodHookFor(method = "java/lang/reflect/Method.invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")
    public static Object invoke(final Tag tag, final Method impl, final Object obj, final Object... args)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // The access check runs only when impl's accessible flag is clear. Even then, a member
        // that passes Reflection.quickCheckMemberAccess for its declaring class and modifiers
        // skips the caller lookup. Only when both tests fail is the calling class found on VMStack
        // and passed to ReflectHelperStubs.checkAccess.
        if (!impl.isAccessible()) {
            Class thisClass = getDeclaringClass(tag, impl);
            int thisModifiers = getModifiers(tag, impl);
            if (!Reflection.quickCheckMemberAccess(thisClass, thisModifiers)) {
                Class<?> caller = VMStack.getCallerClass(0);
                ReflectHelperStubs.checkAccess(impl, caller, thisClass, obj, thisModifiers);
            }
        }

        // The call reaches the backend only after the access steps above have returned without
        // throwing.
        return getBackend(tag).invoke(obj, args);
    }

    /**
     * Registered only for the JREInfo ANY_4 to ANY_7 values. MethodHooksJava8Plus registers its
     * own toString for ANY_8.
     */
    @MethodHookFor(method = "java/lang/reflect/Method.toString()Ljava/lang/String;", jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7})
    public static String toString(final Tag tag, final Method impl) {
        try {
            StringBuilder sb = new StringBuilder();
            // Modifiers outside the MethodBackend.methodModifiers mask are dropped. When nothing
            // remains, the string starts with the return type and has no leading space.
            int mod = getModifiers(tag, impl) & MethodBackend.methodModifiers();

            if (mod != 0) {
                sb.append(Modifier.toString(mod)).append(' ');
            }
            // Return, declaring and parameter types are named through FieldHooks.getTypeName. For
            // example, parseInt in Integer prints as "public static int
            // java.lang.Integer.parseInt(java.lang.String) throws
            // java.lang.NumberFormatException".
            sb.append(FieldHooks.getTypeName(null, null, getReturnType(tag, impl))).append(' ');
            sb.append(FieldHooks.getTypeName(null, null, getDeclaringClass(tag, impl))).append('.');
            sb.append(getName(tag, impl)).append('(');
            Class<?>[] params = getParameterTypes(tag, impl);
            for (int j = 0; j < params.length; j++) {
                sb.append(FieldHooks.getTypeName(null, null, params[j]));
                // Parameters are joined with a bare comma and no space. A method with no
                // parameters gives "()".
                if (j < (params.length - 1))
                    sb.append(',');
            }
            sb.append(')');
            Class<?>[] exceptions = getExceptionTypes(tag, impl);
            if (exceptions.length > 0) {
                sb.append(" throws ");
                for (int k = 0; k < exceptions.length; k++) {
                    // Exception types use Class.getName rather than FieldHooks.getTypeName. The "
                    // throws " clause appears only when at least one type exists.
                    sb.append(exceptions[k].getName());
                    if (k < (exceptions.length - 1))
                        sb.append(',');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any exception while building the string is returned as "<" plus the exception's text
            // instead of being thrown.
            return "<" + e + ">";
        }
    }
}
