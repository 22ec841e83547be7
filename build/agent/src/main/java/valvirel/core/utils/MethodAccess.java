package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.NSLRSupport;

/**
 * Allows invoking methods of specific classes (may be loaded with specific classloaders).
 *
 * Descriptor format: {@code package/OwnerClass.methodName(Lparams;)Lreturn;}.
 *
 * The method is looked up on first use; an absent class or method makes isSupported false, the
 * invoke methods then end in UnsupportedOperationException and the invokeOr methods return their
 * default.
 */
public class MethodAccess<V> extends TypeAccess {

    /**
     * Stays null after initialization when the class or method cannot be found.
     */
    Method method;

    public MethodAccess(String symbol) {
        this(BuiltInSelfTest.REFLECTION, symbol);
    }

    public MethodAccess(BuiltInSelfTest bist, String symbol) {
        super(bist, symbol);

        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    public MethodAccess(Object namespace, String symbol) {
        this(BuiltInSelfTest.REFLECTION, namespace, symbol);
    }

    public MethodAccess(BuiltInSelfTest bist, Object namespace, String symbol) {
        super(bist, namespace, symbol);

        DescriptorVerifier.testMethodDescriptor(bist, symbol);
    }

    /**
     * Lookup is deferred to first use and runs once per instance; a missing method is not looked
     * up again.
     */
    private void initAccess() {
        if (initialized) {
            return;
        }

        method = getMethod(classLoader, symbol);

        initialized = true;
    }

    /**
     * Returns null when the class cannot be loaded or neither it nor its superclasses declare a
     * method of that name and descriptor.
     */
    Method getMethod(ClassLoader loader, String symbol) {
        Class clazz = getClass(loader, getClassNameFromSymbol(symbol));
        if (clazz == null) {
            return null;
        }
        String name = getMethodNameFromSymbol(symbol);
        String symbolDesc = getMethodDescriptorFromSymbol(symbol);
        try {
            for (Class c = clazz; c != null; c = c.getSuperclass()) {
                for (Method meth : c.getDeclaredMethods()) {
                    if (!meth.getName().equals(name)) {
                        continue;
                    }
                    String desc = Type.getMethodDescriptor(meth);
                    // Descriptors of methods from application loaders are decoded before
                    // comparison so they match the symbol's form.
                    if (ClassLoaderSupport.isApplicationLoader(c.getClassLoader())) {
                        desc = NSLRSupport.decodeDescriptor(loader, desc);
                    }
                    if (desc.equals(symbolDesc)) {
                        // Allows non-public methods to be invoked.
                        meth.setAccessible(true);
                        return meth;
                    }
                }
            }
            return null;
        } catch (Exception failed) {
            throw bistType.failWithThrow(failed);
        }
    }

    @Override
    public final boolean isSupported() {
        if ( ! initialized) initAccess();
        return method != null;
    }

    public final Class getDeclaringClass() {
        if ( ! initialized) initAccess();
        return method != null ? method.getDeclaringClass() : null;
    }

    public final boolean isStatic() {
        if ( ! initialized) initAccess();
        return method != null && Modifier.isStatic(method.getModifiers());
    }

    public final boolean isInstanceOf(Object target) {
        if ( ! initialized) initAccess();
        return isInstanceOfExact(method, target);
    }

    /**
     * True when the target is an instance of the declaring class or a subclass.
     */
    boolean isInstanceOfExact(Method meth, Object target) {
        if (meth == null || target == null) {
            return false;
        }
        return meth.getDeclaringClass().isAssignableFrom(target.getClass());
    }

    public final V invoke(Object target, Object... params) {
        if ( ! initialized) initAccess();
        return invokeExact(method, target, params);
    }

    public final V invokeStatic(Object... params) {
        return invoke(null, params);
    }

    public final boolean invokeBoolean(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Boolean)) {
            failForType(result, boolean.class);
        }
        return (Boolean) result;
    }

    public final byte invokeByte(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Byte)) {
            failForType(result, byte.class);
        }
        return (Byte) result;
    }

    public final int invokeInt(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Integer)) {
            failForType(result, int.class);
        }
        return (Integer) result;
    }

    public final long invokeLong(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Long)) {
            failForType(result, long.class);
        }
        return (Long) result;
    }

    public final float invokeFloat(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Float)) {
            failForType(result, float.class);
        }
        return (Float) result;
    }

    public final double invokeDouble(Object target, Object... params) {
        Object result = invoke(target, params);
        if (!(result instanceof Double)) {
            failForType(result, double.class);
        }
        return (Double) result;
    }

    /**
     * Null is returned as null; any other non-String result fails.
     */
    public final String invokeString(Object target, Object... params) {
        Object result = invoke(target, params);
        if (result != null && !(result instanceof String)) {
            failForType(result, String.class);
        }
        return (String) result;
    }

    /**
     * The default is used only when the method does not exist; a failing call still throws.
     */
    public final V invokeOrObject(V defaultValue, Object target, Object... params) {
        if (isSupported()) {
            return invoke(target, params);
        }
        return defaultValue;
    }

    public final V invokeOrNull(Object target, Object... params) {
        return invokeOrObject(null, target, params);
    }

    public final void invokeOrReturn(Object target, Object... params) {
        if (isSupported()) {
            invoke(target, params);
        }
    }

    public final boolean invokeOrBoolean(boolean defaultValue, Object target, Object... params) {
        if (isSupported()) {
            return invokeBoolean(target, params);
        }
        return defaultValue;
    }

    public final boolean invokeOrFalse(Object target, Object... params) {
        return invokeOrBoolean(false, target, params);
    }

    public final String invokeOrString(String defaultValue, Object target, Object... params) {
        if (isSupported()) {
            return invokeString(target, params);
        }
        return defaultValue;
    }

    /**
     * Exceptions thrown by the invoked method are rethrown unwrapped; a failure to make the call
     * ends in failAccess's UnsupportedOperationException.
     */
    V invokeExact(Method meth, Object target, Object[] params) {
        if (meth == null) {
            throw failAccess(null, meth, target, params);
        }
        try {
            return (V) meth.invoke(target, params);
        } catch (InvocationTargetException failed) {
            throw UnsafeUtils.throwException(failed.getTargetException());
        } catch (Exception failed) {
            throw failAccess(failed, meth, target, params);
        } catch (ExceptionInInitializerError initError) {
            throw UnsafeUtils.throwException(initError.getCause());
        }
    }

    /**
     * Always throws UnsupportedOperationException, and the self-test report comes first only when
     * enabled.
     */
    private void failForType(Object gotValue, Class requiredClass) {
        if (bistType.isEnabled()) {
            bistType.fail("Invalid result type '" + gotValue +
                    "' for method '" + method + "'" +
                    "; required type '" + requiredClass + "'");
        }
        throw new UnsupportedOperationException("The JVM does not support this operation");
    }

    /**
     * Always throws. The return type lets callers write throw failAccess(...).
     */
    private UnsupportedOperationException failAccess(Exception failed, Method meth, Object target, Object[] params) {
        if (bistType.isEnabled()) {
            Object targetClass = target != null ? target.getClass() : null;
            bistType.fail(failed, "Failure accessing method '" + (meth != null ? meth : symbol) + "'" +
                    " with target type '" + targetClass + "'" +
                    " and params '" + Arrays.toString(params) + "'");
        }
        throw new UnsupportedOperationException("The JVM does not support this operation; MethodAccess.");
    }

    /**
     * Tries firstClass, then each other class in order; if none is supported the last one tried is
     * returned, never null.
     */
    public static MethodAccess getMethodAccess(
            BuiltInSelfTest category,
            String methodAndDesc, String firstClass, String... otherClasses) {
        MethodAccess access = new MethodAccess(category, firstClass + "." + methodAndDesc);
        if (access.isSupported()) {
            return access;
        }
        for (String clazz : otherClasses) {
            access = new MethodAccess(category, clazz + "." + methodAndDesc);
            if (access.isSupported()) {
                return access;
            }
        }
        return access;
    }
}
