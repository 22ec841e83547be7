package valvirel.handle.sun;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Call-site hooks for the Java 8 Unsafe methods. The receiver is dropped and each call forwards to
 * UnsafeImplJava8Plus with the same arguments.
 */
public final class UnsafeHooksJava8Plus {

	/**
	 * Hook for sun.misc.Unsafe#getAndAddInt(Object o, long offset, int delta).
	 *
	 * @param self The Unsafe instance.
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param delta The value to add.
	 * @return An int formatted result.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getAndAddInt(Ljava/lang/Object;JI)I")
	public static int getAndAddInt(Object self, Object o, long offset, int delta) {
		// Returns the value held before the add, as the delegate reports it.
		return UnsafeImplJava8Plus.getAndAddInt(o, offset, delta);
	}

	/**
	 * Hook for sun.misc.Unsafe#getAndAddLong(Object o, long offset, long delta)
	 *
	 * @param self The Unsafe instance.
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param delta The value to add.
	 * @return A long formatted result.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getAndAddLong(Ljava/lang/Object;JJ)J")
	public static long getAndAddLong(Object self, Object o, long offset, long delta) {
		return UnsafeImplJava8Plus.getAndAddLong(o, offset, delta);
	}

	/**
	 * Hook for sun.misc.Unsafe#getAndSetInt(Object o, long offset, int newValue)
	 *
	 * @param self The Unsafe instance.
	 * @param o The objectref.
	 * @param offset The offset of field.
	 * @param newValue The new value.
	 * @return An old value.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetInt(Ljava/lang/Object;JI)I")
	public static int getAndSetInt(Object self, Object o, long offset, int newValue) {
		// Returns the previous value; o and offset pass through untouched.
		return UnsafeImplJava8Plus.getAndSetInt(o, offset, newValue);
	}

	/**
	 * Hook for sun.misc.Unsafe#getAndSetLong(Object o, long offset, long newValue)
	 *
	 * @param self The Unsafe instance.
	 * @param o The objectref.
	 * @param offset An offset of field.
	 * @param newValue A new field value.
	 * @return An old field value.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetLong(Ljava/lang/Object;JJ)J")
	public static long getAndSetLong(Object self, Object o, long offset, long newValue) {
		return UnsafeImplJava8Plus.getAndSetLong(o, offset, newValue);
	}

	/**
	 * Hook for sun.misc.Unsafe#getAndSetObject(Object o, long offset, Object newValue).
	 *
	 * @param self The Unsafe instance.
	 * @param o The objectref.
	 * @param offset An offset of field.
	 * @param newValue A new field value.
	 * @return An old field value.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getAndSetObject(Ljava/lang/Object;JLjava/lang/Object;)Ljava/lang/Object;")
	public static Object getAndSetObject(Object self, Object o, long offset, Object newValue) {
		// Returns the previous reference, which may be null.
		return UnsafeImplJava8Plus.getAndSetObject(o, offset, newValue);
	}

	/**
	 * Hook for sun.misc.Unsafe#loadFence().
	 *
	 * @param self The Unsafe instance.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.loadFence()V")
	public static void loadFence(Object self) {
		// The fences take no arguments, so the Unsafe instance is simply discarded.
		UnsafeImplJava8Plus.loadFence();
	}

	/**
	 * Hook for sun.misc.Unsafe#storeFence().
	 *
	 * @param self The Unsafe instance.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.storeFence()V")
	public static void storeFence(Object self) {
		UnsafeImplJava8Plus.storeFence();
	}

	/**
	 * Hook for sun.misc.Unsafe#fullFence().
	 *
	 * @param self The Unsafe instance.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.fullFence()V")
	public static void fullFence(Object self) {
		UnsafeImplJava8Plus.fullFence();
	}
}
