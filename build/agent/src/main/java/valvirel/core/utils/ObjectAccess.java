package valvirel.core.utils;

import java.lang.reflect.Array;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Gives typed access to instances of a class that may not be visible at compile time (may be
 * loaded with specific classloaders): type checks, casts and allocation of instances and arrays.
 *
 * Descriptor format: {@code package/ClassName}.
 */
public class ObjectAccess<V> extends TypeAccess {

    /**
     * Stays null after initialization when the class cannot be found; isSupported is then false.
     */
    private Class<V> type;

    public ObjectAccess(String className) {
        this(BuiltInSelfTest.REFLECTION, className);
    }

    public ObjectAccess(BuiltInSelfTest bist, String className) {
        super(bist, className);
    }

    public ObjectAccess(BuiltInSelfTest bist, Object namespace, String className) {
        super(bist, namespace, className);
    }

    public ObjectAccess(BuiltInSelfTest bist, Class<V> type) {
        super(bist, type, type.getName());
        this.type = type;
        initialized = true;
    }

    /**
     * Lookup is deferred to first use and runs once per instance.
     */
    private void initAccess() {
        if (initialized) {
            return;
        }

        type = getClass(classLoader, symbol);

        initialized = true;
    }

    @Override
    public final boolean isSupported() {
        if ( ! initialized) initAccess();
        return type != null;
    }

    /**
     * @return the class, or null when it cannot be found
     */
    public final Class<V> getType() {
        if ( ! initialized) initAccess();
        return type;
    }

    /**
     * True only for exactly this class, not for subclasses.
     */
    public final boolean isType(Class clazz) {
        return clazz != null && getType() == clazz;
    }

    public final boolean isInstanceOf(Object value) {
        Class<V> clazz = getType();
        return clazz != null && clazz.isInstance(value);
    }

    /**
     * Null passes; any other value that is not an instance of the class fails.
     */
    public final V cast(Object value) {
        if (value != null && !isInstanceOf(value)) {
            throw failAccess("Invalid cast of '" + value.getClass() + "'");
        }
        return (V) value;
    }

    public final void ensureClassInitialized() {
        Class<V> clazz = getType();
        if (clazz == null) {
            throw failAccess(null);
        }
        UnsafeUtils.ensureClassInitialized(clazz);
    }

    /**
     * Allocates an instance without running any constructor.
     */
    public final V allocateInstance() {
        Class<V> clazz = getType();
        if (clazz == null) {
            throw failAccess(null);
        }
        return (V) UnsafeUtils.allocateInstance(clazz);
    }

    /**
     * Allocates an array whose runtime component type is this class, so it is assignable to
     * parameters declared with that array type.
     */
    public final Object[] allocateArray(int length) {
        Class<V> clazz = getType();
        if (clazz == null) {
            throw failAccess(null);
        }
        return (Object[]) Array.newInstance(clazz, length);
    }

    /**
     * Always throws UnsupportedOperationException, and the self-test report comes first only when
     * enabled.
     */
    private UnsupportedOperationException failAccess(String detail) {
        if (bistType.isEnabled()) {
            bistType.fail("Failure accessing type '" + symbol + "'" + (detail != null ? ": " + detail : ""));
        }
        throw new UnsupportedOperationException("The JVM does not support this operation; ObjectAccess.");
    }
}
