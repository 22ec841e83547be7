/*
 * Implements Unsafe-style operations by forwarding to UnsafeUtils, with an optional gate in front
 * of most of them. When the static secured flag is set, the gated methods check the class of the
 * target object, array or field holder with checkAccess. A denied call either returns a default
 * value (0, false, null or -1) or throws IllegalAccessError, as the instance's throwOnAccess field
 * decides. Native memory obtained through allocateMemory or reallocateMemory is recorded in
 * allocBlocks under the instance lock, so freeMemory and reallocateMemory can tell their own
 * blocks from foreign addresses. Flags read once when the class is initialized also control
 * zeroing of blocks on allocation and on release.
 */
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
 * Marked with the Inaccessible annotation from the sylara.unsafe package; instances come from
 * newInstance, from getUnsafeBackendJava8Instance, or from a subclass through the protected
 * constructor.
 */
@Inaccessible
public class UnsafeBackend {

	/**
	 * When true, recordAlloc zeroes every fresh block, and reallocateMemory zeroes the tail that
	 * growing a tracked block adds.
	 */
	private static final boolean clearOnAlloc;
	/**
	 * When true, freeMemory and the shrink-to-zero path of reallocateMemory zero the caller-given
	 * length before the native release.
	 */
	private static final boolean clearOnFree;

	static {
		// Both values are negated, so setting a disable flag turns the matching zeroing off; they
		// are fixed once the class is initialized.
		clearOnAlloc = !Flag.getBoolean("oceanic.unsafe.disable_zeroing_on_alloc");
		clearOnFree = !Flag.getBoolean("oceanic.unsafe.disable_zeroing_on_free");
	}
	/** Indicate if debug logging is enabled. Set by DebugOption <code>sun.misc.Unsafe.debug</code>. */
	final static boolean IS_DEBUG = DebugOptions.isDebug("sun.misc.Unsafe.debug");

	/**
	 * Only reported in the debug log of newInstance and through isUsevirtualaddresses; the memory
	 * methods shown here pass addresses through unchanged.
	 */
	protected final static boolean useVirtualAddresses;

	/**
	 * Master switch for every gated method: when false, calls go straight to UnsafeUtils and
	 * untracked addresses are freed or reallocated directly.
	 */
	private final static boolean secured;
	/**
	 * Static and exposed only by isThrowOnIllegalaccess; checkAccess uses the per-instance
	 * throwOnAccess field instead.
	 */
	private final static boolean throwOnIllegalAccess;

