/*
 * Finds classes on the current call stack, looks up fields, methods and constructors with access
 * enabled, and invokes methods reflectively with typed results. Stack lookup goes through a
 * SecurityManager subclass that exposes getClassContext. getCallerClasses strips the lookup's own
 * frames, so getCallerClass and getCallerClassOf index from the user's frame, and
 * getDeclaringField(String, String) uses getCallerClassOf to choose a class loader. The strict
 * typed invoke variants go through invoke, which reports incompatibility or failure through the
 * REFLECTION self-test and throws. The defaulting variants go through invokeObject, which yields a
 * fallback instead of calling an incompatible method.
 */
package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Utility methods for working with reflective objects: caller class lookup, field and method
 * lookup with access enabled, typed reflective invocation and the modifier masks of the
 * reflective types.
 */
//@formatter:off
@Inaccessible
public final class ReflectionUtils
{
    /**
     * Empty parameter-type array for looking up no-argument methods and constructors.
     */
    public static final Class[]     NO_ARGUMENT_TYPES   = new Class[0];
    public static final Object[]    EMPTY_ARGS          = new Object[0];
    /**
     * Passes one null argument to a one-parameter method; a bare null in the varargs position of
     * invoke would arrive as a null params array instead of an array holding null.
     */
    public static final Object[]    NULL_ARGS           = new Object[]{ null };
    /**
     * Fixed masks that the classModifiers() through parameterModifiers() accessors below return
     * unchanged.
     */
    private static final int        CLASS_MODIFIERS         = 3103;
    private static final int        INTERFACE_MODIFIERS     = 3087;
    private static final int        CONSTRUCTOR_MODIFIERS   = 7;
    private static final int        METHOD_MODIFIERS        = 3391;
    private static final int        FIELD_MODIFIERS         = 223;
    private static final int        PARAMETER_MODIFIERS     = 16;
    /**
     * Count of leading entries dropped from the class context, the frames of this lookup itself.
     */
    private static final int        CALLER_CLASS_INDEX  = 2;
    //.................................................................................................

    /**
     * An array of currently loaded classes in the call-stack.
     */
    public static Class<?>[] getCallerClasses()
    {
        // Index 0 is the innermost frame, so after the shift the caller of getCallerClasses sits
        // at index 0.
        Class<?>[] classes = ClassContextCaller.INSTANCE.getClassContext();
        if (classes != null)
        {
            // shift the frames of this lookup away from view
            int subLength = classes.length - CALLER_CLASS_INDEX;
            // Reports through the REFLECTION self-test when the stack holds nothing beyond the
            // lookup's own frames.
            if (subLength <= 0)
                BuiltInSelfTest.REFLECTION.fail("Invalid caller class index");
            // arraycopy treats overlapping ranges as if copied through a temporary, so an in-place
            // shift is correct; e.g. [lookup, lookup, A, B] becomes [A, B, Void, Void].
            System.arraycopy(classes, CALLER_CLASS_INDEX, classes, 0, subLength);
            // Void.class marks the vacated tail so the array keeps its length; getCallerClass and
            // getCallerClassOf read it as "no caller".
            Arrays.fill(classes, subLength, classes.length, Void.class);
        }
        return classes;
    }
    /**
     * Returns the caller's call stack depth where 0 is the caller of this method or null if the
     * requested depth is out of boounds.
     * @param depth the caller classes depth, starting at zero
     */
    public static Class<?> getCallerClass(int depth)
    {
        // Index 0 here is ReflectionUtils itself (the caller of getCallerClasses), which is why
        // depth is incremented: if A calls getCallerClass(0), the array is [ReflectionUtils, A,
        // ...] and A is returned.
        Class<?>[] classes = getCallerClasses();
        ++depth; // remove the caller from view
        // Past the end or on the Void.class padding the result is null rather than an exception.
        if (classes == null || depth >= classes.length || classes[depth] == Void.class)
            return null;
        return classes[depth];
    }
    // exposes the protected class context of the call stack
    final static class ClassContextCaller extends SecurityManager
    {
        final static ClassContextCaller INSTANCE = new ClassContextCaller();
        @Override
        public Class[] getClassContext()
        {
            return super.getClassContext();
        }
    }
    /**
     * @return the caller class of &lt;code&gt;called&lt;/code&gt; or null if no caller class
     * exists
     */
    public static Class getCallerClassOf(Class called)
    {
        // Scans from the innermost frame and returns the first entry after the first occurrence of
        // called that is not called itself; e.g. [ReflectionUtils, ReflectionUtils, X] with called
        // ReflectionUtils yields X, while padding or an absent class yields null.
        Class[] callers = getCallerClasses();
        if (callers != null)
        {
            boolean foundCalled = false;
            for (Class next : callers)
            {
                if (next == called)
                    foundCalled = true;
                else if (foundCalled)
                    return next == Void.class ? null : next;
            }
        }
        return null;        
    }
    //.................................................................................................

