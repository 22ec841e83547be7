package valvirel.handle.sun;

import valvirel.host.util.concurrent.UnsafeBackendJava8;

/**
 * Forwards each operation to UnsafeImpl.attachedBackend. If that backend is not an
 * UnsafeBackendJava8, each call fails with ClassCastException.
 */
public final class UnsafeImplJava8Plus {

	/**
	 * Support for sun.misc.Unsafe#getAndAddInt(Object o, long offset, int delta)
	 *
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param delta The value to add.
	 * @return An int formatted result.
	 */
	public static int getAndAddInt(Object o, long offset, int delta) {
		// The cast through Object lets the compiler accept a cast between types it treats as
		// unrelated. The real type check happens only at runtime, on every call.
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndAddInt(o, offset, delta);
	}

	/**
	 * Support for sun.misc.Unsafe#getAndAddLong(Object o, long offset, long delta)
	 *
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param delta The value to add.
	 * @return A long formatted result.
	 */
	public static long getAndAddLong(Object o, long offset, long delta) {
		// Same backend cast as above; no result is cached between calls.
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndAddLong(o, offset, delta);
	}

	/**
	 * Support for sun.misc.Unsafe#getAndSetInt(Object o, long offset, int newValue)
	 *
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param newValue The new value.
	 * @return An old value.
	 */
	public static int getAndSetInt(Object o, long offset, int newValue) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetInt(o, offset, newValue);
	}

	/**
	 * Support for sun.misc.Unsafe#getAndSetLong(Object o, long offset, long newValue)
	 *
	 * @param o The objectref.
	 * @param offset An offset of field.
	 * @param newValue A new field value.
	 * @return An old field value.
	 */
	public static long getAndSetLong(Object o, long offset, long newValue) {
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetLong(o, offset, newValue);
	}

	/**
	 * Support for sun.misc.Unsafe#getAndSetObject(Object o, long offset, Object newValue).
	 *
	 * @param o The objectref.
	 * @param offset An offset of field.
	 * @param newValue A new field value.
	 * @return An old field value.
	 */
	public static Object getAndSetObject(Object o, long offset, Object newValue) {
		// The reference is handed over as-is, including null.
		return ((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).getAndSetObject(o, offset, newValue);
	}

	/**
	 * Support for sun.misc.Unsafe#loadFence().
	 */
	public static void loadFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).loadFence();
	}

	/**
	 * Support for sun.misc.Unsafe#storeFence().
	 */
	public static void storeFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).storeFence();
	}

	/**
	 * Support for sun.misc.Unsafe#fullFence().
	 */
	public static void fullFence() {
		((UnsafeBackendJava8) (Object) UnsafeImpl.attachedBackend).fullFence();
	}
}
