package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Reloads the {@link java.lang.reflect.Field} object from the destination classloader if the original field object
 * cannot be used with the destination object instance (see {@link java.lang.reflect.Field#get(Object)}).
 *
 * The reloading of the field is expensive and should be avoided.
 */
public final class MegamorphicField<V> extends FieldAccess<V> {

    /**
     * Each constructor marks the accessor initialized up front; the actual field is resolved per
     * target through checkField.
     */
    public MegamorphicField(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        initialized = true;
    }

    public MegamorphicField(Object /*Class | ClassLoader*/ namespace, String symbol) {
        super(namespace, symbol);
        initialized = true;
    }

    public MegamorphicField(BuiltInSelfTest bist, String symbol) {
        super(bist, symbol);
        initialized = true;
    }

    public MegamorphicField(BuiltInSelfTest bist, Object /*Class | ClassLoader*/ namespace, String symbol) {
        super(bist, namespace, symbol);
        initialized = true;
    }

    @Override
    boolean isInstanceOfExact(FieldInfo info, Object target) {
        // Every Exact override follows this guard: checkField runs when nothing is cached or an
        // instance is given. A static access (null target) with a cached field skips the check.
        // The guard also means checkField sees a null target only when info is null, so it never
        // dereferences a null target.
        if(info == null || target != null) info = checkField(target, info);
        return super.isInstanceOfExact(info, target);
    }

    @Override
    ClassLoader getCallerClassLoader() {
        return null; // MegamorphicField cannot use caller classloaders. They are for everywhere and everything!
    }

    @Override
    boolean getBooleanExact(FieldAccess.FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getBooleanExact(info, target);
    }

    @Override
    byte getByteExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getByteExact(info, target);
    }

    @Override
    char getCharExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getCharExact(info, target);
    }

    @Override
    short getShortExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getShortExact(info, target);
    }

    @Override
    float getFloatExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getFloatExact(info, target);
    }

    @Override
    int getIntExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getIntExact(info, target);
    }

    @Override
    long getLongExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getLongExact(info, target);
    }

    @Override
    double getDoubleExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getDoubleExact(info, target);
    }

    @Override
    String getStringExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getStringExact(info, target);
    }

    @Override
    Object getExact(FieldInfo info, Object target) {
        if(info == null || target != null) info = checkField(target, info);
        return super.getExact(info, target);
    }

    @Override
    void setBooleanExact(FieldInfo info, Object target, boolean value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setBooleanExact(info, target, value);
    }

    @Override
    void setByteExact(FieldInfo info, Object target, byte value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setByteExact(info, target, value);
    }

    @Override
    void setCharExact(FieldInfo info, Object target, char value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setCharExact(info, target, value);
    }

    @Override
    void setShortExact(FieldInfo info, Object target, short value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setShortExact(info, target, value);
    }

    @Override
    void setFloatExact(FieldInfo info, Object target, float value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setFloatExact(info, target, value);
    }

    @Override
    void setIntExact(FieldInfo info, Object target, int value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setIntExact(info, target, value);
    }

    @Override
    void setLongExact(FieldInfo info, Object target, long value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setLongExact(info, target, value);
    }

    @Override
    void setDoubleExact(FieldInfo info, Object target, double value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setDoubleExact(info, target, value);
    }

    @Override
    void setStringExact(FieldInfo info, Object target, String value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setStringExact(info, target, value);
    }

    @Override
    void setExact(FieldInfo info, Object target, V value) {
        if(info == null || target != null) info = checkField(target, info);
        super.setExact(info, target, value);
    }

    /**
     * Loader whose last lookup found nothing. The initial value is void.class because it never
     * equals a ClassLoader, so no loader counts as failed before a first attempt.
     */
    private Object /*Class | ClassLoader*/ lastFailedLoaderRef = void.class;
    /**
     * The cached field fits if its declaring class is the target's class or a supertype. Two
     * loaders that each define a class of the same name fail this test against each other and
     * force a reload.
     */
    private FieldInfo checkField(final Object target, final FieldInfo info) {
        // Short-circuit fast-path
        if(info != null && info.field.getDeclaringClass().isAssignableFrom(target.getClass())) return info;
        return reloadField(target);
    }

    @SuppressWarnings("unchecked")
    private FieldInfo reloadField(final Object target) {
        ClassLoader loader = null;
        if(target != null) {
            loader = target.getClass().getClassLoader();
            // A repeat target from a loader that just failed returns null without another lookup.
            // A null target uses the null loader and is never short-circuited.
            if(loader == lastFailedLoaderRef) return null;
        }
        FieldInfo info = getFieldInfo(loader, symbol);
        // Success clears the failure mark; failure records the loader, which may be null.
        lastFailedLoaderRef = info != null ? void.class : loader;
        // The reloaded field, or null, replaces the shared cache, so targets that alternate
        // between two loaders reload on every access.
        fieldInfo = info;
        return info;
    }
}
