package valvirel.host.util.concurrent;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.util.HostUnsafeUtils;

/**
 * Backend for the Unsafe operations. When oceanic.unsafe.enable_protected_unsafe is set,
 * object-based access checks the target's class first. A denied read returns the type's default
 * value, and a denied write or action is dropped, unless throwOnAccess makes it throw
 * IllegalAccessError. Raw-address operations are never checked.
 */
@Inaccessible
public class UnsafeBackend {

	/**
	 * Both zeroing flags are read once, when the class is initialized. Zeroing stays on unless the
	 * matching disable_zeroing flag is set.
	 */
	private static final boolean clearOnAlloc;
	private static final boolean clearOnFree;

	static {
		clearOnAlloc = !Flag.getBoolean("oceanic.unsafe.disable_zeroing_on_alloc");
		clearOnFree = !Flag.getBoolean("oceanic.unsafe.disable_zeroing_on_free");
	}
	/** Indicate if debug logging is enabled. Set by DebugOption <code>sun.misc.Unsafe.debug</code>. */
	final static boolean IS_DEBUG = DebugOptions.isDebug("sun.misc.Unsafe.debug");

	/**
	 * Read once at class initialization; the backend itself only reports this value in the debug
	 * log.
	 */
	protected final static boolean useVirtualAddresses;

	private final static boolean secured;
	/**
	 * This is the global flag. Each instance follows its own throwOnAccess instead, which comes
	 * from the newInstance argument.
	 */
	private final static boolean throwOnIllegalAccess;

	static {
		useVirtualAddresses = Flag.getBoolean("oceanic.unsafe.enable_address_obfuscation");
		secured = Flag.getBoolean("oceanic.unsafe.enable_protected_unsafe");
		throwOnIllegalAccess = Flag.getBoolean("oceanic.unsafe.error_on_illegal_access");
	}

	/**
	 * Keep track of native memory addresses that are {@link #allocateMemory(long) allocated} and
	 * {@link #freeMemory(long, long) freed} through this backend.
	 */
	private long[] allocBlocks;

	/** Whether a denied access throws {@link IllegalAccessError} instead of returning a default value */
	protected boolean throwOnAccess;

	private static MethodAccess allocateDBBMemory;
	private static MethodAccess reallocateDBBMemory;
	private static MethodAccess freeDBBMemory;

	protected UnsafeBackend() {

	}

	/**
	 * Return a new instance of an UnsafeBackend.
	 * The <code>throwOnAccess</code> specify if denied operations should return a default value
	 * or throw {@link IllegalAccessError} exception.
	 **/
	public static UnsafeBackend newInstance(Class unsafeClass, boolean throwOnAccess) {

		// The unsafeClass argument is not read; only throwOnAccess configures the new instance.
		UnsafeBackend backend;

		backend = new UnsafeBackend();
		backend.throwOnAccess = throwOnAccess;

		if (IS_DEBUG) {
			final String useVirtualAddress = useVirtualAddresses ? "enabled":"disabled";
			VMLog.info(LogCategory.SUN_MISC_UNSAFE, "Virtual addressing is " + useVirtualAddress);
		}
		return backend;
	}

	public static int getAddressSize() {
		return UnsafeUtils.addressSize();
	}

	/**
	 * Arrays and primitive classes always pass. Any other class passes only if it is a guest
	 * class. A failed check returns false, or throws IllegalAccessError when throwOnAccess is set.
	 */
	private boolean checkAccess(Class clazz, boolean checkLunicore) {
		if (clazz.isArray() || clazz.isPrimitive()) {
			return true;
		}

		if (ClassBackend.isGuestClassUnchecked(clazz)) {
			return true;
		} else {
			if (!throwOnAccess) {
				return false;
			} else {
				throw new IllegalAccessError();
			}
		}
	}

	/** Called for checking if a field access is granted */
	boolean checkField(FieldBackend backend, boolean checkLunicore) {
		return true;
	}

