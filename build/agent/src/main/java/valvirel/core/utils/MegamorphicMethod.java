package valvirel.core.utils;

import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Reloads the {@link Method} object from the destination classloader if the original {@link Method} object
 * cannot be invoked with the destination object instance (see {@link java.lang.reflect.Method#invoke}).
 *
 * The reloading of the {@link Method} is expensive and should be avoided.
 */
final public class MegamorphicMethod<V> extends MethodAccess<V> {

    public MegamorphicMethod(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        initialized = true;
    }

    public MegamorphicMethod(Object /*Class | ClassLoader*/ namespace, String symbol) {
        super(namespace, symbol);
        initialized = true;
    }

    public MegamorphicMethod(BuiltInSelfTest bist, Object /*Class | ClassLoader*/ namespace, String symbol) {
        super(bist, namespace, symbol);
        initialized = true;
    }

    @Override
    boolean isInstanceOfExact(Method meth, Object target) {
        // Same guard as MegamorphicField: checkMethod gets a null target only when nothing is
        // cached, so it never dereferences one.
        if(meth == null || target != null) meth = checkMethod(target, meth);
        return super.isInstanceOfExact(meth, target);
    }

    @Override
    ClassLoader getCallerClassLoader() {
        return null; // MegamorphicMethod cannot use caller classloaders. They are for everywhere and everything!
    }

    @Override
    V invokeExact(Method meth, Object target, Object[] params) {
        if(meth == null || target != null) meth = checkMethod(target, meth);
        return super.invokeExact(meth, target, params);
    }

    private Object /*Class | ClassLoader*/ lastFailedLoaderRef = void.class;
    private Method checkMethod(final Object target, final Method meth) {
        // Short-circuit fast-path
        if(meth != null && meth.getDeclaringClass().isAssignableFrom(target.getClass())) return meth;
        return reloadMethod(target);
    }

    @SuppressWarnings("unchecked")
    private Method reloadMethod(final Object target) {
        // Unlike MegamorphicField, a null target resolves against the inherited classLoader
        // instead of the null loader.
        ClassLoader loader = classLoader;
        if(target != null) {
            loader = target.getClass().getClassLoader();
            if(loader == lastFailedLoaderRef) return null;
        }
        Method meth = getMethod(loader, symbol);
        // A failed lookup marks the loader, so its next target returns null at once. The result,
        // even null, replaces the cached method, so alternating loaders reload each time.
        lastFailedLoaderRef = meth != null ? void.class : loader;
        method = meth;
        return meth;
    }
}
