/*
 * Wraps the JVM's sun.misc.Unsafe instance, read once by reflection in the static initializer, and
 * exposes its operations as static methods that forward to it. Field offsets are resolved through
 * ReflectionUtils. A missing field, or one whose type differs from the requested type, is reported
 * as the INVALID_FIELD_OFFSET sentinel. getFieldOffsetOrFail turns that sentinel into a self-test
 * report and an exception. The three DBB memory methods build a MethodAccess handle on their first
 * call, store it in a static field and reuse it on later calls. The static initializer must
 * succeed before any member is usable; if it fails, the class cannot be used.
 */
package valvirel.core.utils;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;

import sun.misc.Unsafe;

/**
 * Illegal (in look-n-feel sense) class for transparent Unsafe API access support.
 */
@Inaccessible
public class UnsafeUtils {

    /**
     *  Direct access to <code>sun.misc.Unsafe</code>.<br>
     *  Get an instance of <code>Unsafe</code> available by means of reflection
     */    
    public static final Unsafe UNSAFE;

    // Same instance as UNSAFE; used by the compareAndSwap* methods
    protected static final Unsafe UNSAFE_OLD;

    static {
      // The instance sits in the private static field theUnsafe, so the reflective read passes
      // null as the target object.
      try {
        UNSAFE_OLD = (Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(Unsafe.class, "theUnsafe").get(null);
        // A null read is routed through the same catch block as a reflection failure, so both
        // cases end in the same InternalError.
        if(UNSAFE_OLD == null) {
          throw new UnsupportedOperationException("sun.misc.Unsafe API is null");
        }
        UNSAFE = UNSAFE_OLD;
      }
      catch (Throwable t) {
        // Every failure, including a checked reflection exception, is rethrown as an Error with
        // the original kept as its cause. Because an Error escapes the initializer as-is, the JVM
        // marks the class as failed, and later uses of it raise NoClassDefFoundError.
        InternalError e = new InternalError("Unsafe API error");
        e.initCause(t);
        throw e;
      }
    }       

    public static void ensureClassInitialized(Class clazz) {
        UnsafeUtils.UNSAFE.ensureClassInitialized(clazz);
    }        
        
    /**
     * Initializes the given class first, then each class from getDeclaredClasses(). Only direct
     * member classes are covered: a class nested two levels deep is not reached by this loop.
     */
    public static void ensureClassesInitialized(Class clazz) {
        UnsafeUtils.UNSAFE.ensureClassInitialized(clazz);
        Class[] innerClasses = clazz.getDeclaredClasses();
        for(Class inner : innerClasses) {
            UnsafeUtils.UNSAFE.ensureClassInitialized(inner);
        }
    }    

    /**
     * Sentinel returned by getFieldOffset when the field is absent or its type does not match;
     * callers compare against it instead of catching an exception.
     */
    public static final long INVALID_FIELD_OFFSET = -9223372036854775808L; // Long.MIN_VALUE;

    /**
     * Reflective access to the internal <code>DirectByteBuffer</code> memory methods.
     */
    private static MethodAccess allocateDBBMemory;
    /**
     * The descriptor "(J)J" names a method that takes one long and returns a long. The handle is
     * created on the first call and reused after that.
     */
    public static long allocateDBBMemory(long size) {
        if(allocateDBBMemory == null) {
            allocateDBBMemory = new MethodAccess("jdk/internal/misc/Unsafe.allocateDBBMemory(J)J");
        }
        return allocateDBBMemory.invokeLong(UNSAFE, size);
    }
     
    private static MethodAccess reallocateDBBMemory;
    /**
     * Same caching pattern as allocateDBBMemory; the descriptor "(JJ)J" takes an address and a new
     * size and returns a long address.
     */
    public static long reallocateDBBMemory(long address, long size) {
        if(reallocateDBBMemory == null) {
            reallocateDBBMemory = new MethodAccess("jdk/internal/misc/Unsafe.reallocateDBBMemory(JJ)J");
        }
        return reallocateDBBMemory.invokeLong(UNSAFE, address, size);
    }

    private static MethodAccess freeDBBMemory;
    /**
     * Frees an address obtained from the DBB allocation methods; the "(J)V" descriptor takes one
     * long and returns nothing.
     */
    public static void freeDBBMemory(long address) {
        if(freeDBBMemory == null) {
            freeDBBMemory = new MethodAccess("jdk/internal/misc/Unsafe.freeDBBMemory(J)V");
        }
        freeDBBMemory.invoke(UNSAFE, address);
    }        
    
    /**
     * When the lookup yields the sentinel, the failure is first reported to the ENVIRONMENT self
     * test when that test is enabled. The exception is then thrown whether or not the test is
     * enabled, so this method never returns the sentinel.
     */
    public static long getFieldOffsetOrFail(Class type, String fieldName) {
        long offset = UnsafeUtils.getFieldOffset(type, fieldName);
        if(offset != UnsafeUtils.INVALID_FIELD_OFFSET) {
          return offset;
        }
        String msg = "Invalid field '"+fieldName+"' in class '"+type.getName()+"'";
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }
        
    public static long getFieldOffset(Class type, String fieldName) {
        return getFieldOffset(type, fieldName, null);
    }
        
    /**
     * A null fieldType skips the type check. Otherwise the comparison is exact equality, so a
     * field declared as Object with fieldType String.class yields the sentinel. A static field
     * gets a static offset, which must be used with staticFieldBase(field) as the base object
     * rather than with an instance.
     */
    public static long getFieldOffset(Class type, String fieldName, Class fieldType) {
        Field field = ReflectionUtils.getDeclaringField(type, fieldName);
        if(field == null || (fieldType!=null && !field.getType().equals(fieldType))) {
          return UnsafeUtils.INVALID_FIELD_OFFSET;
        }
        return Modifier.isStatic(field.getModifiers())? UnsafeUtils.UNSAFE.staticFieldOffset(field): UnsafeUtils.UNSAFE.objectFieldOffset(field);
    }
    
    /**
     * Unsafe.throwException rethrows t unchanged, even a checked exception, without a throws
     * clause, so the next line is not reached when it does so. The RuntimeException return type
     * lets callers write "throw UnsafeUtils.throwException(t)" so the compiler sees the path end.
     */
    public static RuntimeException throwException(Throwable t) {
        UnsafeUtils.UNSAFE.throwException(t);
        throw new RuntimeException(t);
    }

    /**
     * Creates an object without running any constructor, so its fields hold default values. An
     * InstantiationException, for example for an abstract class or an interface, is passed to
     * VMLog.__assert and then turned into an InternalError.
     */
    public static Object allocateInstance(Class clazz) {
      try {
        return UnsafeUtils.UNSAFE.allocateInstance(clazz);
      }
      catch(InstantiationException e) {
        VMLog.__assert(false, e);
        throw new InternalError("Allocation error");
      }
    }     

    /**
     * Same allocation, but the InstantiationException reaches the caller so the caller can handle
     * a class that cannot be instantiated.
     */
    public static Object allocateInstanceThrowsException(Class clazz) throws InstantiationException {
      return UnsafeUtils.UNSAFE.allocateInstance(clazz);
    }     

    
    /**
     * Returns the base object that a static field offset is relative to; pair it with the offset
     * from staticFieldOffset or getFieldOffset.
     */
    public static Object staticFieldBase(Field f) {
        return UnsafeUtils.UNSAFE.staticFieldBase(f);
    }
    
    /**
     * Atomically replaces the value at offset only if it still equals expected, and returns true
     * when the swap happened. Objects are compared by reference.
     */
    public static boolean compareAndSwapObject(Object o, long offset, Object expected, Object x) {
        return UnsafeUtils.UNSAFE_OLD.compareAndSwapObject(o, offset, expected, x);
    }

    /**
     * Long variant: a field holding 7 with expected 7 and x 9 becomes 9 and the call returns true;
     * a field holding 8 is left as it is and the call returns false.
     */
    public static boolean compareAndSwapLong(Object o, long offset, long expected, long x) {
        return UnsafeUtils.UNSAFE_OLD.compareAndSwapLong(o, offset, expected, x);
    }
    
    public static boolean compareAndSwapInt(Object o, long offset, int expected, int x) {
        return UnsafeUtils.UNSAFE_OLD.compareAndSwapInt(o, offset, expected, x);
    }

    /**
     * The int-offset overloads widen the offset to long before forwarding. With a null obj the
     * offset is an absolute address, and an int cannot hold addresses above its range.
     */
    public static int getInt(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getInt(obj, offset);
    }
    public static void putInt(Object obj, int offset, int value) {
        UnsafeUtils.UNSAFE.putInt(obj, offset, value);
    }
    public static Object getObject(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getObject(obj, offset);
    }
    public static void putObject(Object obj, int offset, Object value) {
        UnsafeUtils.UNSAFE.putObject(obj, offset, value);
    }
    public static boolean getBoolean(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getBoolean(obj, offset);
    }
    public static void putBoolean(Object obj, int offset, boolean value) {
        UnsafeUtils.UNSAFE.putBoolean(obj, offset, value);
    }
    public static byte getByte(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getByte(obj, offset);
    }
    public static void putByte(Object obj, int offset, byte value) {
        UnsafeUtils.UNSAFE.putByte(obj, offset, value);
    }
    public static short getShort(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getShort(obj, offset);
    }
    public static void putShort(Object obj, int offset, short value) {
        UnsafeUtils.UNSAFE.putShort(obj, offset, value);
    }
    public static char getChar(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getChar(obj, offset);
    }
    public static void putChar(Object obj, int offset, char value) {
        UnsafeUtils.UNSAFE.putChar(obj, offset, value);
    }
    public static long getLong(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getLong(obj, offset);
    }
    public static void putLong(Object obj, int offset, long value) {
        UnsafeUtils.UNSAFE.putLong(obj, offset, value);
    }
    public static float getFloat(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getFloat(obj, offset);
    }
    public static void putFloat(Object obj, int offset, float value) {
        UnsafeUtils.UNSAFE.putFloat(obj, offset, value);
    }
    public static double getDouble(Object obj, int offset) {
        return UnsafeUtils.UNSAFE.getDouble(obj, offset);
    }
    public static void putDouble(Object obj, int offset, double value) {
        UnsafeUtils.UNSAFE.putDouble(obj, offset, value);
    }
    /**
     * Passing a null base makes address an absolute native address; every one of the bytes bytes
     * starting there is set to value.
     */
    public static void setMemory(long address, long bytes, byte value) {
        UnsafeUtils.UNSAFE.setMemory(null, address, bytes, value);
    }
    
    /**
     * The long-offset overloads accept offsets from objectFieldOffset, staticFieldOffset or the
     * array arithmetic described at arrayBaseOffset.
     */
    public static int getInt(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getInt(obj, offset);
    }
    public static void putInt(Object obj, long offset, int value) {
        UnsafeUtils.UNSAFE.putInt(obj, offset, value);
    }
    public static Object getObject(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getObject(obj, offset);
    }
    public static void putObject(Object obj, long offset, Object value) {
        UnsafeUtils.UNSAFE.putObject(obj, offset, value);
    }
    public static boolean getBoolean(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getBoolean(obj, offset);
    }
    public static void putBoolean(Object obj, long offset, boolean value) {
        UnsafeUtils.UNSAFE.putBoolean(obj, offset, value);
    }
    public static byte getByte(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getByte(obj, offset);
    }
    public static void putByte(Object obj, long offset, byte value) {
        UnsafeUtils.UNSAFE.putByte(obj, offset, value);
    }
    public static short getShort(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getShort(obj, offset);
    }
    public static void putShort(Object obj, long offset, short value) {
        UnsafeUtils.UNSAFE.putShort(obj, offset, value);
    }
    public static char getChar(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getChar(obj, offset);
    }
    public static void putChar(Object obj, long offset, char value) {
        UnsafeUtils.UNSAFE.putChar(obj, offset, value);
    }
    public static long getLong(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getLong(obj, offset);
    }
    public static void putLong(Object obj, long offset, long value) {
        UnsafeUtils.UNSAFE.putLong(obj, offset, value);
    }
    public static float getFloat(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getFloat(obj, offset);
    }
    public static void putFloat(Object obj, long offset, float value) {
        UnsafeUtils.UNSAFE.putFloat(obj, offset, value);
    }
    public static double getDouble(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getDouble(obj, offset);
    }
    public static void putDouble(Object obj, long offset, double value) {
        UnsafeUtils.UNSAFE.putDouble(obj, offset, value);
    }
    /**
     * The address-only accessors read and write raw native memory, usually memory from
     * allocateMemory, with no bounds or type checks.
     */
    public static byte getByte(long address) {
        return UnsafeUtils.UNSAFE.getByte(address);
    }
    public static void putByte(long address, byte value) {
        UnsafeUtils.UNSAFE.putByte(address, value);
    }
    public static short getShort(long address) {
        return UnsafeUtils.UNSAFE.getShort(address);
    }
    public static void putShort(long address, short value) {
        UnsafeUtils.UNSAFE.putShort(address, value);
    }
    public static char getChar(long address) {
        return UnsafeUtils.UNSAFE.getChar(address);
    }
    public static void putChar(long address, char value) {
        UnsafeUtils.UNSAFE.putChar(address, value);
    }
    public static int getInt(long address) {
        return UnsafeUtils.UNSAFE.getInt(address);
    }
    public static void putInt(long address, int value) {
        UnsafeUtils.UNSAFE.putInt(address, value);
    }
    public static long getLong(long address) {
        return UnsafeUtils.UNSAFE.getLong(address);
    }
    public static void putLong(long address, long value) {
        UnsafeUtils.UNSAFE.putLong(address, value);
    }
    public static float getFloat(long address) {
        return UnsafeUtils.UNSAFE.getFloat(address);
    }
    public static void putFloat(long address, float value) {
        UnsafeUtils.UNSAFE.putFloat(address, value);
    }
    public static double getDouble(long address) {
        return UnsafeUtils.UNSAFE.getDouble(address);
    }
    public static void putDouble(long address, double value) {
        UnsafeUtils.UNSAFE.putDouble(address, value);
    }
    /**
     * Reads or writes a native pointer whose width is addressSize() bytes.
     */
    public static long getAddress(long address) {
        return UnsafeUtils.UNSAFE.getAddress(address);
    }
    public static void putAddress(long address, long value) {
        UnsafeUtils.UNSAFE.putAddress(address, value);
    }

    /**
     * The returned block is uninitialized and stays allocated until freeMemory is called;
     * setMemory can zero it.
     */
    public static long allocateMemory(long bytes) {
        return UnsafeUtils.UNSAFE.allocateMemory(bytes);
    }
    /**
     * The returned address may differ from the input; after the call only the returned address
     * refers to the block.
     */
    public static long reallocateMemory(long address, long bytes) {
        return UnsafeUtils.UNSAFE.reallocateMemory(address, bytes);
    }
    public static void setMemory(Object obj, long offset, long bytes, byte value) {
        UnsafeUtils.UNSAFE.setMemory(obj, offset, bytes, value);
    }
    public static void freeMemory(long address) {
      UnsafeUtils.UNSAFE.freeMemory(address);
    }

    public static long staticFieldOffset(Field field) {
        return UnsafeUtils.UNSAFE.staticFieldOffset(field);
    }
    public static long objectFieldOffset(Field field) {
        return UnsafeUtils.UNSAFE.objectFieldOffset(field);
    }    

    public static boolean shouldBeInitialized(Class<?> clazz) {
        return UnsafeUtils.UNSAFE.shouldBeInitialized(clazz);
    }

    /**
     * The address of element i in an array is arrayBaseOffset + i * arrayIndexScale; for an int[]
     * with scale 4, index 3 lies 12 bytes past the base.
     */
    public static int arrayBaseOffset(Class clazz) {
        return UnsafeUtils.UNSAFE.arrayBaseOffset(clazz);
    }


    public static int arrayIndexScale(Class clazz) {
        return UnsafeUtils.UNSAFE.arrayIndexScale(clazz);
    }
    public static int addressSize() {
        return UnsafeUtils.UNSAFE.addressSize();
    }
    public static int pageSize() {
        return UnsafeUtils.UNSAFE.pageSize();
    }    
    
    public static Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
        throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow("Unsafe.defineClass() not implemented");
    }
  