	/**
	 * In all object-based accessors, a null base skips the check because the offset is then used
	 * as a raw address. A non-null base whose class is denied gives the default value without
	 * touching memory.
	 */
	public int getInt(Object o, long i) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getInt(o, i);
	}

	public void putInt(Object o, long i, int x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putInt(o, i, x);
	}

	public Object getObject(Object o, long i) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return null;
			}
		}
		return UnsafeUtils.getObject(o, i);
	}

	public void putObject(Object o, long i, Object x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.putObject(o, i, x);
	}

	public boolean getBoolean(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.getBoolean(o, x);
	}

	public void putBoolean(Object o, long x, boolean y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putBoolean(o, x, y);
	}

	public byte getByte(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getByte(o, x);
	}

	public void putByte(Object o, long x, byte y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putByte(o, x, y);
	}

	public short getShort(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getShort(o, x);
	}

	public void putShort(Object o, long x, short y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putShort(o, x, y);
	}

	public char getChar(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getChar(o, x);
	}

	public void putChar(Object o, long x, char y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putChar(o, x, y);
	}

	public long getLong(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getLong(o, x);
	}

	public void putLong(Object o, long x, long y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putLong(o, x, y);
	}

	public float getFloat(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getFloat(o, x);
	}

	public void putFloat(Object o, long x, float y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putFloat(o, x, y);
	}

	public double getDouble(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getDouble(o, x);
	}

	public void putDouble(Object o, long x, double y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putDouble(o, x, y);
	}

	/**
	 * A denied array class returns -1 rather than a usable offset.
	 */
	public int arrayBaseOffset(Class arrayClass) {
		if (secured) {
			if (!checkAccess(arrayClass, true)) {
				return -1;
			}
		}
		return UnsafeUtils.arrayBaseOffset(arrayClass);
	}

	public int arrayIndexScale(Class arrayClass) {
		if (secured) {
			if (!checkAccess(arrayClass, true)) {
				return -1;
			}
		}
		return UnsafeUtils.arrayIndexScale(arrayClass);
	}

	public final boolean compareAndSwapObject(Object o, long x, Object y, Object z) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}

		return UnsafeUtils.compareAndSwapObject(o, x, y, z);
	}

	public final boolean compareAndSwapInt(Object o, long x, int y, int z) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.compareAndSwapInt(o, x, y, z);
	}

	public final boolean compareAndSwapLong(Object o, long x, long y, long z) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.compareAndSwapLong(o, x, y, z);
	}

	public Object getObjectVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return null;
			}
		}
		return UnsafeUtils.getObjectVolatile(o, x);
	}

	public void putObjectVolatile(Object o, long x, Object y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putObjectVolatile(o, x, y);
	}

	/**
	 * Unlike putObjectVolatile, this store never checks access, even when secured.
	 */
	public void putObjectVolatile0(Object o, long x, Object y) {
		UnsafeUtils.putObjectVolatile(o, x, y);
	}

	public int getIntVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getIntVolatile(o, x);
	}

	public void putIntVolatile(Object o, long x, int y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putIntVolatile(o, x, y);
	}

	/**
	 * Like putObjectVolatile0, this store is never access-checked.
	 */
	public void putIntVolatile0(Object o, long x, int y) {
		UnsafeUtils.putIntVolatile(o, x, y);
	}

	public boolean getBooleanVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.getBooleanVolatile(o, x);
	}

	public void putBooleanVolatile(Object o, long x, boolean y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putBooleanVolatile(o, x, y);
	}

	public byte getByteVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getByteVolatile(o, x);
	}

	public void putByteVolatile(Object o, long x, byte y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putByteVolatile(o, x, y);
	}

	public short getShortVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getShortVolatile(o, x);
	}

	public void putShortVolatile(Object o, long x, short y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putShortVolatile(o, x, y);
	}

	public char getCharVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getCharVolatile(o, x);
	}

	public void putCharVolatile(Object o, long x, char y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putCharVolatile(o, x, y);
	}

	public long getLongVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getLongVolatile(o, x);
	}

	public void putLongVolatile(Object o, long x, long y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putLongVolatile(o, x, y);
	}

	public float getFloatVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getFloatVolatile(o, x);
	}

	public void putFloatVolatile(Object o, long x, float y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putFloatVolatile(o, x, y);
	}

	public double getDoubleVolatile(Object o, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getDoubleVolatile(o, x);
	}

	public void putDoubleVolatile(Object o, long x, double y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putDoubleVolatile(o, x, y);
	}

	/**
	 * The three ordered puts use the volatile store, which gives at least the ordering of an
	 * ordered store.
	 */
	public void putOrderedObject(Object o, long x, Object y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putObjectVolatile(o, x, y);
	}

	public void putOrderedInt(Object o, long x, int y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putIntVolatile(o, x, y);
	}

	public void putOrderedLong(Object o, long x, long y) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.putLongVolatile(o, x, y);
	}

	/**
	 * Raw-address accessors take no base object and are never access-checked, even when secured.
	 */
	public byte getByte(long x) {
		return UnsafeUtils.getByte(x);
	}

	public void putByte(long x, byte y) {
		UnsafeUtils.putByte(x, y);
	}

	public short getShort(long a) {
		return UnsafeUtils.getShort(a);
	}

	public void putShort(long x, short y) {
		UnsafeUtils.putShort(x, y);
	}

	public char getChar(long a) {
		return UnsafeUtils.getChar(a);
	}

	public void putChar(long x, char y) {
		UnsafeUtils.putChar(x, y);
	}

	public int getInt(long a) {
		return UnsafeUtils.getInt(a);
	}

	public void putInt(long x, int y) {
		UnsafeUtils.putInt(x, y);
	}

	public long getLong(long a) {
		return UnsafeUtils.getLong(a);
	}

	public void putLong(long x, long y) {
		UnsafeUtils.putLong(x, y);
	}

	public float getFloat(long a) {
		return UnsafeUtils.getFloat(a);
	}

	public void putFloat(long x, float y) {
		UnsafeUtils.putFloat(x, y);
	}

	public double getDouble(long a) {
		return UnsafeUtils.getDouble(a);
	}

	public void putDouble(long x, double y) {
		UnsafeUtils.putDouble(x, y);
	}

	public long getAddress(long a) {
		return UnsafeUtils.getAddress(a);
	}

	public void putAddress(long x, long y) {
		UnsafeUtils.putAddress(x, y);
	}

	/**
	 * A size of zero or less returns 0 without calling native code. The allocation and its
	 * recording share one lock, so the slot search cannot race with freeMemory or
	 * reallocateMemory.
	 */
	public long allocateMemory(long x) {
		if (x > 0) {
				long newMem;
				synchronized(this) {
					// Always call native level to allocate memory
					newMem = UnsafeUtils.allocateMemory(x);

					recordAlloc(newMem, x);

				}

				return newMem;

		}
		return 0;
	}

	/** record an allocation performed by this Unsafe so that only memory
	 *  allocated through this backend can be freed and reallocated this way.
	 *  The allocation is zeroed-out unless oceanic.unsafe.disable_zeroing_on_alloc is set.<br>
	 *  If allocBlocks is full the array is grown by 4 entries.
	 **/
	private void recordAlloc(long newMem, long x) {
		// Slot value 0 marks a free entry, so a zero address must never be recorded.
		if (newMem == 0) VMLog.__assert(false, "not expecting this to happen");
		// Zeroing happens before the address is published in allocBlocks.
		if (clearOnAlloc) UnsafeUtils.setMemory(newMem, x, ((byte) 0));
		if (allocBlocks == null) allocBlocks = new long[4];
		int i;
		// The first free (zero) slot is reused; freed blocks leave zero holes.
		for (i = 0; i < allocBlocks.length; ++ i) {
			if (allocBlocks[i] == 0) {
				allocBlocks[i] = newMem;
				break;
			}
		}

		// No free slot was found. For example, with 4 slots all used, a new array of 8 is made and
		// the address goes into index 4.
		if (i == allocBlocks.length) {
			long[] newBlock = new long[allocBlocks.length+4];
			System.arraycopy(allocBlocks, 0, newBlock, 0, allocBlocks.length);
			newBlock[allocBlocks.length] = newMem;
			allocBlocks = newBlock;
		}
	}

	/**
	 * Only addresses recorded in allocBlocks are resized in place. prevLength must be the block's
	 * current size, because it bounds the zeroing of the grown tail and the zeroing done on free.
	 */
	public long reallocateMemory(long x, long y, long prevLength) {
		synchronized (this) {
			if (x <= 0) {
				// Address 0 with a positive size acts as a fresh allocation and is recorded like
				// allocateMemory.
				if (x == 0 && y > 0) {
					long newMem = UnsafeUtils.reallocateMemory(x, y);
					recordAlloc(newMem, y);
					return newMem;
				} else {
					VMLog.__assert(false, "should not happen, address="+x+", bytes="+y);
					return -1;
				}
			}

			if (allocBlocks != null) {
				for (int i = 0; i < allocBlocks.length; ++ i) {
					if (allocBlocks[i] == x) {
						if (y > 0) {
							long newaddress = UnsafeUtils.reallocateMemory(x, y);
							// Only the newly added tail is zeroed. For example, prevLength 16 and
							// y 64 zero 48 bytes starting at newaddress + 16.
							if (y > prevLength && clearOnAlloc) UnsafeUtils.setMemory(newaddress + prevLength, y - prevLength, ((byte) 0));
							allocBlocks[i] = newaddress;
							return newaddress;
						} else if (y == 0) {
							// A size of 0 frees the block. The slot is cleared first, then the old
							// contents are zeroed over prevLength bytes before the native call.
							allocBlocks[i] = 0;
							if (clearOnFree) {
								UnsafeUtils.setMemory(x, prevLength, (byte) 0);
							}
							UnsafeUtils.reallocateMemory(x, y);
							return 0;
						} else {
							// y < 0
							VMLog.__assert(false, "should not happen");
							return -1;

						}
					}
				}
			}
		}


		// This is reached only for untracked addresses, after the lock is released. When secured,
		// these are refused with 0 or an IllegalAccessError.
		if (secured) {
			if (!throwOnAccess) {
				return 0;
			} else {
				throw new IllegalAccessError();
			}
		}

		// Untracked memory is reallocated directly when not secured
		return UnsafeUtils.reallocateMemory(x, y);

	}

	public void setMemory(long x, long y, byte z) {
		UnsafeUtils.setMemory(x, y, z);
	}

	public void copyMemory(long x, long y, long z) {

		HostUnsafeUtils.copyMemory(x, y, z);
	}

	public void copyMemory(Object o, long x, Object p, long y, long z) {

		// Both the source base and the destination base are checked.
		if (secured) {
			if (o != null &&  !checkAccess(o.getClass(), false)) {
				return;
			}
			if (p != null && !checkAccess(p.getClass(), false)) {
				return;
			}
		}

		HostUnsafeUtils.copyMemory(o, x, p, y, z);

	}

	/**
	 * length must be the block's size, because it bounds the zeroing before the free. A tracked
	 * address clears its slot and returns under the lock.
	 */
	public void freeMemory(long x,  long length) {
		synchronized (this) {
			if (allocBlocks != null) {
				for (int i = 0; i < allocBlocks.length; ++ i) {
					if (allocBlocks[i] == x) {
						allocBlocks[i] = 0;
						if (clearOnFree) UnsafeUtils.setMemory(x, length, (byte) 0);
						UnsafeUtils.freeMemory(x);
						return; // exit point in case of free a chunk of allocated memory
					}
				}
			}
		}

		// The address was not recorded by this backend. When secured, it is refused without
		// freeing.
		if (secured) {
			if (!throwOnAccess) {
				return;
			} else {
				throw new IllegalAccessError();
			}
		}

		// Untracked memory is freed directly when not secured
		UnsafeUtils.freeMemory(x);
	}


	/**
	 * f must be a FieldBackend. Any other type is caught as ClassCastException, asserted, and
	 * gives 0. When secured, a denied field or declaring class gives -1 unless throwOnAccess is
	 * set.
	 */
	public long staticFieldOffset(Object f) {
		try {
			FieldBackend fb = ((FieldBackend)f);
			if (secured) {

				if (checkField(fb, true)) {
					 Field realF = fb.getBackendField();
					if (!checkAccess(realF.getDeclaringClass(), false)) {
						return -1;
					}
					return UnsafeUtils.staticFieldOffset(realF);
				} else {
					if (!throwOnAccess) {
						return -1;
					} else {
						throw new IllegalAccessError();
					}
				}
			}
			return UnsafeUtils.staticFieldOffset(fb.getBackendField());
		} catch (ClassCastException e) {
		VMLog.__assert(false, e);
			return 0;
		}
	}

	/**
	 * Follows the same rules as staticFieldOffset: 0 for a non-FieldBackend, and -1 when access is
	 * denied.
	 */
	public long objectFieldOffset(Object f) {
		try {
			FieldBackend fb = ((FieldBackend)f);

			if (secured) {

				 if (checkField(fb, true)) {
					Field realF = fb.getBackendField();
					if (!checkAccess(realF.getDeclaringClass(), false)) {
						return -1;
					}

					return UnsafeUtils.objectFieldOffset(realF);
				 } else {
					if (!throwOnAccess) {
						return -1;
					} else {
						throw new IllegalAccessError();
					}
				 }
			}
			return UnsafeUtils.objectFieldOffset(fb.getBackendField());
		} catch (ClassCastException e) {
		VMLog.__assert(false, e);
			return 0;
		}
	}

	/**
	 * Denied access returns the boxed value -1 in place of a base object. A non-FieldBackend
	 * argument returns the boxed value 0.
	 */
	public Object staticFieldBase(Object f) {
		try {
			FieldBackend fb = ((FieldBackend)f);
			if (secured) {
				if (checkField(fb, true)) {
					Field realF = fb.getBackendField();
					if (!checkAccess(realF.getDeclaringClass(), false)) {
						return -1;
					}
					return UnsafeUtils.staticFieldBase(realF);
				} else {
					if (!throwOnAccess) {
						return -1;
					} else {
						throw new IllegalAccessError();
					}
				}
			}
			return UnsafeUtils.staticFieldBase(fb.getBackendField());
		} catch (ClassCastException e) {
		VMLog.__assert(false, e);
			return 0;
		}
	}

	/**
	 * The long offset from UnsafeUtils is narrowed to int here.
	 */
	int fieldOffset(Object f) {
		try {
			FieldBackend fb = ((FieldBackend)f);
			if (secured) {
				if (checkField(fb, true)) {
					Field realF = fb.getBackendField();
					if (!checkAccess(realF.getDeclaringClass(), false)) {
						return -1;
					}
					return (int) UnsafeUtils.objectFieldOffset(realF);
				} else {
					if (!throwOnAccess) {
						return -1;
					} else {
						throw new IllegalAccessError();
					}
				}
			}
			return (int) UnsafeUtils.objectFieldOffset(fb.getBackendField());
		} catch (ClassCastException e) {
		VMLog.__assert(false, e);
			return 0;
		}
	}

	/** Returns the static field base of the first static field declared by the class, or null if none */
	private Object staticFieldBase0(Class<?> c) {
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				return UnsafeUtils.staticFieldBase(fields[i]);
			}
		}
		return null;
	}


	/**
	 * A denied class returns null, which is also the result for a class with no static fields.
	 */
	public Object staticFieldBase(Class c) {
		if (secured) {
			if (!checkAccess(c, false)) {
				return null;
			}
		}

		return staticFieldBase0(c);
	}

	public void ensureClassInitialized(Class c) {
		if (secured) {
			if (!checkAccess(c, false)) {
				return;
			}
		}
		UnsafeUtils.ensureClassInitialized(c);
	}

	public int addressSize() {
		return UnsafeUtils.addressSize();
	}

	public int pageSize() {
		return UnsafeUtils.pageSize();
	}

	public Object allocateInstance(Class cls) throws InstantiationException {
		if (secured) {
			if (!checkAccess(cls, false)) {
				return null;
			}
		}

		return UnsafeUtils.allocateInstanceThrowsException(cls);
	}

	/**
	 * o must not be null when secured, since its class is read for the check. A denied object is
	 * not locked.
	 */
	public void monitorEnter(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.monitorEnter(o);
	}

	/**
	 * A denied object is not unlocked, so this mirrors monitorEnter only when both calls pass the
	 * same check.
	 */
	public void monitorExit(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.monitorExit(o);
	}

	/**
	 * A denied object reports false, the same result as a lock that could not be taken.
	 */
	public boolean tryMonitorEnter(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return false;
			}
		}

		return UnsafeUtils.tryMonitorEnter(o);
	}

	public void throwException(Throwable throwable) {
		UnsafeUtils.throwException(throwable);
	}

	public void unpark(ThreadBackend backend)
	{
		UnsafeUtils.unpark(backend.getLocalThread());

	}

	public void park(boolean isAbsolute, long timeoutOrNanos)
	{
		UnsafeUtils.park(isAbsolute, timeoutOrNanos);

	}

	public int getLoadAverage(double[] loadavg, int nelems) {
		return UnsafeUtils.getLoadAverage(loadavg, nelems);
	}

	static public boolean isUsevirtualaddresses() {
		return useVirtualAddresses;
	}

	static public boolean isSecured() {
		return secured;
	}

	static public boolean isThrowOnIllegalaccess() {
		return throwOnIllegalAccess;
	}

	static public boolean shouldBeInitialized(Class clazz) {
		return UnsafeUtils.shouldBeInitialized(clazz);
	}

	static public long allocateDBBMemory(long capacity) {
		return UnsafeUtils.allocateDBBMemory(capacity);
	}

	static public long reallocateDBBMemory(long address, long capacity) {
		return UnsafeUtils.reallocateDBBMemory(address, capacity);
	}

	static public void freeDBBMemory(long address) {
		UnsafeUtils.freeDBBMemory(address);
	}

	private static MethodAccess<UnsafeBackend> UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE;

	/**
	 * The MethodAccess is resolved from its descriptor on first use and then reused for later
	 * calls.
	 */
	static public UnsafeBackend getUnsafeBackendJava8Instance(Class unsafeImplClass, boolean throwOnIllegalAccess) {
		if (UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE == null) {
			UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
					"valvirel/host/util/concurrent/UnsafeBackendJava8.newInstance(Ljava/lang/Class;Z)Lvalvirel/host/util/concurrent/UnsafeBackendJava8;");
		}
		return UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE.invokeStatic(unsafeImplClass, Boolean.valueOf(throwOnIllegalAccess));
	}
}
