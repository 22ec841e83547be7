/*
 * Wraps one java.lang.reflect.Field and traces every read or write through
 * TraceReflection.traceAccess. The access then either goes straight to the field after the
 * inherited ensureHostMemberAccessible call, or goes to a static trap method that receives a Trap
 * tag, the target object and the new value. Typed getters unbox the trap's result after trapGet
 * checks it has the expected wrapper kind, and typed setters box their primitive before calling
 * trapSet. The read-only flag makes every setter throw before either path runs, and getters ignore
 * it. Equality, hashing and the descriptive queries all come from the wrapped field alone.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.VMLog;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.config.TraceReflection;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class FieldBackend extends MemberBackend {

	/**
	 * The wrapped field; equality, hashing, name, modifiers and declaring class all come from it,
	 * even when access is trapped.
	 */
	private final Field field;
	/**
	 * When true, every setter throws IllegalAccessException after tracing and touches neither the
	 * field nor the trap; getters are unaffected.
	 */
	private final boolean readOnly;

	/**
	 * Cache for getType. For a trapped field it is set at construction to the trap method's return
	 * type, so getType reports that type instead of the field's declared one.
	 */
	private Class fieldType;
	/**
	 * Set only by initTrapMethod, so it is true exactly when a non-null trap method was given to
	 * the constructor.
	 */
	private boolean trapped;
	/**
	 * Invoked with a null receiver, so it must be a static method taking a Trap, the target object
	 * and a value.
	 */
	private Method trapMethod;

	@Inaccessible
	public enum Trap {
		SET,
		GET
	}

	/**
	 * Result kinds that trapGet checks the trap's return value against; any other number, or a
	 * mismatch, ends in IllegalArgumentException.
	 */
	private static final int OBJECT    = 1;
	private static final int NUMBER    = 2;
	private static final int BOOLEAN   = 3;
	private static final int CHARACTER = 4;

	public FieldBackend(ReflectBackend backend, Field field, boolean readOnly, Method trapMethod) {
		super(backend, field);

		this.field = field;
		this.readOnly = readOnly;

		if (trapMethod != null) {
			initTrapMethod(trapMethod);
		}
	}

	/**
	 * For callers holding the field as an Object; the cast throws ClassCastException for anything
	 * that is not a Field, and the result is writable and untrapped.
	 */
	public FieldBackend(ReflectBackend backend, Object field) {
		this(backend, (Field)field, false, null);
	}

	private final void initTrapMethod(Method trapMethod) {
		if (trapMethod != null) {
			trapped = true;
			this.trapMethod = trapMethod;
			fieldType = trapMethod.getReturnType();
		}
	}

	/**
	 * Compares only the wrapped fields, so two backends that differ in read-only flag or trap
	 * method count as equal, which matches hashCode.
	 */
	public static boolean checkEqual(FieldBackend one, FieldBackend two) {
		return one.field.equals(two.field);
	}

	@Override
	public int hashCode() {
		return field.hashCode();
	}

	public boolean isSynthetic() {
		return field.isSynthetic();
	}

	public String getGenericSignature() {
		return AttributeUtils.getGenericSignature(field);
	}

	public byte[] getTypeAnnotationBytes() {
		return AttributeUtils.getTypeAnnotationBytes(field);
	}

	public boolean isEnumConstant() {
		return field.isEnumConstant();
	}

	private Object trapGet(Object object, int cast) throws IllegalArgumentException, IllegalAccessException {
		Method targetMethod = trapMethod;
		ensureHostMemberAccessible(targetMethod);

		try {
			// Reads pass null as the value argument. Method.invoke wraps anything the handler
			// throws in InvocationTargetException, and the catch below reports that and rethrows
			// it.
			Object val = targetMethod.invoke(null, Trap.GET, object, null);
			// OBJECT accepts any result, null included. The other kinds need a matching wrapper,
			// so a Character is rejected by the numeric getters and null by every typed one; for
			// example, a trap returning Integer 5 to getBoolean breaks out and reaches the
			// IllegalArgumentException below.
			switch (cast) {
				case OBJECT:
					return val;
				case NUMBER:
					if (val instanceof Number) return val;
					break;
				case BOOLEAN:
					if (val instanceof Boolean) return val;
					break;
				case CHARACTER:
					if (val instanceof Character) return val;
					break;
				default:
					break;
			}
		} catch (Throwable t) { // Guest handlers can throw anything, even AccessErrors
			// IllegalArgumentException and IllegalAccessException raised by invoke itself are
			// rethrown without a report; everything else, including wrapped handler failures, goes
			// to VMLog.__assert first.
			if (!(t instanceof IllegalArgumentException) && !(t instanceof IllegalAccessException)) {
				VMLog.__assert(false, t); // Report
			}
			ThrowableUtils.rethrowAsUncheckedException(t);
			// Reached only if the rethrow helper returns; it satisfies the compiler's need for a
			// return value.
			return null;
		}
		// Reached only when the trap's result did not match the requested kind.
		throw new IllegalArgumentException();
	}

	private final void trapSet(Object object, Object value) throws IllegalArgumentException, IllegalAccessException {
		Method targetMethod = trapMethod;
		ensureHostMemberAccessible(targetMethod);

		try {
			// Typed setters pass the value already boxed; plain set passes it unchanged.
			targetMethod.invoke(null, Trap.SET, object, value);
		} catch (Throwable t) { // Guest handlers can throw anything, even AccessErrors
			if (!(t instanceof IllegalArgumentException) && !(t instanceof IllegalAccessException)) {
				VMLog.__assert(false, t); // Report
			}
			ThrowableUtils.rethrowAsUncheckedException(t);
		}
	}

	public final Object get(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.get(object);
		} else {
			// The trap's result is returned as is, with no check against getType.
			return trapGet(object, OBJECT);
		}
	}

	public final boolean getBoolean(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getBoolean(object);
		} else {
			// trapGet has already rejected anything but a Boolean, so this cast cannot fail; the
			// same holds for the other typed getters and their wrapper classes.
			return ((Boolean)trapGet(object, BOOLEAN)).booleanValue();
		}
	}

	public final byte getByte(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getByte(object);
		} else {
			// Any Number is narrowed with the usual Java conversion, so a trap returning Integer
			// 300 yields byte 44.
			return ((Number)trapGet(object, NUMBER)).byteValue();
		}
	}

	public final char getChar(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getChar(object);
		} else {
			return ((Character)trapGet(object, CHARACTER)).charValue();
		}
	}

	@Override
	public Class getDeclaringClass() {
		return field.getDeclaringClass();
	}

	public final double getDouble(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getDouble(object);
		} else {
			return ((Number)trapGet(object, NUMBER)).doubleValue();
		}
	}

	public final float getFloat(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getFloat(object);
		} else {
			return ((Number)trapGet(object, NUMBER)).floatValue();
		}
	}

	public final int getInt(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getInt(object);
		} else {
			return ((Number)trapGet(object, NUMBER)).intValue();
		}
	}

	public final long getLong(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getLong(object);
		} else {
			return ((Number)trapGet(object, NUMBER)).longValue();
		}
	}

	public int getModifiers() {
		return field.getModifiers();
	}

	public String getName() {
		return field.getName();
	}

	public final short getShort(Object object) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!trapped) {
			Field targetField = field;
			ensureHostMemberAccessible(targetField);
			return targetField.getShort(object);
		} else {
			return ((Number)trapGet(object, NUMBER)).shortValue();
		}
	}

	public Class getType() {
		// Untrapped fields fill the cache from field.getType on the first call; trapped ones
		// already hold the trap's return type.
		Class type = fieldType;
		if (type == null) {
			type = field.getType();
			fieldType = type;
		}
		return type;
	}

	public final void set(Object object, Object value) throws IllegalArgumentException, IllegalAccessException {
		// Tracing comes before the read-only check, so rejected writes are still traced.
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.set(object, value);
			} else {
				trapSet(object, value);
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setBoolean(Object object, boolean value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setBoolean(object, value);
			} else {
				// The primitive is boxed because the trap receives the value as an Object.
				trapSet(object, new Boolean(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setByte(Object object, byte value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setByte(object, value);
			} else {
				trapSet(object, new Byte(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setChar(Object object, char value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setChar(object, value);
			} else {
				trapSet(object, new Character(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setDouble(Object object, double value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setDouble(object, value);
			} else {
				trapSet(object, new Double(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setFloat(Object object, float value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setFloat(object, value);
			} else {
				trapSet(object, new Float(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setInt(Object object, int value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setInt(object, value);
			} else {
				trapSet(object, new Integer(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setShort(Object object, short value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setShort(object, value);
			} else {
				trapSet(object, new Short(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public final void setLong(Object object, long value) throws IllegalArgumentException, IllegalAccessException {
		TraceReflection.traceAccess(field);

		if (!readOnly) {
			if (!trapped) {
				Field targetField = field;
				ensureHostMemberAccessible(targetField);
				targetField.setLong(object, value);
			} else {
				trapSet(object, new Long(value));
			}
		} else {
			throw new IllegalAccessException("Can not set read-only field");
		}
	}

	public Field getBackendField() {
		return field;
	}

	public boolean isTrapped() {
		return trapped;
	}

	@Override
	public Method getTrapMethod() {
		return trapMethod;
	}

	@Override
	public String toString() {
		// Uses MemberBackend's two-argument toString with the field and the trap method, which is
		// null for untrapped fields.
		return super.toString(field, trapMethod);
	}
}
