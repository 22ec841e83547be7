/*
 * Stands in for the methods of java.lang.reflect.Field: each method annotated with MethodHookFor
 * names a Field method by its JVM descriptor and receives the Field's Tag and the Field itself
 * before that method's own arguments. A Field made by newField carries a FieldBackend in its Tag's
 * reference slot, and most hooks answer by asking that backend. The Field's own private modifiers
 * field, seeded from the backend, is the guest-visible copy: getModifiers, toString and the
 * final-field check read it, so a guest that rewrites it changes what those see. Getters and
 * setters run the access and final checks first, and setters then choose between the backend and a
 * direct Unsafe write.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.UnsafeUtils;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.reflect.FieldBackend;

import sun.misc.Unsafe;
import sun.reflect.CallerSensitive;
import sun.reflect.Reflection;

@Inaccessible
public class FieldHooks {
	/**
	 * Values for the toSet argument of doSecurityAndFinalFieldChecks; only SET turns on the
	 * final-field rule.
	 */
	private static final boolean GET = false;
	private static final boolean SET = true;

	/**
	 * Assigned lazily in newField(FieldBackend) and nowhere else, yet the setters' direct-write
	 * branch dereferences it, so that branch relies on at least one Field having been made through
	 * newField first.
	 */
	private static Unsafe unsafe;

	// Helper methods ============================================================================================

	public static FieldBackend getAttachedBackend(Field field) {
		// Shortcut from a Field to its backend, through the same tag slot that setBackend fills.
		return getBackend(TagAccessor.getTag(field));
	}

	protected static FieldBackend getBackend(Tag tag) {
		// The cast throws ClassCastException if the tag's reference holds some other type; a null
		// reference comes back as null.
		return (FieldBackend)tag.reference;
	}

	private static void setBackend(Tag tag, FieldBackend backend) {
		tag.reference = backend;
	}

	public static Field newField(Field cloneFrom) {
		// Builds a second Field over the same backend object as cloneFrom. Modifiers are taken
		// from the backend again, not from cloneFrom, so modifiers a guest changed on cloneFrom
		// are not carried over to the copy.
		Tag cloneFromTag = TagAccessor.getTag(cloneFrom);
		FieldBackend backend = getBackend(cloneFromTag);

		return newField(backend);
	}

	public static Field newField(FieldBackend backend) {
		if (unsafe == null)
			unsafe = PrivilegedAccessor.getUnsafe();

		// The state this code relies on is filled in by the next steps: first the backend goes
		// into the new Field's tag, then the modifiers are seeded.
		Field field = (Field)UnsafeUtils.allocateInstance(Field.class);
		Tag tag = TagAccessor.getTag(field);

		setBackend(tag, backend);

		// Seeds the guest-visible modifiers from the backend; from here on getModifiers reads this
		// copy, not the backend.
		PrivilegedAccessor.setModifiers(field, backend.getModifiers());

		return field;
	}

	/**
	 * Returns a fresh Field sharing field's backend; see newField(Field) for how the modifiers are
	 * reset.
	 */
	public static final AccessibleObject cloneMember(Field field) {
		return newField(field);
	}

	// Interposition methods =====================================================================================

	@MethodHookFor(method = "java/lang/reflect/Field.isSynthetic()Z")
	public static boolean isSynthetic(Tag tag, Field impl) {
		return getBackend(tag).isSynthetic();
	}

	@MethodHookFor(method = "java/lang/reflect/Field.isEnumConstant()Z")
	public static boolean isEnumConstant(Tag tag, Field impl) {
		return getBackend(tag).isEnumConstant();
	}

	@MethodHookFor(method = "java/lang/reflect/Field.equals(Ljava/lang/Object;)Z")
	public static boolean equals(Tag tag, Field impl, Object object) {
		// A null or non-Field argument fails instanceof and gives false; otherwise
		// FieldBackend.checkEqual compares the two backends rather than the Field objects.
		if (object instanceof Field)
			return FieldBackend.checkEqual(getBackend(tag), getBackend(TagAccessor.getTag(object)));
		else
			return false;
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.get(Ljava/lang/Object;)Ljava/lang/Object;")
	public static Object get(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		// The access check runs before the backend read; with GET the final-field rule is skipped,
		// so reading a final field needs only access.
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).get(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getBoolean(Ljava/lang/Object;)Z")
	public static boolean getBoolean(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getBoolean(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getByte(Ljava/lang/Object;)B")
	public static byte getByte(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getByte(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getChar(Ljava/lang/Object;)C")
	public static char getChar(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getChar(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getDeclaringClass()Ljava/lang/Class;")
	public static Class<?> getDeclaringClass(Tag tag, Field impl) {
		return getBackend(tag).getDeclaringClass();
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getDouble(Ljava/lang/Object;)D")
	public static double getDouble(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getDouble(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getFloat(Ljava/lang/Object;)F")
	public static float getFloat(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getFloat(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getInt(Ljava/lang/Object;)I")
	public static int getInt(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getInt(object);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getLong(Ljava/lang/Object;)J")
	public static long getLong(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getLong(object);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getModifiers()I")
	public static int getModifiers(Tag tag, Field impl) {
		// Answers from the Field's own modifiers field, not the backend, so the result follows any
		// change a guest made to that field.
		return PrivilegedAccessor.getModifiers(impl);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getName()Ljava/lang/String;")
	public static String getName(Tag tag, Field impl) {
		return getBackend(tag).getName();
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.getShort(Ljava/lang/Object;)S")
	public static short getShort(Tag tag, Field impl, Object object) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, GET);

		return getBackend(tag).getShort(object);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.getType()Ljava/lang/Class;")
	public static Class<?> getType(Tag tag, Field impl) {
		return getBackend(tag).getType();
	}

	@MethodHookFor(method = "java/lang/reflect/Field.hashCode()I")
	public static int hashCode(Tag tag, Field impl) {
		// Hashes the backend object, so Fields that share one backend hash alike.
		return getBackend(tag).hashCode();
	}

	/**
	 * True only when all three hold: the stored modifiers differ from the backend's, and the
	 * backend marks the field both final and static. Example: backend modifiers public static
	 * final = 1+8+16 = 25; a guest that cleared FINAL on the Field leaves 9 stored, 9 != 25, and
	 * 25 has FINAL and STATIC, so the result is true. An instance final field, or one whose
	 * modifiers are untouched, gives false.
	 */
	private static boolean isGuestModifiersChanged(Tag tag, Field impl) {
		int hostModifier = getBackend(tag).getModifiers();

		return PrivilegedAccessor.getModifiers(impl) != hostModifier
		&&
		Modifier.isFinal(hostModifier)
		&&
		Modifier.isStatic(hostModifier);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.set(Ljava/lang/Object;Ljava/lang/Object;)V")
	public static void set(Tag tag, Field impl, Object object, Object value) throws IllegalAccessException, IllegalArgumentException {
		// The checks read the stored modifiers, so once a guest has cleared FINAL the final-field
		// rule no longer blocks the write.
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		// A null target means a static write; for a field declared by java.lang.System this throws
		// IllegalAccessError, an Error rather than the declared IllegalAccessException, after the
		// general checks have passed.
		if (object == null && getDeclaringClass(tag, impl).getName().equals("java.lang.System"))
			throw new IllegalAccessError();

		// When isGuestModifiersChanged holds, the value goes straight into the static storage
		// Unsafe reports for impl, bypassing the backend; otherwise the backend performs the
		// write. The typed setters below follow the same two branches.
		if (isGuestModifiersChanged(tag, impl))
			unsafe.putObject(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).set(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setBoolean(Ljava/lang/Object;Z)V")
	public static void setBoolean(Tag tag, Field impl, Object object, boolean value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putBoolean(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setBoolean(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setByte(Ljava/lang/Object;B)V")
	public static void setByte(Tag tag, Field impl, Object object, byte value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putByte(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setByte(object, value);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.setChar(Ljava/lang/Object;C)V")
	public static void setChar(Tag tag, Field impl, Object object, char value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putChar(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setChar(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setDouble(Ljava/lang/Object;D)V")
	public static void setDouble(Tag tag, Field impl, Object object, double value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putDouble(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setDouble(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setFloat(Ljava/lang/Object;F)V")
	public static void setFloat(Tag tag, Field impl, Object object, float value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putFloat(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setFloat(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setInt(Ljava/lang/Object;I)V")
	public static void setInt(Tag tag, Field impl, Object object, int value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putInt(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setInt(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setLong(Ljava/lang/Object;J)V")
	public static void setLong(Tag tag, Field impl, Object object, long value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putLong(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setLong(object, value);
	}

	@CallerSensitive
	@MethodHookFor(method = "java/lang/reflect/Field.setShort(Ljava/lang/Object;S)V")
	public static void setShort(Tag tag, Field impl, Object object, short value) throws IllegalAccessException, IllegalArgumentException {
		doSecurityAndFinalFieldChecks(tag, impl, object, SET);

		if (isGuestModifiersChanged(tag, impl))
			unsafe.putShort(unsafe.staticFieldBase(impl), unsafe.staticFieldOffset(impl), value);
		else
			getBackend(tag).setShort(object, value);
	}

	@MethodHookFor(method = "java/lang/reflect/Field.toString()Ljava/lang/String;")
	public static String toString(Tag tag, Field impl) {
		// Modifiers come from the stored copy, and zero modifiers gives no leading word or space.
		// Example: a public static final int field BAR declared by Foo prints as public static
		// final int Foo.BAR.
		int mod = getModifiers(tag, impl);
		return (((mod == 0) ? "" : (Modifier.toString(mod) + " "))
								+ getTypeName(tag, Field.class, getType(tag, impl)) + " "
								+ getTypeName(tag, Field.class, getDeclaringClass(tag, impl)) + "."
								+ getName(tag, impl));
	}

	/**
	 * The tag and ignore parameters are unused. An array prints as its innermost component name
	 * plus one [] per dimension: int[][] walks two levels down to int and gives int[][], String[]
	 * gives java.lang.String[]. Any Throwable during that walk falls back to Class.getName.
	 */
	@MethodHookFor(method = "java/lang/reflect/Field.getTypeName(Ljava/lang/Class;)Ljava/lang/String;")
	public static String getTypeName(Tag tag, Class ignore, Class<?> type) {
		if (type.isArray()) {
			try {
				Class<?> cl = type;
				int dimensions = 0;
				while (cl.isArray()) {
					dimensions++;
					cl = cl.getComponentType();
				}
				StringBuffer sb = new StringBuffer();
				sb.append(cl.getName());
				for (int i = 0; i < dimensions; i++) {
					sb.append("[]");
				}
				return sb.toString();
			} catch (Throwable e) { }
		}
		return type.getName();
	}

	private static void doSecurityAndFinalFieldChecks(Tag tag, Field impl, Object obj, boolean toSet) throws IllegalAccessException {
		doSecurityCheck(tag, impl, obj);

		// Only a set on a Field that is not accessible and whose stored modifiers include FINAL is
		// refused; an accessible Field passes both this rule and the access check.
		if (toSet && !impl.isAccessible() && Modifier.isFinal(getModifiers(tag, impl)))
			throw new IllegalAccessException("Can not set final field");
	}

	private static void doSecurityCheck(Tag tag, Field impl, Object obj) throws IllegalAccessException {
		// An accessible Field skips the access check entirely.
		if (!impl.isAccessible()) {
			Class clazz = getDeclaringClass(tag, impl);
			int modifiers = getModifiers(tag, impl);

			// Quick check
			if (!Reflection.quickCheckMemberAccess(clazz, modifiers)) {
				// Reached only when the quick check fails, that is when the class or the member is
				// not public; the caller class taken from the VM stack is passed with the target
				// object and modifiers to ReflectHelperStubs.checkAccess, which decides whether to
				// throw.
				Class<?> caller = VMStack.getCallerClass(1);

				ReflectHelperStubs.checkAccess(impl, caller, clazz, obj, modifiers);
			}
		}
	}

	/**
	 * Gives direct access to Field's private modifiers field, used as the guest-visible copy, and
	 * to Unsafe.theUnsafe.
	 */
	public static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
		public static void setModifiers(Field impl, int modifiers) {
			impl.modifiers = modifiers;
		}

		public static int getModifiers(Field impl) {
			return impl.modifiers;
		}

		public static Unsafe getUnsafe() {
			return Unsafe.theUnsafe;
		}
	}
	
}