    private static UnsupportedOperationException failed(String msg)
    {
        // Reports only when the self-test is enabled, then always throws; the return type lets
        // callers write "throw failed(msg)" so the compiler sees the path end.
        BuiltInSelfTest.REFLECTION.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }
    /**
     * @return the reflective field, throws if none
     */
    public static Field getDeclaringFieldOrFail(String className, String fieldName)
    {
        Field field = getDeclaringField(className, fieldName);
        if (field == null)
        {
            String msg = "Invalid field '" + fieldName + "' in class '" + className+ "'";
            throw failed(msg);
        }
        return field;
    }
    /**
     * @return the reflective field of a class in the supplied class hierarchy, or null if the
     * class cannot be found
     */
    public static Field getDeclaringField(String className, String fieldName)
    {
        // Resolves by the class loader of the first class outside ReflectionUtils on the stack, or
        // the bootstrap loader (null) when there is none.
        Class caller = getCallerClassOf(ReflectionUtils.class);
        ClassLoader loader = caller != null ? caller.getClassLoader() : null;
        try
        {
            // The slash replacement accepts internal names such as a/b/C; initialize is false, so
            // static initializers do not run during the lookup.
            return getDeclaringField(
                                     Class.forName(className.replace('/', '.'), false, loader), 
                                     fieldName);
        }
        catch (ClassNotFoundException missing)
        {
            // A missing class yields null; the OrFail variant turns that into a thrown exception.
            return null;
        }
    }

    /**
     * @return the reflective field, throws if none
     */
    public static Field getDeclaringFieldOrFail(Class clazz, String name)
    {
        Field field = getDeclaringField(clazz, name);
        if (field == null)
        {
            String msg = "Invalid field '" + name + "' in class '" + clazz+ "'";
            throw failed(msg);
        }
        return field;
    }
    /**
     * @return the reflective field of a class object in the supplied class hierarchy search
     */
    public static Field getDeclaringField(Class clazz, String name)
    {
        // Walks the superclass chain only, so interface fields are not found, and the first match
        // wins: a subclass field hides a superclass field of the same name.
        for (Class next = clazz; next != null; next = next.getSuperclass())
        {
            try
            {
                Field field = next.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException none)
            {}
        }
        return null;
    }

    /**
     * Unlike getDeclaringField, these variants look only at the given class and propagate
     * NoSuchMethodException or NoSuchFieldException instead of returning null.
     */
    public static Method getDeclaredMethodUnsafe(Class clazz, String name, Class[] args)
        throws NoSuchMethodException
    {
        Method method = clazz.getDeclaredMethod(name, args);
        method.setAccessible(true);
        return method;
    }

