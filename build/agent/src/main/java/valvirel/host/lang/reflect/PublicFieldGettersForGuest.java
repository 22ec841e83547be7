package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;

/**
 * The public field getters as the guest sees them: Class.getFields and Class.getField with the
 * members hidden by GuestReflectionFilter taken out.
 */
@Inaccessible
final class PublicFieldGettersForGuest {

	private PublicFieldGettersForGuest() {
		// Util class
	}

	/**
	 * All public fields of the class and its supertypes that the guest may see.
	 */
	static Field[] getFieldsForGuest(Class clazz) {
		return GuestReflectionFilter.filterFields(clazz.getFields());
	}

	/**
	 * The public field Class.getField finds, or null when there is none or it is hidden.
	 */
	static Field getFieldForGuest(Class clazz, String fieldName) {
		try {
			return GuestReflectionFilter.filterField(clazz.getField(fieldName));
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
