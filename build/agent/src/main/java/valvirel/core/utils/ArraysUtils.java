package valvirel.core.utils;

import java.lang.reflect.Array;

/**
 * Array helpers that work on every Java version the agent runs on (Arrays.copyOf and
 * Arrays.copyOfRange are Java 6+).
 */
public final class ArraysUtils {

	private ArraysUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * Copies the array, truncating or padding with nulls to the new length.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyOf(T[] original, int newLength) {
		T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}

	public static byte[] copyOf(byte[] original, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}

	public static char[] copyOf(char[] original, int newLength) {
		char[] copy = new char[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}

	public static int[] copyOf(int[] original, int newLength) {
		int[] copy = new int[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}

	/**
	 * Copies the range [from, to) of the array; positions past its end are null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyOfRange(T[] original, int from, int to) {
		int newLength = checkRange(original.length, from, to);
		T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = checkRange(original.length, from, to);
		byte[] copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	public static char[] copyOfRange(char[] original, int from, int to) {
		int newLength = checkRange(original.length, from, to);
		char[] copy = new char[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	public static int[] copyOfRange(int[] original, int from, int to) {
		int newLength = checkRange(original.length, from, to);
		int[] copy = new int[newLength];
		System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
		return copy;
	}

	private static int checkRange(int length, int from, int to) {
		if (from < 0 || from > length) {
			throw new ArrayIndexOutOfBoundsException(from);
		}
		if (from > to) {
			throw new IllegalArgumentException(from + " > " + to);
		}
		return to - from;
	}

	/**
	 * Sets the positions [fromIndex, toIndex) of the array to the value.
	 */
	public static void fill(Object[] array, int fromIndex, int toIndex, Object value) {
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException(fromIndex + " > " + toIndex);
		}
		if (fromIndex < 0) {
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		}
		if (toIndex > array.length) {
			throw new ArrayIndexOutOfBoundsException(toIndex);
		}
		for (int i = fromIndex; i < toIndex; i++) {
			array[i] = value;
		}
	}

	/**
	 * Returns a new array holding the given first element followed by the last keptTail elements of
	 * the array (used to merge leading elements into one).
	 */
	public static String[] shrink(String[] array, String first, int keptTail) {
		String[] result = new String[keptTail + 1];
		result[0] = first;
		System.arraycopy(array, array.length - keptTail, result, 1, keptTail);
		return result;
	}

	/**
	 * Returns whether the array is not null and holds at least one element.
	 */
	public static boolean containsElements(Object[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * Same format as Arrays.toString(Object[]).
	 */
	public static String toString(Object[] array) {
		if (array == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(String.valueOf(array[i]));
		}
		return sb.append(']').toString();
	}
}