	static {
		// Read once in this static block, so later flag changes do not affect existing behaviour.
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

	/**
	 * Empty on purpose: newInstance sets throwOnAccess right after construction.
	 */
	protected UnsafeBackend() {

	}

	/**
	 * Return a new instance of an UnsafeBackend.
	 * The <code>throwOnAccess</code> specify if denied operations should return a default value
	 * or throw {@link IllegalAccessError} exception.
	 **/
	public static UnsafeBackend newInstance(Class unsafeClass, boolean throwOnAccess) {

		UnsafeBackend backend;

		backend = new UnsafeBackend();
		// Must be set before the backend is handed out, because checkAccess reads it on every
		// denied check.
		backend.throwOnAccess = throwOnAccess;

		// Logs once per created instance, and only when the debug option is on.
		if (IS_DEBUG) {
			final String useVirtualAddress = useVirtualAddresses ? "enabled":"disabled";
			VMLog.info(LogCategory.SUN_MISC_UNSAFE, "Virtual addressing is " + useVirtualAddress);
		}
		return backend;
	}

	/**
	 * Static form of addressSize for callers without an instance; both return the same UnsafeUtils
	 * value.
	 */
	public static int getAddressSize() {
		return UnsafeUtils.addressSize();
	}

	/**
	 * Array and primitive classes always pass, as do classes for which
	 * ClassBackend.isGuestClassUnchecked is true. Any other class gives false, or throws when
	 * throwOnAccess is set, so a false result always means a silent denial. The checkLunicore
	 * argument does not change the result here.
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
				// In throw mode the caller's default-return branch is never reached, because the
				// error escapes first.
				throw new IllegalAccessError();
			}
		}
	}

	/** Called for checking if a field access is granted */
	boolean checkField(FieldBackend backend, boolean checkLunicore) {
		// In this class it always grants, so in the field-offset methods only the declaring-class
		// check in checkAccess can deny.
		return true;
	}

	/**
	 * Pattern shared by the object-based accessors: a null base is not checked, because under
	 * Unsafe semantics the offset is then an absolute address. A denied read returns the type's
	 * zero value and a denied write does nothing.
	 */
	public int getInt(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getInt(o, offset);
	}

	/**
	 * A denied put returns silently, so the caller cannot tell that the store was skipped unless
	 * throwOnAccess is set.
	 */
	public void putInt(Object o, long offset, int x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putInt(o, offset, x);
	}

	/**
	 * A denied object read yields null, which looks the same as a field that really holds null.
	 */
	public Object getObject(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return null;
			}
		}
		return UnsafeUtils.getObject(o, offset);
	}

	public void putObject(Object o, long offset, Object x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.putObject(o, offset, x);
	}

	public boolean getBoolean(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.getBoolean(o, offset);
	}

	public void putBoolean(Object o, long offset, boolean x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putBoolean(o, offset, x);
	}

	public byte getByte(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getByte(o, offset);
	}

	public void putByte(Object o, long offset, byte x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putByte(o, offset, x);
	}

	public short getShort(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getShort(o, offset);
	}

	public void putShort(Object o, long offset, short x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putShort(o, offset, x);
	}

	public char getChar(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getChar(o, offset);
	}

	public void putChar(Object o, long offset, char x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putChar(o, offset, x);
	}

	public long getLong(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getLong(o, offset);
	}

	public void putLong(Object o, long offset, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putLong(o, offset, x);
	}

	public float getFloat(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getFloat(o, offset);
	}

	public void putFloat(Object o, long offset, float x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putFloat(o, offset, x);
	}

	public double getDouble(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getDouble(o, offset);
	}

	public void putDouble(Object o, long offset, double x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putDouble(o, offset, x);
	}

	/**
	 * Passes true for checkLunicore, unlike the accessors. Because checkAccess lets every array
	 * class through, only a non-array, non-primitive class that is not a guest class can get -1
	 * here.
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

	/**
	 * A denied compare-and-swap returns false, which a retry loop sees as a lost race; such a loop
	 * keeps retrying unless throwOnAccess turns the denial into an error.
	 */
	public final boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}

		return UnsafeUtils.compareAndSwapObject(o, offset, expected, x);
	}

	public final boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.compareAndSwapInt(o, offset, expected, x);
	}

	public final boolean compareAndSwapLong(Object o, long offset, long expected, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.compareAndSwapLong(o, offset, expected, x);
	}

	public Object getObjectVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return null;
			}
		}
		return UnsafeUtils.getObjectVolatile(o, offset);
	}

	public void putObjectVolatile(Object o, long offset, Object x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putObjectVolatile(o, offset, x);
	}

	/**
	 * Unlike putObjectVolatile, it skips the access check even when secured is set.
	 */
	public void putObjectVolatile0(Object o, long offset, Object x) {
		UnsafeUtils.putObjectVolatile(o, offset, x);
	}

	public int getIntVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getIntVolatile(o, offset);
	}

	public void putIntVolatile(Object o, long offset, int x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putIntVolatile(o, offset, x);
	}

	/**
	 * Skips the access check in the same way as putObjectVolatile0.
	 */
	public void putIntVolatile0(Object o, long offset, int x) {
		UnsafeUtils.putIntVolatile(o, offset, x);
	}

	public boolean getBooleanVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return false;
			}
		}
		return UnsafeUtils.getBooleanVolatile(o, offset);
	}

	public void putBooleanVolatile(Object o, long offset, boolean x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putBooleanVolatile(o, offset, x);
	}

	public byte getByteVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getByteVolatile(o, offset);
	}

	public void putByteVolatile(Object o, long offset, byte x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putByteVolatile(o, offset, x);
	}

	public short getShortVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getShortVolatile(o, offset);
	}

	public void putShortVolatile(Object o, long offset, short x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putShortVolatile(o, offset, x);
	}

	public char getCharVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getCharVolatile(o, offset);
	}

	public void putCharVolatile(Object o, long offset, char x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putCharVolatile(o, offset, x);
	}

	public long getLongVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getLongVolatile(o, offset);
	}

	public void putLongVolatile(Object o, long offset, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putLongVolatile(o, offset, x);
	}

	public float getFloatVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getFloatVolatile(o, offset);
	}

	public void putFloatVolatile(Object o, long offset, float x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putFloatVolatile(o, offset, x);
	}

	public double getDoubleVolatile(Object o, long offset) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return 0;
			}
		}
		return UnsafeUtils.getDoubleVolatile(o, offset);
	}

	public void putDoubleVolatile(Object o, long offset, double x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putDoubleVolatile(o, offset, x);
	}

	/**
	 * Done as a full volatile store, which gives at least the ordering an ordered store promises.
	 */
	public void putOrderedObject(Object o, long offset, Object x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putObjectVolatile(o, offset, x);
	}

	/**
	 * Uses the volatile int store, gated like the other object-based writes.
	 */
	public void putOrderedInt(Object o, long offset, int x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.putIntVolatile(o, offset, x);
	}

	/**
	 * Uses the volatile long store, gated like the other object-based writes.
	 */
	public void putOrderedLong(Object o, long offset, long x) {
		if (secured) {
			if (o != null && !checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.putLongVolatile(o, offset, x);
	}

	/**
	 * The absolute-address accessors have no secured gate and no allocBlocks lookup: any address
	 * reaches UnsafeUtils as given.
	 */
	public byte getByte(long address) {
		return UnsafeUtils.getByte(address);
	}

	public void putByte(long address, byte x) {
		UnsafeUtils.putByte(address, x);
	}

	public short getShort(long address) {
		return UnsafeUtils.getShort(address);
	}

	public void putShort(long address, short x) {
		UnsafeUtils.putShort(address, x);
	}

	public char getChar(long address) {
		return UnsafeUtils.getChar(address);
	}

	public void putChar(long address, char x) {
		UnsafeUtils.putChar(address, x);
	}

	public int getInt(long address) {
		return UnsafeUtils.getInt(address);
	}

	public void putInt(long address, int x) {
		UnsafeUtils.putInt(address, x);
	}

	public long getLong(long address) {
		return UnsafeUtils.getLong(address);
	}

	public void putLong(long address, long x) {
		UnsafeUtils.putLong(address, x);
	}

	public float getFloat(long address) {
		return UnsafeUtils.getFloat(address);
	}

	public void putFloat(long address, float x) {
		UnsafeUtils.putFloat(address, x);
	}

	public double getDouble(long address) {
		return UnsafeUtils.getDouble(address);
	}

	public void putDouble(long address, double x) {
		UnsafeUtils.putDouble(address, x);
	}

	/**
	 * Reads a native pointer whose width follows addressSize.
	 */
	public long getAddress(long address) {
		return UnsafeUtils.getAddress(address);
	}

	public void putAddress(long address, long x) {
		UnsafeUtils.putAddress(address, x);
	}

	/**
	 * A size of zero or less returns 0 with no native call and nothing recorded. Allocation and
	 * recording happen under the instance lock, so freeMemory and reallocateMemory, which hold the
	 * same lock, never see a block that exists but is not yet recorded.
	 */
	public long allocateMemory(long bytes) {
		if (bytes > 0) {
				long newMem;
				synchronized(this) {
					// Always call native level to allocate memory
					newMem = UnsafeUtils.allocateMemory(bytes);

					recordAlloc(newMem, bytes);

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
	private void recordAlloc(long newMem, long bytes) {
		// A zero address would look like a free slot in allocBlocks, so it is asserted against
		// before being stored.
		if (newMem == 0) VMLog.__assert(false, "not expecting this to happen");
		// Zeroes the whole new block before anyone gets its address.
		if (clearOnAlloc) UnsafeUtils.setMemory(newMem, bytes, ((byte) 0));
		// Created lazily on first use with four slots; a slot holding 0 means free.
		if (allocBlocks == null) allocBlocks = new long[4];
		int i;
		// First fit: reuses the lowest slot that freeMemory or reallocateMemory set back to 0.
		for (i = 0; i < allocBlocks.length; ++ i) {
			if (allocBlocks[i] == 0) {
				allocBlocks[i] = newMem;
				break;
			}
		}

		// The loop ran off the end, so no slot was free. For example, with four slots filled a
		// fifth address gets a new array of length 8, is stored at index 4, and slots 5 to 7 stay
		// 0.
		if (i == allocBlocks.length) {
			long[] newBlock = new long[allocBlocks.length+4];
			System.arraycopy(allocBlocks, 0, newBlock, 0, allocBlocks.length);
			newBlock[allocBlocks.length] = newMem;
			allocBlocks = newBlock;
		}
	}

	/**
	 * Works in three cases: address 0 allocates, a tracked address grows, shrinks or releases its
	 * block, and any other address is either denied (secured) or passed straight to UnsafeUtils.
	 * prevLength must be the block's current size, since zeroing on growth and release uses it.
	 */
	public long reallocateMemory(long address, long bytes, long prevLength) {
		synchronized (this) {
			// Address 0 with a positive size is a fresh allocation and is recorded. A negative
			// address, or 0 with a non-positive size, asserts and returns -1.
			if (address <= 0) {
				if (address == 0 && bytes > 0) {
					long newMem = UnsafeUtils.reallocateMemory(address, bytes);
					recordAlloc(newMem, bytes);
					return newMem;
				} else {
					VMLog.__assert(false, "should not happen, address="+address+", bytes="+bytes);
					return -1;
				}
			}

			if (allocBlocks != null) {
				for (int i = 0; i < allocBlocks.length; ++ i) {
					if (allocBlocks[i] == address) {
						if (bytes > 0) {
							long newaddress = UnsafeUtils.reallocateMemory(address, bytes);
							// Only the newly added tail is zeroed. For example, prevLength 16 and
							// bytes 64 zero 48 bytes starting at newaddress + 16.
							if (bytes > prevLength && clearOnAlloc) UnsafeUtils.setMemory(newaddress + prevLength, bytes - prevLength, ((byte) 0));
							// The native call may move the block, so the slot takes the new
							// address; otherwise a later free or realloc of the returned address
							// would not be found.
							allocBlocks[i] = newaddress;
							return newaddress;
						} else if (bytes == 0) {
							// A size of 0 acts as a free: the slot is released first, the old
							// contents are zeroed over prevLength, and the native call with size 0
							// releases the block.
							allocBlocks[i] = 0;
							if (clearOnFree) {
								UnsafeUtils.setMemory(address, prevLength, (byte) 0);
							}
							UnsafeUtils.reallocateMemory(address, bytes);
							return 0;
						} else {
							// bytes < 0
							VMLog.__assert(false, "should not happen");
							return -1;

						}
					}
				}
			}
		}


		// Reached only for an address not found in allocBlocks, and only after the lock is
		// released.
		if (secured) {
			if (!throwOnAccess) {
				return 0;
			} else {
				throw new IllegalAccessError();
			}
		}

		// Untracked memory is reallocated directly when not secured
		return UnsafeUtils.reallocateMemory(address, bytes);

	}

	/**
	 * No gate: any address and length reach UnsafeUtils.
	 */
	public void setMemory(long address, long bytes, byte value) {
		UnsafeUtils.setMemory(address, bytes, value);
	}

	/**
	 * No gate on raw address copies; HostUnsafeUtils does the work for both copy forms.
	 */
	public void copyMemory(long srcAddress, long destAddress, long bytes) {

		HostUnsafeUtils.copyMemory(srcAddress, destAddress, bytes);
	}

	/**
	 * Either base being denied skips the whole copy, so a copy from a guest object into a
	 * non-guest object is silently dropped.
	 */
	public void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long bytes) {

		// Both the source base and the destination base are checked.
		if (secured) {
			if (srcBase != null &&  !checkAccess(srcBase.getClass(), false)) {
				return;
			}
			if (destBase != null && !checkAccess(destBase.getClass(), false)) {
				return;
			}
		}

		HostUnsafeUtils.copyMemory(srcBase, srcOffset, destBase, destOffset, bytes);

	}

	/**
	 * A tracked address is released, zeroed when clearOnFree is set, then freed. For an untracked
	 * address with secured on and throwOnAccess off, the call returns and the memory is left in
	 * place; with secured off it is freed directly.
	 */
	public void freeMemory(long address,  long length) {
		synchronized (this) {
			if (allocBlocks != null) {
				for (int i = 0; i < allocBlocks.length; ++ i) {
					if (allocBlocks[i] == address) {
						allocBlocks[i] = 0;
						// length is used only for this zeroing; the native free takes just the
						// address.
						if (clearOnFree) UnsafeUtils.setMemory(address, length, (byte) 0);
						UnsafeUtils.freeMemory(address);
						return; // exit point in case of free a chunk of allocated memory
					}
				}
			}
		}

		if (secured) {
			if (!throwOnAccess) {
				return;
			} else {
				throw new IllegalAccessError();
			}
		}

		// Untracked memory is freed directly when not secured
		UnsafeUtils.freeMemory(address);
	}


	/**
	 * f must be a FieldBackend; any other type triggers the ClassCastException path, which asserts
	 * and returns 0. A denial by checkField or by the declaring class gives -1 when throwOnAccess
	 * is off.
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
			// Without secured, the real field goes straight to UnsafeUtils with no check.
			return UnsafeUtils.staticFieldOffset(fb.getBackendField());
		} catch (ClassCastException e) {
		VMLog.__assert(false, e);
			return 0;
		}
	}

	/**
	 * Same flow as staticFieldOffset, but returns the instance field offset of the backing Field.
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
	 * Same flow as staticFieldOffset. On denial the Object result is the value -1 autoboxed, and
	 * the cast-failure result is 0 boxed, not null.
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
	 * Narrows the long offset to int with a plain cast, so any offset outside int range would be
	 * truncated.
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
		// getDeclaredFields returns fields in no set order, so "first" means first in that array;
		// any static field of the class gives the same base.
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				return UnsafeUtils.staticFieldBase(fields[i]);
			}
		}
		return null;
	}


	/**
	 * Unlike the Field overload, a denial here returns null, and a class with no static fields
	 * also gives null.
	 */
	public Object staticFieldBase(Class c) {
		if (secured) {
			if (!checkAccess(c, false)) {
				return null;
			}
		}

		return staticFieldBase0(c);
	}

	/**
	 * A denied call returns without initializing the class and without any signal unless
	 * throwOnAccess is set.
	 */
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

	/**
	 * A denied class gives null instead of a new instance; InstantiationException from UnsafeUtils
	 * passes through.
	 */
	public Object allocateInstance(Class cls) throws InstantiationException {
		if (secured) {
			if (!checkAccess(cls, false)) {
				return null;
			}
		}

		return UnsafeUtils.allocateInstanceThrowsException(cls);
	}

	/**
	 * o.getClass() is called when secured, so a null argument fails there. A denied enter is
	 * skipped, and monitorExit on the same object is denied by the same class check, so the pair
	 * stays balanced.
	 */
	public void monitorEnter(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return;
			}
		}
		UnsafeUtils.monitorEnter(o);
	}

	public void monitorExit(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return;
			}
		}

		UnsafeUtils.monitorExit(o);
	}

	/**
	 * A denied try returns false, the same as a monitor that is already held.
	 */
	public boolean tryMonitorEnter(Object o) {
		if (secured) {
			if (!checkAccess(o.getClass(), false)) {
				return false;
			}
		}

		return UnsafeUtils.tryMonitorEnter(o);
	}

	/**
	 * No gate: the throwable is rethrown through UnsafeUtils.
	 */
	public void throwException(Throwable throwable) {
		UnsafeUtils.throwException(throwable);
	}

	/**
	 * Resolves the host thread from the backend before waking it.
	 */
	public void unpark(ThreadBackend backend)
	{
		UnsafeUtils.unpark(backend.getLocalThread());

	}

	/**
	 * Parks the calling thread. isAbsolute decides whether timeoutOrNanos is an absolute deadline
	 * or a relative timeout.
	 */
	public void park(boolean isAbsolute, long timeoutOrNanos)
	{
		UnsafeUtils.park(isAbsolute, timeoutOrNanos);

	}

	/**
	 * Forwards the buffer and element count unchanged; the result comes from UnsafeUtils.
	 */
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

	/**
	 * These static direct-buffer helpers bypass allocBlocks tracking and zeroing, so their blocks
	 * are unknown to freeMemory and reallocateMemory.
	 */
	static public long allocateDBBMemory(long capacity) {
		return UnsafeUtils.allocateDBBMemory(capacity);
	}

	static public long reallocateDBBMemory(long address, long capacity) {
		return UnsafeUtils.reallocateDBBMemory(address, capacity);
	}

	static public void freeDBBMemory(long address) {
		UnsafeUtils.freeDBBMemory(address);
	}

	/**
	 * Built lazily by getUnsafeBackendJava8Instance and reused after the first call.
	 */
	private static MethodAccess<UnsafeBackend> UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE;

	/**
	 * On first use, binds a MethodAccess to the static newInstance(Class, boolean) of
	 * UnsafeBackendJava8 by its descriptor string. Each call then invokes it with the class and
	 * the boxed flag.
	 */
	static public UnsafeBackend getUnsafeBackendJava8Instance(Class unsafeImplClass, boolean throwOnIllegalAccess) {
		if (UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE == null) {
			UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE = new MethodAccess<>(BuiltInSelfTest.REFLECTION,
					"valvirel/host/util/concurrent/UnsafeBackendJava8.newInstance(Ljava/lang/Class;Z)Lvalvirel/host/util/concurrent/UnsafeBackendJava8;");
		}
		return UNSAFE_BACKEND_JAVA_8_NEW_INSTANCE.invokeStatic(unsafeImplClass, Boolean.valueOf(throwOnIllegalAccess));
	}
}