    public static Field getDeclaredFieldUnsafe(Class clazz, String name)
        throws NoSuchFieldException
    {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Only this lookup swallows a SecurityException from setAccessible, so the constructor it
     * returns may still be inaccessible.
     */
    public static Constructor getDeclaredConstructorUnsafe(Class clazz, Class[] args)
        throws NoSuchMethodException
    {
        Constructor constructor = clazz.getDeclaredConstructor(args);
        try
        {
            constructor.setAccessible(true);
        }
        catch (SecurityException failed)
        {
            // ignore
        }
        return constructor;
    }

    /**
     * getMethod and getConstructor find only public members, getMethod including inherited ones.
     */
    public static Method getMethodUnsafe(Class clazz, String name, Class[] args)
        throws NoSuchMethodException
    {
        Method method = clazz.getMethod(name, args);
        method.setAccessible(true);
        return method;
    }

    public static Constructor getConstructorUnsafe(Class clazz, Class[] args)
        throws NoSuchMethodException
    {
        Constructor constructor = clazz.getConstructor(args);
        constructor.setAccessible(true);
        return constructor;
    }

    /**
     * The array variants return the members without enabling access on any of them.
     */
    public static Method[] getDeclaredMethodsUnsafe(Class clazz)
    {
        return clazz.getDeclaredMethods();
    }

    public static Field[] getDeclaredFieldsUnsafe(Class clazz)
    {
        return clazz.getDeclaredFields();
    }

    public static Constructor[] getDeclaredConstructorsUnsafe(Class clazz)
    {
        return clazz.getDeclaredConstructors();
    }

    public static Method[] getMethodsUnsafe(Class clazz)
    {
        return clazz.getMethods();
    }
    /**
     * Tests the reflective method for being a method from an interface and 
     * marked as default.
     * @return true if the method is a default method from an interface
     */
    public static boolean isDefaultMethod(Method method)
    {
        // A default method is public, neither abstract nor static, and declared in an interface;
        // an abstract interface method (PUBLIC|ABSTRACT) masks to something other than PUBLIC and
        // yields false, as do static and private interface methods.
        int modifiers = method.getModifiers();
        return    (modifiers&(Modifier.PUBLIC|Modifier.ABSTRACT|Modifier.STATIC))
               == Modifier.PUBLIC
               && method.getDeclaringClass().isInterface();
    }
    /**
     * Loads and initializes the class through the bootstrap loader, tries public and inherited
     * methods first, then non-public methods declared on the class itself; a missing class or
     * method yields null.
     */
    public static Method getJvmMethod(String className, String methodName, Class... params)
    {
        try 
        {
            Class clazz = Class.forName(className, true, null);
            try
            {
                Method method = clazz.getMethod(methodName, params);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                try
                {
                    Method method = clazz.getDeclaredMethod(methodName, params);
                    method.setAccessible(true);
                    return method;
                }
                catch (NoSuchMethodException e1)
                {
                    // not an existent method
                }
            }
        }
        catch (ClassNotFoundException failed)
        {
            // not a valid class 
            return null;
        }
        catch (Exception failed)
        {
            // Any other Exception, for example from setAccessible, is reported under the
            // CLASSLOADING self-test and thrown.
            throw BuiltInSelfTest.CLASSLOADING.failWithThrow(failed);
        }
        return null;
    }
    //.................................................................................................

    public static boolean invokeBoolean(Method method, Object target, Object... params)
    {
        // Strict variants: a null result, which includes any void method, or a result of another
        // boxed type is reported as an invalid return type and thrown.
        Object result = invoke(method, target, params);
        if (result instanceof Boolean)
            return (Boolean)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static byte invokeByte(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Byte)
            return (Byte)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static char invokeChar(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Character)
            return (Character)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static short invokeShort(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Short)
            return (Short)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static int invokeInt(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Integer)
            return (Integer)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static float invokeFloat(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Float)
            return (Float)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static long invokeLong(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Long)
            return (Long)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static double invokeDouble(Method method, Object target, Object... params)
    {
        Object result = invoke(method, target, params);
        if (result instanceof Double)
            return (Double)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static boolean invokeBoolean(boolean defaultValue, Method method, Object target, Object... params)
    {
        // Defaulting variants: an incompatible method or target makes invokeObject return null,
        // and null or a wrong boxed type falls back to defaultValue; e.g. invokeInt(-1, m, t) with
        // m returning a Long gives -1. Exceptions thrown by the invoked method still propagate.
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Boolean)
            return (Boolean)result;
        return defaultValue;
    }

    public static byte invokeByte(byte defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Byte)
            return (Byte)result;
        return defaultValue;
    }

    public static char invokeChar(char defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Character)
            return (Character)result;
        return defaultValue;
    }