    public static void monitorEnter(Object obj) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
          BuiltInSelfTest.CLASSLOADING.fail("Unsafe.monitorEnter() not implemented");
        }
    }    
    public static void monitorExit(Object obj) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
          BuiltInSelfTest.CLASSLOADING.fail("Unsafe.monitorExit() not implemented");
        }
    }    
    public static boolean tryMonitorEnter(Object obj) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
          BuiltInSelfTest.CLASSLOADING.fail("Unsafe.tryMonitorEnter() not implemented");
        }
        return false;
    }    
  
    /**
     * The volatile accessors read and write with volatile ordering, so a put made by one thread is
     * visible to a later get from another thread at the same offset.
     */
    public static Object getObjectVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getObjectVolatile(obj, offset);
    }           
    public static void putObjectVolatile(Object obj, long offset, Object value) {
        UnsafeUtils.UNSAFE.putObjectVolatile(obj, offset, value);
    }    
    public static int getIntVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getIntVolatile(obj, offset);
    }           
    public static void putIntVolatile(Object obj, long offset, int value) {
        UnsafeUtils.UNSAFE.putIntVolatile(obj, offset, value);
    }        
    public static boolean getBooleanVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getBooleanVolatile(obj, offset);
    }           
    public static void putBooleanVolatile(Object obj, long offset, boolean value) {
        UnsafeUtils.UNSAFE.putBooleanVolatile(obj, offset, value);
    }            
    public static byte getByteVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getByteVolatile(obj, offset);
    }           
    public static void putByteVolatile(Object obj, long offset, byte value) {
        UnsafeUtils.UNSAFE.putByteVolatile(obj, offset, value);
    }        
    public static short getShortVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getShortVolatile(obj, offset);
    }           
    public static void putShortVolatile(Object obj, long offset, short value) {
        UnsafeUtils.UNSAFE.putShortVolatile(obj, offset, value);
    }     
    public static char getCharVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getCharVolatile(obj, offset);
    }           
    public static void putCharVolatile(Object obj, long offset, char value) {
        UnsafeUtils.UNSAFE.putCharVolatile(obj, offset, value);
    }       
    public static long getLongVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getLongVolatile(obj, offset);
    }           
    public static void putLongVolatile(Object obj, long offset, long value) {
        UnsafeUtils.UNSAFE.putLongVolatile(obj, offset, value);
    }        
    public static float getFloatVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getFloatVolatile(obj, offset);
    }           
    public static void putFloatVolatile(Object obj, long offset, float value) {
        UnsafeUtils.UNSAFE.putFloatVolatile(obj, offset, value);
    }     
    public static double getDoubleVolatile(Object obj, long offset) {
        return UnsafeUtils.UNSAFE.getDoubleVolatile(obj, offset);
    }           
    public static void putDoubleVolatile(Object obj, long offset, double value) {
        UnsafeUtils.UNSAFE.putDoubleVolatile(obj, offset, value);
    }       
    /**
     * Wakes the given thread if it is blocked in park; if it is not blocked, the next park call
     * returns at once.
     */
    public static void unpark(Object obj) {
        UnsafeUtils.UNSAFE.unpark(obj);
    }     
    /**
     * With isAbsolute true, time is a deadline in epoch milliseconds. With isAbsolute false it is
     * a relative wait in nanoseconds, and 0 waits until an unpark or an interrupt.
     */
    public static void park(boolean isAbsolute, long time) {
        UnsafeUtils.UNSAFE.park(isAbsolute, time);
    }       

    /**
     * Fills at most nelem entries of loadAvg, up to three, and returns how many it filled, or -1
     * when the load average cannot be read.
     */
    public static int getLoadAverage(double[] loadAvg, int nelem) {
        return UnsafeUtils.UNSAFE.getLoadAverage(loadAvg, nelem);
    }

    /**
     * Returns the value held before the addition: a field holding 5 with delta 3 returns 5 and
     * then holds 8.
     */
    public static int getAndAddInt(Object o, long offset, int delta) {
        return UNSAFE.getAndAddInt(o, offset, delta);
    }
    public static long getAndAddLong(Object o, long offset, long delta) {
        return UNSAFE.getAndAddLong(o, offset, delta);
    }
    /**
     * The getAndSet methods store newValue atomically and return the value that was replaced.
     */
    public static int getAndSetInt(Object o, long offset, int newValue) {
        return UNSAFE.getAndSetInt(o, offset, newValue);
    }
    public static long getAndSetLong(Object o, long offset, long newValue) {
        return UNSAFE.getAndSetLong(o, offset, newValue);
    }
    public static Object getAndSetObject(Object o, long offset, Object newValue) {
        return UNSAFE.getAndSetObject(o, offset, newValue);
    }
    /**
     * Loads before the fence are not reordered with loads or stores after it; storeFence does the
     * same for stores, and fullFence covers both.
     */
    public static void loadFence() {
        UNSAFE.loadFence();
    }
    public static void storeFence() {
        UNSAFE.storeFence();
    }
    public static void fullFence() {
        UNSAFE.fullFence();
    }    
}
