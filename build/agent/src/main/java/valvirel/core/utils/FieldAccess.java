/*
 * Gives typed get and set access to one field named by a class-plus-field descriptor, resolved
 * lazily through the class loader and symbol kept by TypeAccess. The first accessor call runs
 * initAccess, which builds a FieldInfo holding the Field and its unsafe offset, plus a base object
 * for static fields; later calls reuse it. Each typed accessor uses the unsafe path only when the
 * requested primitive equals the declared type and the owner matches the field's static-ness, else
 * falls back to reflection. Failures go through the self-test and end in
 * UnsupportedOperationException; OrDefault and OrReturn variants check isSupported first.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Allows get and set field access for specific classes (may be loaded with specific classloaders).
 *
 * Descriptor format: @{code package.OwnerClass.fieldName}.
 *
 * Primitive fields are read and written unboxed through unsafe field offsets;
 * everything else goes through boxed reflective access.
 */
public class FieldAccess<V> extends TypeAccess {

    /**
     * Null until initAccess runs, and left null when the class or field is absent; isSupported
     * reports that, and the direct accessors then end in failAccess instead of reading or writing.
     */
    FieldInfo fieldInfo;

    static final class FieldInfo {
        Field field;
        /**
         * Long.MIN_VALUE marks an offset not yet computed; the constructor replaces it through
         * initUnsafeFieldAccess before the FieldInfo is returned to anyone.
         */
        long fieldOffset = Long.MIN_VALUE;
        /**
         * Set only for static fields; getUnsafeTarget uses its non-null value to pick it over the
         * caller's owner.
         */
        Object staticFieldBase;

        /**
         * Computes the unsafe addressing data at construction, so every FieldInfo in use already
         * carries its offset.
         */
        FieldInfo(Field field) {
            this.field = field;
            initUnsafeFieldAccess(this);
        }
    }

