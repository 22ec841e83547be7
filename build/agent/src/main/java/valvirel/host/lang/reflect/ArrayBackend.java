package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;

/**
 * Host side of the guest's java.lang.reflect.Array hooks: each call is done on the host's own
 * java.lang.reflect.Array, so arrays of guest classes are made and read by the host VM.
 */
@Inaccessible
public final class ArrayBackend
{
	private ArrayBackend()
	{
	}

	public static Object newInstance(Class<?> componentType, int size) throws NegativeArraySizeException
	{
		return Array.newInstance(componentType, size);
	}

	public static Object newInstance(Class<?> componentType, int[] dimensions) throws IllegalArgumentException, NegativeArraySizeException
	{
		return Array.newInstance(componentType, dimensions);
	}

	public static int getLength(Object array) throws IllegalArgumentException
	{
		return Array.getLength(array);
	}

	public static Object get(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.get(array, index);
	}

	public static boolean getBoolean(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getBoolean(array, index);
	}

	public static byte getByte(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getByte(array, index);
	}

	public static char getChar(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getChar(array, index);
	}

	public static short getShort(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getShort(array, index);
	}

	public static int getInt(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getInt(array, index);
	}

	public static long getLong(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getLong(array, index);
	}

	public static float getFloat(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getFloat(array, index);
	}

	public static double getDouble(Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		return Array.getDouble(array, index);
	}

	public static void set(Object array, int index, Object value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.set(array, index, value);
	}

	public static void setBoolean(Object array, int index, boolean value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setBoolean(array, index, value);
	}

	public static void setByte(Object array, int index, byte value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setByte(array, index, value);
	}

	public static void setChar(Object array, int index, char value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setChar(array, index, value);
	}

	public static void setShort(Object array, int index, short value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setShort(array, index, value);
	}

	public static void setInt(Object array, int index, int value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setInt(array, index, value);
	}

	public static void setLong(Object array, int index, long value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setLong(array, index, value);
	}

	public static void setFloat(Object array, int index, float value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setFloat(array, index, value);
	}

	public static void setDouble(Object array, int index, double value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException
	{
		Array.setDouble(array, index, value);
	}
}
