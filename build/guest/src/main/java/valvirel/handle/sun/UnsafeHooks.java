package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.host.lang.ThreadBackend;

/**
 * Call-site hooks for the sun.misc.Unsafe methods that every guest JRE has. The receiver is
 * dropped and each call goes to the host backend held by UnsafeImpl, which checks the accessed
 * class when the protected Unsafe is on. A guest Field goes to the backend as its FieldBackend and
 * a guest Thread as its ThreadBackend. The Java 8 additions are in UnsafeHooksJava8Plus.
 */
@Inaccessible
public final class UnsafeHooks {

	/**
	 * The size of each block allocated through these hooks, by address: the backend zeroes a block
	 * over its size when it is freed and zeroes only the grown tail when it is reallocated.
	 */
	private static final HashMap<Long, Long> BLOCK_SIZES = new HashMap<Long, Long>();

	/**
	 * Private, so only these hooks reach the backend that a Thread carries.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static ThreadBackend getBackend(Thread thread) {
			return thread.getAttachedBackend();
		}
	}

	private UnsafeHooks() {
	}

	/**
	 * Object-based accesses: the backend checks the class of a non-null base when the protected
	 * Unsafe is on; a null base takes the offset as an address.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getInt(Ljava/lang/Object;J)I")
	public static int getInt(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getInt(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putInt(Ljava/lang/Object;JI)V")
	public static void putInt(Object self, Object o, long offset, int x) {
		UnsafeImpl.attachedBackend.putInt(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getObject(Ljava/lang/Object;J)Ljava/lang/Object;")
	public static Object getObject(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getObject(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putObject(Ljava/lang/Object;JLjava/lang/Object;)V")
	public static void putObject(Object self, Object o, long offset, Object x) {
		UnsafeImpl.attachedBackend.putObject(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getBoolean(Ljava/lang/Object;J)Z")
	public static boolean getBoolean(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getBoolean(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putBoolean(Ljava/lang/Object;JZ)V")
	public static void putBoolean(Object self, Object o, long offset, boolean x) {
		UnsafeImpl.attachedBackend.putBoolean(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getByte(Ljava/lang/Object;J)B")
	public static byte getByte(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getByte(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putByte(Ljava/lang/Object;JB)V")
	public static void putByte(Object self, Object o, long offset, byte x) {
		UnsafeImpl.attachedBackend.putByte(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getShort(Ljava/lang/Object;J)S")
	public static short getShort(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getShort(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putShort(Ljava/lang/Object;JS)V")
	public static void putShort(Object self, Object o, long offset, short x) {
		UnsafeImpl.attachedBackend.putShort(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getChar(Ljava/lang/Object;J)C")
	public static char getChar(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getChar(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putChar(Ljava/lang/Object;JC)V")
	public static void putChar(Object self, Object o, long offset, char x) {
		UnsafeImpl.attachedBackend.putChar(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getLong(Ljava/lang/Object;J)J")
	public static long getLong(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getLong(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putLong(Ljava/lang/Object;JJ)V")
	public static void putLong(Object self, Object o, long offset, long x) {
		UnsafeImpl.attachedBackend.putLong(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getFloat(Ljava/lang/Object;J)F")
	public static float getFloat(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getFloat(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putFloat(Ljava/lang/Object;JF)V")
	public static void putFloat(Object self, Object o, long offset, float x) {
		UnsafeImpl.attachedBackend.putFloat(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getDouble(Ljava/lang/Object;J)D")
	public static double getDouble(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getDouble(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putDouble(Ljava/lang/Object;JD)V")
	public static void putDouble(Object self, Object o, long offset, double x) {
		UnsafeImpl.attachedBackend.putDouble(o, offset, x);
	}

	/**
	 * The deprecated forms with an int offset, which the JREs before Java 8 still have, go the
	 * same way.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getInt(Ljava/lang/Object;I)I")
	public static int getInt(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getInt(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putInt(Ljava/lang/Object;II)V")
	public static void putInt(Object self, Object o, int offset, int x) {
		UnsafeImpl.attachedBackend.putInt(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getObject(Ljava/lang/Object;I)Ljava/lang/Object;")
	public static Object getObject(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getObject(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putObject(Ljava/lang/Object;ILjava/lang/Object;)V")
	public static void putObject(Object self, Object o, int offset, Object x) {
		UnsafeImpl.attachedBackend.putObject(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getBoolean(Ljava/lang/Object;I)Z")
	public static boolean getBoolean(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getBoolean(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putBoolean(Ljava/lang/Object;IZ)V")
	public static void putBoolean(Object self, Object o, int offset, boolean x) {
		UnsafeImpl.attachedBackend.putBoolean(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getByte(Ljava/lang/Object;I)B")
	public static byte getByte(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getByte(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putByte(Ljava/lang/Object;IB)V")
	public static void putByte(Object self, Object o, int offset, byte x) {
		UnsafeImpl.attachedBackend.putByte(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getShort(Ljava/lang/Object;I)S")
	public static short getShort(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getShort(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putShort(Ljava/lang/Object;IS)V")
	public static void putShort(Object self, Object o, int offset, short x) {
		UnsafeImpl.attachedBackend.putShort(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getChar(Ljava/lang/Object;I)C")
	public static char getChar(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getChar(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putChar(Ljava/lang/Object;IC)V")
	public static void putChar(Object self, Object o, int offset, char x) {
		UnsafeImpl.attachedBackend.putChar(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getLong(Ljava/lang/Object;I)J")
	public static long getLong(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getLong(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putLong(Ljava/lang/Object;IJ)V")
	public static void putLong(Object self, Object o, int offset, long x) {
		UnsafeImpl.attachedBackend.putLong(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getFloat(Ljava/lang/Object;I)F")
	public static float getFloat(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getFloat(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putFloat(Ljava/lang/Object;IF)V")
	public static void putFloat(Object self, Object o, int offset, float x) {
		UnsafeImpl.attachedBackend.putFloat(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getDouble(Ljava/lang/Object;I)D")
	public static double getDouble(Object self, Object o, int offset) {
		return UnsafeImpl.attachedBackend.getDouble(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putDouble(Ljava/lang/Object;ID)V")
	public static void putDouble(Object self, Object o, int offset, double x) {
		UnsafeImpl.attachedBackend.putDouble(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getIntVolatile(Ljava/lang/Object;J)I")
	public static int getIntVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getIntVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putIntVolatile(Ljava/lang/Object;JI)V")
	public static void putIntVolatile(Object self, Object o, long offset, int x) {
		UnsafeImpl.attachedBackend.putIntVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getObjectVolatile(Ljava/lang/Object;J)Ljava/lang/Object;")
	public static Object getObjectVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getObjectVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putObjectVolatile(Ljava/lang/Object;JLjava/lang/Object;)V")
	public static void putObjectVolatile(Object self, Object o, long offset, Object x) {
		UnsafeImpl.attachedBackend.putObjectVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getBooleanVolatile(Ljava/lang/Object;J)Z")
	public static boolean getBooleanVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getBooleanVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putBooleanVolatile(Ljava/lang/Object;JZ)V")
	public static void putBooleanVolatile(Object self, Object o, long offset, boolean x) {
		UnsafeImpl.attachedBackend.putBooleanVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getByteVolatile(Ljava/lang/Object;J)B")
	public static byte getByteVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getByteVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putByteVolatile(Ljava/lang/Object;JB)V")
	public static void putByteVolatile(Object self, Object o, long offset, byte x) {
		UnsafeImpl.attachedBackend.putByteVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getShortVolatile(Ljava/lang/Object;J)S")
	public static short getShortVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getShortVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putShortVolatile(Ljava/lang/Object;JS)V")
	public static void putShortVolatile(Object self, Object o, long offset, short x) {
		UnsafeImpl.attachedBackend.putShortVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getCharVolatile(Ljava/lang/Object;J)C")
	public static char getCharVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getCharVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putCharVolatile(Ljava/lang/Object;JC)V")
	public static void putCharVolatile(Object self, Object o, long offset, char x) {
		UnsafeImpl.attachedBackend.putCharVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getLongVolatile(Ljava/lang/Object;J)J")
	public static long getLongVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getLongVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putLongVolatile(Ljava/lang/Object;JJ)V")
	public static void putLongVolatile(Object self, Object o, long offset, long x) {
		UnsafeImpl.attachedBackend.putLongVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getFloatVolatile(Ljava/lang/Object;J)F")
	public static float getFloatVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getFloatVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putFloatVolatile(Ljava/lang/Object;JF)V")
	public static void putFloatVolatile(Object self, Object o, long offset, float x) {
		UnsafeImpl.attachedBackend.putFloatVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getDoubleVolatile(Ljava/lang/Object;J)D")
	public static double getDoubleVolatile(Object self, Object o, long offset) {
		return UnsafeImpl.attachedBackend.getDoubleVolatile(o, offset);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putDoubleVolatile(Ljava/lang/Object;JD)V")
	public static void putDoubleVolatile(Object self, Object o, long offset, double x) {
		UnsafeImpl.attachedBackend.putDoubleVolatile(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putOrderedObject(Ljava/lang/Object;JLjava/lang/Object;)V")
	public static void putOrderedObject(Object self, Object o, long offset, Object x) {
		UnsafeImpl.attachedBackend.putOrderedObject(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putOrderedInt(Ljava/lang/Object;JI)V")
	public static void putOrderedInt(Object self, Object o, long offset, int x) {
		UnsafeImpl.attachedBackend.putOrderedInt(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putOrderedLong(Ljava/lang/Object;JJ)V")
	public static void putOrderedLong(Object self, Object o, long offset, long x) {
		UnsafeImpl.attachedBackend.putOrderedLong(o, offset, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapObject(Ljava/lang/Object;JLjava/lang/Object;Ljava/lang/Object;)Z")
	public static boolean compareAndSwapObject(Object self, Object o, long offset, Object expected,
			Object x) {
		return UnsafeImpl.attachedBackend.compareAndSwapObject(o, offset, expected, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapInt(Ljava/lang/Object;JII)Z")
	public static boolean compareAndSwapInt(Object self, Object o, long offset, int expected, int x) {
		return UnsafeImpl.attachedBackend.compareAndSwapInt(o, offset, expected, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.compareAndSwapLong(Ljava/lang/Object;JJJ)Z")
	public static boolean compareAndSwapLong(Object self, Object o, long offset, long expected, long x) {
		return UnsafeImpl.attachedBackend.compareAndSwapLong(o, offset, expected, x);
	}

	/**
	 * Raw-address accesses, never checked.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.getInt(J)I")
	public static int getInt(Object self, long address) {
		return UnsafeImpl.attachedBackend.getInt(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putInt(JI)V")
	public static void putInt(Object self, long address, int x) {
		UnsafeImpl.attachedBackend.putInt(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getByte(J)B")
	public static byte getByte(Object self, long address) {
		return UnsafeImpl.attachedBackend.getByte(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putByte(JB)V")
	public static void putByte(Object self, long address, byte x) {
		UnsafeImpl.attachedBackend.putByte(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getShort(J)S")
	public static short getShort(Object self, long address) {
		return UnsafeImpl.attachedBackend.getShort(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putShort(JS)V")
	public static void putShort(Object self, long address, short x) {
		UnsafeImpl.attachedBackend.putShort(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getChar(J)C")
	public static char getChar(Object self, long address) {
		return UnsafeImpl.attachedBackend.getChar(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putChar(JC)V")
	public static void putChar(Object self, long address, char x) {
		UnsafeImpl.attachedBackend.putChar(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getLong(J)J")
	public static long getLong(Object self, long address) {
		return UnsafeImpl.attachedBackend.getLong(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putLong(JJ)V")
	public static void putLong(Object self, long address, long x) {
		UnsafeImpl.attachedBackend.putLong(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getFloat(J)F")
	public static float getFloat(Object self, long address) {
		return UnsafeImpl.attachedBackend.getFloat(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putFloat(JF)V")
	public static void putFloat(Object self, long address, float x) {
		UnsafeImpl.attachedBackend.putFloat(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getDouble(J)D")
	public static double getDouble(Object self, long address) {
		return UnsafeImpl.attachedBackend.getDouble(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putDouble(JD)V")
	public static void putDouble(Object self, long address, double x) {
		UnsafeImpl.attachedBackend.putDouble(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getAddress(J)J")
	public static long getAddress(Object self, long address) {
		return UnsafeImpl.attachedBackend.getAddress(address);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.putAddress(JJ)V")
	public static void putAddress(Object self, long address, long x) {
		UnsafeImpl.attachedBackend.putAddress(address, x);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.allocateMemory(J)J")
	public static long allocateMemory(Object self, long bytes) {
		final long address = UnsafeImpl.attachedBackend.allocateMemory(bytes);
		if (address != 0) {
			synchronized (BLOCK_SIZES) {
				BLOCK_SIZES.put(Long.valueOf(address), Long.valueOf(bytes));
			}
		}
		return address;
	}

	/**
	 * A block that these hooks did not allocate has no known size; the backend then reallocates
	 * it only when the protected Unsafe is off.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.reallocateMemory(JJ)J")
	public static long reallocateMemory(Object self, long address, long bytes) {
		synchronized (BLOCK_SIZES) {
			final Long size = BLOCK_SIZES.remove(Long.valueOf(address));
			final long newAddress = UnsafeImpl.attachedBackend.reallocateMemory(address, bytes,
					size == null ? 0 : size.longValue());
			if (newAddress > 0) {
				BLOCK_SIZES.put(Long.valueOf(newAddress), Long.valueOf(bytes));
			}
			return newAddress;
		}
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.freeMemory(J)V")
	public static void freeMemory(Object self, long address) {
		final Long size;
		synchronized (BLOCK_SIZES) {
			size = BLOCK_SIZES.remove(Long.valueOf(address));
		}
		UnsafeImpl.attachedBackend.freeMemory(address, size == null ? 0 : size.longValue());
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.setMemory(JJB)V")
	public static void setMemory(Object self, long address, long bytes, byte value) {
		UnsafeImpl.attachedBackend.setMemory(address, bytes, value);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.copyMemory(JJJ)V")
	public static void copyMemory(Object self, long srcAddress, long destAddress, long bytes) {
		UnsafeImpl.attachedBackend.copyMemory(srcAddress, destAddress, bytes);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.copyMemory(Ljava/lang/Object;JLjava/lang/Object;JJ)V")
	public static void copyMemory(Object self, Object srcBase, long srcOffset, Object destBase,
			long destOffset, long bytes) {
		UnsafeImpl.attachedBackend.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.staticFieldOffset(Ljava/lang/reflect/Field;)J")
	public static long staticFieldOffset(Object self, Field f) {
		return UnsafeImpl.attachedBackend.staticFieldOffset(FieldHooks.getAttachedBackend(f));
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.objectFieldOffset(Ljava/lang/reflect/Field;)J")
	public static long objectFieldOffset(Object self, Field f) {
		return UnsafeImpl.attachedBackend.objectFieldOffset(FieldHooks.getAttachedBackend(f));
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.staticFieldBase(Ljava/lang/reflect/Field;)Ljava/lang/Object;")
	public static Object staticFieldBase(Object self, Field f) {
		return UnsafeImpl.attachedBackend.staticFieldBase(FieldHooks.getAttachedBackend(f));
	}

	/**
	 * The deprecated fieldOffset: the offset of a static or an instance field, as Unsafe gives it.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.fieldOffset(Ljava/lang/reflect/Field;)I")
	public static int fieldOffset(Object self, Field f) {
		return (int) (Modifier.isStatic(f.getModifiers()) ? staticFieldOffset(self, f)
				: objectFieldOffset(self, f));
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.staticFieldBase(Ljava/lang/Class;)Ljava/lang/Object;")
	public static Object staticFieldBase(Object self, Class c) {
		return UnsafeImpl.attachedBackend.staticFieldBase(c);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.ensureClassInitialized(Ljava/lang/Class;)V")
	public static void ensureClassInitialized(Object self, Class c) {
		UnsafeImpl.attachedBackend.ensureClassInitialized(c);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.arrayBaseOffset(Ljava/lang/Class;)I")
	public static int arrayBaseOffset(Object self, Class arrayClass) {
		return UnsafeImpl.attachedBackend.arrayBaseOffset(arrayClass);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.arrayIndexScale(Ljava/lang/Class;)I")
	public static int arrayIndexScale(Object self, Class arrayClass) {
		return UnsafeImpl.attachedBackend.arrayIndexScale(arrayClass);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.addressSize()I")
	public static int addressSize(Object self) {
		return UnsafeImpl.attachedBackend.addressSize();
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.pageSize()I")
	public static int pageSize(Object self) {
		return UnsafeImpl.attachedBackend.pageSize();
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.allocateInstance(Ljava/lang/Class;)Ljava/lang/Object;")
	public static Object allocateInstance(Object self, Class cls) throws InstantiationException {
		return UnsafeImpl.attachedBackend.allocateInstance(cls);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.monitorEnter(Ljava/lang/Object;)V")
	public static void monitorEnter(Object self, Object o) {
		UnsafeImpl.attachedBackend.monitorEnter(o);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.monitorExit(Ljava/lang/Object;)V")
	public static void monitorExit(Object self, Object o) {
		UnsafeImpl.attachedBackend.monitorExit(o);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.tryMonitorEnter(Ljava/lang/Object;)Z")
	public static boolean tryMonitorEnter(Object self, Object o) {
		return UnsafeImpl.attachedBackend.tryMonitorEnter(o);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.throwException(Ljava/lang/Throwable;)V")
	public static void throwException(Object self, Throwable throwable) {
		UnsafeImpl.attachedBackend.throwException(throwable);
	}

	/**
	 * Unparking null does nothing, as in Unsafe.
	 */
	@InvokeHookFor(method = "sun/misc/Unsafe.unpark(Ljava/lang/Object;)V")
	public static void unpark(Object self, Object thread) {
		if (thread != null) {
			UnsafeImpl.attachedBackend.unpark(PrivilegedAccessor.getBackend((Thread) thread));
		}
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.park(ZJ)V")
	public static void park(Object self, boolean isAbsolute, long time) {
		UnsafeImpl.attachedBackend.park(isAbsolute, time);
	}

	@InvokeHookFor(method = "sun/misc/Unsafe.getLoadAverage([DI)I")
	public static int getLoadAverage(Object self, double[] loadavg, int nelems) {
		return UnsafeImpl.attachedBackend.getLoadAverage(loadavg, nelems);
	}
}