    /**
     * Verifies the descriptor format right after TypeAccess stores it, reporting through
     * REFLECTION; the field itself is not looked up until first use.
     */
    public FieldAccess(Object typeRef, String typeName) {
        super(BuiltInSelfTest.REFLECTION, typeRef, typeName);

        DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, typeName);
    }

    public FieldAccess(String typeName) {
        super(BuiltInSelfTest.REFLECTION, typeName);

        DescriptorVerifier.testFieldDescriptor(BuiltInSelfTest.REFLECTION, typeName);
    }

    /**
     * Same as the forms without a self-test argument, but descriptor problems are reported through
     * the given self-test instead of REFLECTION.
     */
    public FieldAccess(BuiltInSelfTest bist, Object typeRef, String typeName) {
        super(bist, typeRef, typeName);

        DescriptorVerifier.testFieldDescriptor(bist, typeName);
    }

    public FieldAccess(BuiltInSelfTest bist, String typeName) {
        super(bist, typeName);

        DescriptorVerifier.testFieldDescriptor(bist, typeName);
    }

    /**
     * Resolves the descriptor into fieldInfo using the class loader and symbol kept by TypeAccess;
     * public accessors call it only while initialized is false.
     */
    private void initAccess() {
        if (initialized) {
            return;
        }

        fieldInfo = getFieldInfo(classLoader, symbol);

        // getFieldInfo has already called setAccessible(true), so this check fails only if that
        // setting did not take.
        if (fieldInfo != null && ! fieldInfo.field.isAccessible())
            bistType.failIfEnabled("Field must be accessible");

        // Set even when fieldInfo is null, so an absent field is not searched for again by this
        // instance.
        initialized = true;
    }

    /**
     * Returns null when the owner class cannot be loaded or does not declare the field;
     * getDeclaredField sees only fields declared on that exact class, so a field inherited from a
     * superclass resolves to null. Any other exception is reported through REFLECTION, not through
     * the instance's own self-test.
     */
    FieldInfo getFieldInfo(ClassLoader classLoader, String fullFieldName) {
        Class clazz = getClass(classLoader, getClassNameFromSymbol(fullFieldName));
        if (clazz == null) {
            return null;
        }
        try {
            Field field = clazz.getDeclaredField(getFieldNameFromSymbol(fullFieldName));
            // Needed so Field.get works on non-public fields and so the accessibility check in
            // initAccess passes.
            field.setAccessible(true);

            // initialize class
            UnsafeUtils.ensureClassInitialized(field.getDeclaringClass());

            // Class initialization above runs first, so the static base and offset taken by the
            // FieldInfo constructor belong to a class whose static initializer has already run.
            return new FieldInfo(field);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (Exception e) {
            throw BuiltInSelfTest.REFLECTION.failWithThrow(e);
        }
    }

    /**
     * For a static field {@code fieldInfo.staticFieldBase} is used as Object unsafe target
     * for fieldOffset operation, whatever target is passed.
     */
    private static Object getUnsafeTarget( FieldInfo fieldInfo, Object target ) {
        // A static field always selects the static base. This pairs only with the static offset
        // computed in initUnsafeFieldAccess.
        return fieldInfo.staticFieldBase != null ? fieldInfo.staticFieldBase : target;
    }

    /**
     * Static fields get both an offset and a base object; instance fields get only an object
     * offset and leave staticFieldBase null, which is the value getUnsafeTarget tests.
     */
    static void initUnsafeFieldAccess(FieldInfo fieldInfo) {
        Field field = fieldInfo.field;
        // use unsafe field access
        if (Modifier.isStatic(field.getModifiers())) {
            fieldInfo.fieldOffset = UnsafeUtils.staticFieldOffset(field);
            fieldInfo.staticFieldBase = UnsafeUtils.staticFieldBase(field);
        } else {
            fieldInfo.fieldOffset = UnsafeUtils.objectFieldOffset(field);
        }
    }

    /**
     * Returns null when the field was not found.
     */
    public final Class getDeclaringClass() {
        if ( ! initialized) initAccess();
        return getDeclaringClassExact(fieldInfo);
    }

    Class getDeclaringClassExact(FieldInfo fieldInfo) {
        return fieldInfo != null ? fieldInfo.field.getDeclaringClass() : null;
    }

    /**
     * Triggers the lookup on first call; the OrDefault, OrNull and OrReturn variants rely on it to
     * avoid touching an absent field.
     */
    @Override
    public final boolean isSupported() {
        if ( ! initialized) initAccess();
        return fieldInfo != null;
    }

    public final boolean isInstanceOf(Object owner) {
        if ( ! initialized) initAccess();
        return isInstanceOfExact(fieldInfo, owner);
    }

    /**
     * False for a null owner or an unresolved field. For a static field the owner's class must
     * equal the declaring class exactly, so an instance of a subclass is rejected; for an instance
     * field any subclass instance is accepted.
     */
    boolean isInstanceOfExact(FieldInfo fieldInfo, Object owner) {
        if (owner == null) {
            return false;
        }

        if (fieldInfo == null) {
            return false;
        }

        Field field = fieldInfo.field;
        Class ownerClass = field.getDeclaringClass();
        Class valueClass = owner.getClass();
        if (Modifier.isStatic(field.getModifiers())) {
            return ownerClass == valueClass;
        }
        return ownerClass.isAssignableFrom(valueClass);
    }

    /**
     * Reports the offending value and field through the self-test when enabled, then throws, so it
     * never returns normally and the boxed getters never reach their cast with a wrong-typed
     * value.
     */
    private void failForType(Object gotValue, Class requiredClass) {
        if (bistType.isEnabled()) {
            FieldInfo fi = this.fieldInfo;
            Object f = fi != null ? fi.field : null
                    ;
            bistType.fail( "Invalid value type '" + gotValue +
                    "' for field '" + f + "'" +
                    "; required type '" + requiredClass + "'" );
        }
        throw new UnsupportedOperationException("The JVM does not support this operation");
    }

    public final boolean getBoolean(Object owner) {
        if ( ! initialized) initAccess();
        return getBooleanExact(fieldInfo, owner);
    }

    /**
     * Reads through the unsafe offset only when the field is declared boolean and the owner
     * matches its static-ness; a field declared Boolean, or a static field read with a non-null
     * owner, goes through Field.get and is unboxed instead.
     */
    boolean getBooleanExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, boolean.class)) {
            return UnsafeUtils.getBoolean(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getBooleanBoxed(fieldInfo, owner);
    }

    /**
     * A null or non-Boolean value goes to failForType, which throws before the cast is reached.
     */
    private boolean getBooleanBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Boolean)) {
            failForType(gotValue, boolean.class);
        }
        return (Boolean)gotValue;
    }

    /**
     * Returns defaultValue without throwing when the field is absent; a present field still goes
     * through getBoolean and can fail there.
     */
    public final boolean getBooleanOrDefault(boolean defaultValue, Object owner) {
        if (isSupported()) {
            return getBoolean(owner);
        }
        return defaultValue;
    }

    public final byte getByte(Object owner) {
        if ( ! initialized) initAccess();
        return getByteExact(fieldInfo, owner);
    }

    byte getByteExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, byte.class)) {
            return UnsafeUtils.getByte(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getByteBoxed(fieldInfo, owner);
    }

    private byte getByteBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Byte)) {
            failForType(gotValue, byte.class);
        }
        return (Byte)gotValue;
    }

    public final byte getByteOrDefault(byte defaultValue, Object owner) {
        if (isSupported()) {
            return getByte(owner);
        }
        return defaultValue;
    }

    public final short getShort(Object owner) {
        if ( ! initialized) initAccess();
        return getShortExact(fieldInfo, owner);
    }

    short getShortExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, short.class)) {
            return UnsafeUtils.getShort(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getShortBoxed(fieldInfo, owner);
    }

    private short getShortBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Short)) {
            failForType(gotValue, short.class);
        }
        return (Short)gotValue;
    }

    public final short getShortOrDefault(short defaultValue, Object owner) {
        if (isSupported()) {
            return getShort(owner);
        }
        return defaultValue;
    }

    public final char getChar(Object owner) {
        if ( ! initialized) initAccess();
        return getCharExact(fieldInfo, owner);
    }

    char getCharExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, char.class)) {
            return UnsafeUtils.getChar(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getCharBoxed(fieldInfo, owner);
    }

    private char getCharBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Character)) {
            failForType(gotValue, char.class);
        }
        return (Character)gotValue;
    }

    public final char getCharOrDefault(char defaultValue, Object owner) {
        if (isSupported()) {
            return getChar(owner);
        }
        return defaultValue;
    }

    public final float getFloat(Object owner) {
        if ( ! initialized) initAccess();
        return getFloatExact(fieldInfo, owner);
    }

    /**
     * No widening happens: a float read on a double field fails the exact type test, and the boxed
     * fallback then rejects the Double through failForType.
     */
    float getFloatExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, float.class)) {
            return UnsafeUtils.getFloat(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getFloatBoxed(fieldInfo, owner);
    }

    private float getFloatBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Float)) {
            failForType(gotValue, float.class);
        }
        return (Float)gotValue;
    }

    public final float getFloatOrDefault(float defaultValue, Object owner) {
        if (isSupported()) {
            return getFloat(owner);
        }
        return defaultValue;
    }

    public final int getInt(Object owner) {
        if ( ! initialized) initAccess();
        return getIntExact(fieldInfo, owner);
    }

    /**
     * For an int field on a matching owner the raw value comes from the unsafe read; a field
     * declared Integer holding 7 fails the primitive test and yields 7 through getIntBoxed.
     */
    int getIntExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, int.class)) {
            return UnsafeUtils.getInt(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getIntBoxed(fieldInfo, owner);
    }

    private int getIntBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Integer)) {
            failForType(gotValue, int.class);
        }
        return (Integer)gotValue;
    }

    public final int getIntOrDefault(int defaultValue, Object owner) {
        if (isSupported()) {
            return getInt(owner);
        }
        return defaultValue;
    }

    public final double getDouble(Object owner) {
        if ( ! initialized) initAccess();
        return getDoubleExact(fieldInfo, owner);
    }

    double getDoubleExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, double.class)) {
            return UnsafeUtils.getDouble(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getDoubleBoxed(fieldInfo, owner);
    }

    private double getDoubleBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Double)) {
            failForType(gotValue, double.class);
        }
        return (Double)gotValue;
    }

    public final double getDoubleOrDefault(double defaultValue, Object owner) {
        if (isSupported()) {
            return getDouble(owner);
        }
        return defaultValue;
    }

    public final long getLong(Object owner) {
        if ( ! initialized) initAccess();
        return getLongExact(fieldInfo, owner);
    }

    /**
     * An int field read with getLong fails the exact type test, and getLongBoxed then rejects the
     * Integer value because it is not a Long.
     */
    long getLongExact(FieldInfo fieldInfo, Object owner) {
        if (checkForPrimitiveAccess(fieldInfo, owner, long.class)) {
            return UnsafeUtils.getLong(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset);
        }
        return getLongBoxed(fieldInfo, owner);
    }

    private long getLongBoxed(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (!(gotValue instanceof Long)) {
            failForType(gotValue, long.class);
        }
        return (Long)gotValue;
    }

    public final long getLongOrDefault(long defaultValue, Object owner) {
        if (isSupported()) {
            return getLong(owner);
        }
        return defaultValue;
    }

    public final String getString(Object owner) {
        if ( ! initialized) initAccess();
        return getStringExact(fieldInfo, owner);
    }

    /**
     * Never takes the unsafe path; a null field value is returned as null rather than rejected.
     */
    String getStringExact(FieldInfo fieldInfo, Object owner) {
        Object gotValue = getExact(fieldInfo, owner);
        if (gotValue != null && ! (gotValue instanceof String)) {
            failForType(gotValue, String.class);
        }
        return (String)gotValue;
    }

    public final String getStringOrDefault(String defaultValue, Object owner) {
        if (isSupported()) {
            return getString(owner);
        }
        return defaultValue;
    }

    public final V getObjectOrDefault(V defaultValue, Object owner) {
        if (isSupported()) {
            return getObject(owner);
        }
        return defaultValue;
    }

    public final Object getObjectOrNull(Object owner) {
        if (isSupported()) {
            return getObject(owner);
        }
        return null;
    }

    /**
     * Reads reflectively and accepts any Number, narrowing with intValue, e.g. a long field
     * holding 5000000000 yields 705032704; a null value is not a Number and fails.
     */
    public final int getIntOrZero(Object owner) {
        if (isSupported()) {
            Object gotValue = getObject(owner);
            if (!(gotValue instanceof Number)) {
                failForType(gotValue, Number.class);
            }
            return ((Number)gotValue).intValue();
        }
        return 0;
    }

    /**
     * Differs from getIntOrZero only in the value returned for an absent field.
     */
    public final int getIntOrMinusOne(Object owner) {
        if (isSupported()) {
            Object gotValue = getObject(owner);
            if (!(gotValue instanceof Number)) {
                failForType(gotValue, Number.class);
            }
            return ((Number)gotValue).intValue();
        }
        return -1;
    }

    /**
     * getBooleanOrTrue and getBooleanOrFalse are getBooleanOrDefault with the default fixed.
     */
    public final boolean getBooleanOrTrue(Object owner) {
        if (isSupported()) {
            return getBoolean(owner);
        }
        return true;
    }

    public final boolean getBooleanOrFalse(Object owner) {
        if (isSupported()) {
            return getBoolean(owner);
        }
        return false;
    }

    public final void setBoolean(Object owner, boolean value) {
        if ( ! initialized) initAccess();
        setBooleanExact(fieldInfo, owner, value);
    }

    /**
     * Mirrors the getter dispatch: the unsafe write needs the declared type boolean and matching
     * static-ness; otherwise the value is boxed and handed to setExact, which accepts it only for
     * a non-primitive field type such as Boolean or Object.
     */
    void setBooleanExact(FieldInfo fieldInfo, Object owner, boolean value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, boolean.class)) {
            UnsafeUtils.putBoolean(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            // The cast to V is unchecked; the real type check is isFieldAndValueCompatible inside
            // setExact.
            setExact(fieldInfo, owner, (V) (Boolean) value);
        }
    }

    public final void setByte(Object owner, byte value) {
        if ( ! initialized) initAccess();
        setByteExact(fieldInfo, owner, value);
    }

    void setByteExact(FieldInfo fieldInfo, Object owner, byte value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, byte.class)) {
            UnsafeUtils.putByte(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Byte) value);
        }
    }

    public final void setShort(Object owner, short value) {
        if ( ! initialized) initAccess();
        setShortExact(fieldInfo, owner, value);
    }

    void setShortExact(FieldInfo fieldInfo, Object owner, short value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, short.class)) {
            UnsafeUtils.putShort(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Short) value);
        }
    }

    public final void setChar(Object owner, char value) {
        if ( ! initialized) initAccess();
        setCharExact(fieldInfo, owner, value);
    }

    void setCharExact(FieldInfo fieldInfo, Object owner, char value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, char.class)) {
            UnsafeUtils.putChar(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Character) value);
        }
    }

    public final void setFloat(Object owner, float value) {
        if ( ! initialized) initAccess();
        setFloatExact(fieldInfo, owner, value);
    }

    void setFloatExact(FieldInfo fieldInfo, Object owner, float value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, float.class)) {
            UnsafeUtils.putFloat(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Float) value);
        }
    }

    public final void setInt(Object owner, int value) {
        if ( ! initialized) initAccess();
        setIntExact(fieldInfo, owner, value);
    }

    /**
     * An instance int field with a null owner fails the static-ness test, and setExact then
     * rejects it because the field type is primitive, so the call ends in failAccess.
     */
    void setIntExact(FieldInfo fieldInfo, Object owner, int value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, int.class)) {
            UnsafeUtils.putInt(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Integer) value);
        }
    }

    public final void setDouble(Object owner, double value) {
        if ( ! initialized) initAccess();
        setDoubleExact(fieldInfo, owner, value);
    }

    void setDoubleExact(FieldInfo fieldInfo, Object owner, double value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, double.class)) {
            UnsafeUtils.putDouble(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Double) value);
        }
    }

    public final void setLong(Object owner, long value) {
        if ( ! initialized) initAccess();
        setLongExact(fieldInfo, owner, value);
    }

    void setLongExact(FieldInfo fieldInfo, Object owner, long value) {
        if (checkForPrimitiveAccess(fieldInfo, owner, long.class)) {
            UnsafeUtils.putLong(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) (Long) value);
        }
    }

    public final void setString(Object owner, String value) {
        if ( ! initialized) initAccess();
        setStringExact(fieldInfo, owner, value);
    }

    void setStringExact(FieldInfo fieldInfo, Object owner, String value) {
        // String.class is not primitive, so checkForPrimitiveAccess returns false here and the
        // write always goes through setExact with its target and value checks.
        if (checkForPrimitiveAccess(fieldInfo, owner, String.class)) {
            UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            setExact(fieldInfo, owner, (V) value);
        }
    }

    /**
     * The OrReturn setters do nothing when the field is absent; a present field with a mismatched
     * owner or value still fails.
     */
    public final void setBooleanOrReturn(Object owner, boolean value) {
        if (isSupported()) {
            setBoolean(owner, value);
        }
    }

    public final void setByteOrReturn(Object owner, byte value) {
        if (isSupported()) {
            setByte(owner, value);
        }
    }

    public final void setShortOrReturn(Object owner, short value) {
        if (isSupported()) {
            setShort(owner, value);
        }
    }

    public final void setCharOrReturn(Object owner, char value) {
        if (isSupported()) {
            setChar(owner, value);
        }
    }

    public final void setIntOrReturn(Object owner, int value) {
        if (isSupported()) {
            setInt(owner, value);
        }
    }

    public final void setFloatOrReturn(Object owner, float value) {
        if (isSupported()) {
            setFloat(owner, value);
        }
    }

    public final void setLongOrReturn(Object owner, long value) {
        if (isSupported()) {
            setLong(owner, value);
        }
    }

    public final void setDoubleOrReturn(Object owner, double value) {
        if (isSupported()) {
            setDouble(owner, value);
        }
    }

    public final void setObjectOrReturn(Object owner, V value) {
        if (isSupported()) {
            setObject(owner, value);
        }
    }

    public final void setObject(Object owner, V value) {
        if ( ! initialized) initAccess();
        setExact(fieldInfo, owner, value);
    }

    /**
     * Writes any reference value through the unsafe offset, but only after checking that the owner
     * fits the field (null only for static fields, otherwise an instance of the declaring class or
     * a subclass) and that the value is null or assignable to the field type.
     */
    void setExact(FieldInfo fieldInfo, Object owner, V value) {
        if (isFieldAndTargetCompatible(fieldInfo, owner) && isFieldAndValueCompatible(fieldInfo, value)) {
            UnsafeUtils.putObject(getUnsafeTarget(fieldInfo, owner), fieldInfo.fieldOffset, value);
        } else {
            failAccess(null, owner, value);
        }
    }

    /**
     * Passes a null owner, which Field.get accepts for static fields; for an instance field the
     * resulting NullPointerException is caught in getExact and turned into failAccess.
     */
    public Object getStaticValue() {
        return getObject(null);
    }

    /**
     * The cast to V is unchecked, so a type mismatch surfaces only where the caller uses the
     * value.
     */
    public final V getObject(Object owner) {
        if ( ! initialized) initAccess();
        return (V) getExact(fieldInfo, owner);
    }

    /**
     * Any Throwable from the read, including a NullPointerException when fieldInfo is null, is
     * routed through getOrSetFailed, which always throws.
     */
    Object getExact(FieldInfo fieldInfo, Object owner) {
        try {
            return fieldInfo.field.get(owner);
        } catch (Throwable e) {
            throw getOrSetFailed(e, fieldInfo, owner);
        }
    }

    /**
     * Declared to return a RuntimeException so callers can write throw, but every branch throws
     * itself. Exceptions become failAccess; an ExceptionInInitializerError from a failing static
     * initializer is unwrapped so its cause is rethrown; other errors are rethrown unchanged.
     */
    private RuntimeException getOrSetFailed(Throwable t, FieldInfo fieldInfo, Object owner) {
        if (t instanceof Exception) {
            throw failAccess(t, owner, null);
        }
        if (t instanceof ExceptionInInitializerError) {
            t = t.getCause();
            throw UnsafeUtils.throwException(t);
        }
        throw UnsafeUtils.throwException(t);
    }

    /**
     * Declared to return UnsupportedOperationException for throw expressions at call sites, yet
     * throws it itself after the optional self-test report; target and value are described only by
     * their classes.
     */
    private UnsupportedOperationException failAccess(Throwable err, Object target, Object value) {
        if (bistType.isEnabled()) {
            FieldInfo fi = this.fieldInfo;
            Object f = fi != null ? fi.field : null;
            Object targetClass = target != null ? target.getClass() : null;
            Object valueClass = value != null ? value.getClass() : null;
            bistType.fail(err, "Failure accessing field '" + f + "'" +
                    " with target type '" + targetClass + "'" +
                    " and value type '" + valueClass + "'");
        }
        throw new UnsupportedOperationException("The JVM does not support this operation");
    }

    /**
     * True only when the requested class is primitive, equals the declared field type exactly, and
     * the owner matches static-ness: null for a static field, non-null for an instance field. An
     * int request on a static int field with a null owner passes; the same request with a non-null
     * owner falls back to reflection.
     */
    private static boolean checkForPrimitiveAccess(FieldInfo fieldInfo, Object owner, Class primitiveClass) {
        if (fieldInfo == null) {
            return false;
        }

        Field field = fieldInfo.field;
        if (field == null || ! primitiveClass.isPrimitive() || primitiveClass != field.getType()) {
            return false;
        }

        boolean isStatic = Modifier.isStatic(field.getModifiers());
        return owner == null ? isStatic : ! isStatic;
    }

    /**
     * Primitive field types always fail here, so setExact and setObject never write primitives;
     * only the unsafe path of the typed setters does.
     */
    private static boolean isFieldAndValueCompatible(FieldInfo fieldInfo, Object value) {
        if (fieldInfo == null)
            return false;

        Class fieldClass = fieldInfo.field.getType();
        if (fieldClass.isPrimitive())
            return false;

        // A null value fits any reference field; otherwise its runtime class must be the field
        // type or a subtype, e.g. an Integer fits a Number or Object field but not a Long one.
        return value == null || fieldClass.isAssignableFrom(value.getClass());
    }

    /**
     * Unlike isInstanceOfExact, a static field accepts a null target here, and a non-null target
     * is accepted for static fields too whenever it is an instance of the declaring class or a
     * subclass.
     */
    private static boolean isFieldAndTargetCompatible(FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null)
            return false;

        Field field = fieldInfo.field;
        // target is null, so field must be static
        if (target == null) {
            return Modifier.isStatic(field.getModifiers());
        }

        Class<?> ownerClass = field.getDeclaringClass();
        Class<?> valueClass = target.getClass();
        return ownerClass.isAssignableFrom(valueClass);
    }

}