    public static short invokeShort(short defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Short)
            return (Short)result;
        return defaultValue;
    }

    public static int invokeInt(int defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Integer)
            return (Integer)result;
        return defaultValue;
    }

    public static float invokeFloat(float defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Float)
            return (Float)result;
        return defaultValue;
    }

    public static long invokeLong(long defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Long)
            return (Long)result;
        return defaultValue;
    }

    public static double invokeDouble(double defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof Double)
            return (Double)result;
        return defaultValue;
    }

    public static String invokeString(Method method, Object target, Object... params)
    {
        // Uses invokeObject, so unlike the other strict variants an incompatible method or target
        // ends in the invalid-return-type failure with a null result.
        Object result = invokeObject(null, method, target, params);
        if (result instanceof String)
            return (String)result;
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Invalid return type '"+result+"' for method '"+method+"'");
    }

    public static String invokeString(String defaultValue, Method method, Object target, Object... params)
    {
        Object result = invokeObject(null, method, target, params);
        if (result instanceof String)
            return (String)result;
        return defaultValue;
    }
    //.................................................................................................

    /**
     * @return the return object returned from the method call (may have an unboxed variation)
     */
    public static Object invoke(
                                Method method, 
                                Object target, 
                                Object... params)
    {
        // A null method or incompatible target builds the detailed message only when the self-test
        // is enabled, and always ends in UnsupportedOperationException.
        if (method == null || !isMethodAndTargetCompatible(method, target))
        {
            if (BuiltInSelfTest.REFLECTION.isEnabled())
                BuiltInSelfTest.REFLECTION.fail("Target type '"+
                                                    (target != null ? target.getClass() : null)+
                                                "' is not compatible with method '"+method+"'");
            throw new UnsupportedOperationException("The JVM does not support this operation");
        }
        try
        {
            // Primitive results come back boxed, which the typed wrappers unbox.
            return method.invoke(target, params);
        }
        catch (InvocationTargetException failed)
        {
            // Rethrows the invoked method's own exception, unwrapped and undeclared, so callers
            // see its original type.
            Throwable cause = failed.getTargetException();
            throw UnsafeUtils.throwException(cause);
        }
        catch (Exception failed)
        {
            // Remaining failures, such as IllegalAccessException or an IllegalArgumentException
            // for a wrong argument count or types, are reported and thrown through the REFLECTION
            // self-test.
            throw BuiltInSelfTest.REFLECTION.failWithThrow(failed, "Failure invoking method '"+
                                                                       method + "' with target type '"+
                                                                       (target != null ?
                                                                        target.getClass() : null)+
                                                                   "'");
        }
    }
    /**
     * @return the return object returned from the method call or it if the method is 
     * not compatible with the target.
     */
    public static Object invokeObject(
                                      Object nullIfIncompatible, 
                                      Method method, 
                                      Object target, 
                                      Object... params)
    {
        // Checking before calling invoke keeps invoke's incompatibility failure from being reached
        // here.
        if (method != null && isMethodAndTargetCompatible(method, target))
            return invoke(method, target, params);
        return nullIfIncompatible;
    }
    //.................................................................................................
    
    /**
     * @return true if the target can be safely used in an invokvevirtual call
     */
    private static boolean isMethodAndTargetCompatible(Method method, Object target)
    {
        // A null target fits only a static method; otherwise the declaring class must be a
        // supertype of the target's runtime class, e.g. Object.toString with a String target fits,
        // String.length with an Integer target does not.
        if (target == null)
            return Modifier.isStatic(method.getModifiers());
        return method.getDeclaringClass().isAssignableFrom(target.getClass());
    }

    //.................................................................................................
    
    public static int classModifiers()
    {
        return CLASS_MODIFIERS;
    }

    public static int interfaceModifiers() 
    {
        return INTERFACE_MODIFIERS;
    }

    public static int constructorModifiers()
    {
        return CONSTRUCTOR_MODIFIERS;
    }

    public static int methodModifiers()
    {
        return METHOD_MODIFIERS;
    }

    public static int fieldModifiers()
    {
        return FIELD_MODIFIERS;
    }

    public static int parameterModifiers()
    {
        return PARAMETER_MODIFIERS;
    }

    //.................................................................................................

    /**
     * Rethrows the throwable wrapped in the reflective Invocation Target as an unchecked
     * throwable.
     *
     * @return never returns normally; declared so callers can write
     * &lt;code&gt;throw deInvoke(wrapped)&lt;/code&gt;
     */
    public static Error deInvoke(InvocationTargetException wrapped)
    {
        // getCause on an InvocationTargetException is the target exception; the Error return type
        // exists only for the throw syntax.
        throw UnsafeUtils.throwException(wrapped.getCause());
    }

    /**
     * Returns the annotations of the public static final String fields of the class, keyed by
     * the value of each field.
     * 
     * @param annotationType Class&lt;T&gt; the type of the annotation looked up on all detected
     * fields
     * @param clazz Class&lt;T&gt; the target class
     * @return Map&lt;String, T&gt; the map of field values with their reflective annotations.
     * Because this is tree map, the keys are sorted in ascending order.
     */
    public static <T extends Annotation> Map<String, T> getAnnotatedConstantFields(
                                                                    Class<T> annotationType, 
                                                                    Class<?> clazz)
    {
        // Keyed by field value, so two fields holding equal strings keep only the annotation
        // processed last, and getFields order is not specified.
        TreeMap<String, T> mapOfFields = new TreeMap<>();
        // getFields returns public fields only, including those inherited from superclasses and
        // interfaces.
        Field[] fields = clazz.getFields();
        for (Field f : fields)
        {
            T annotation = f.getAnnotation(annotationType);
            int modifiers = f.getModifiers();
            try
            {
                // Short-circuiting ensures f.get(null) runs only on static fields; values that are
                // not Strings, null among them, are skipped.
                if (annotation != null
                    && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
                    && Modifier.isPublic(modifiers)
                    && f.get(null) instanceof String)
                {
                    String field = (String)f.get(null);
                    mapOfFields.put(field, annotation);
                }
            }
            catch (IllegalAccessException e)
            {}
        }
        return mapOfFields;
    }
}
//@formatter:on
