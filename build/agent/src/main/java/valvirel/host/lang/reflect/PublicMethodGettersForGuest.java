package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;

/**
 * The public method getters as the guest sees them: Class.getMethods and Class.getMethod with the
 * members hidden by GuestReflectionFilter taken out.
 */
@Inaccessible
final class PublicMethodGettersForGuest {

	private PublicMethodGettersForGuest() {
		// Util class
	}

	/**
	 * All public methods of the class and its supertypes that the guest may see.
	 */
	static Method[] getMethodsForGuest(Class clazz) {
		return GuestReflectionFilter.filterMethods(clazz.getMethods());
	}

	/**
	 * The public method Class.getMethod finds, or null when there is none or it is hidden.
	 */
	static Method getMethodForGuest(Class clazz, String methodName, Class<?>... argumentTypes) {
		try {
			return GuestReflectionFilter.filterMethod(clazz.getMethod(methodName, argumentTypes));
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
