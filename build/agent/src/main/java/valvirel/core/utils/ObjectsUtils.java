package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Object helpers that work on every Java version the agent runs on (java.util.Objects is Java 7+).
 */
public final class ObjectsUtils {

	private ObjectsUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * Null-safe equality, like Objects.equals.
	 */
	public static boolean equals(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}

	/**
	 * Hash code of the values, like Objects.hash.
	 */
	public static int hash(Object... values) {
		if (values == null) {
			return 0;
		}
		int result = 1;
		for (Object value : values) {
			result = 31 * result + (value == null ? 0 : value.hashCode());
		}
		return result;
	}

	/**
	 * Returns whether both collections hold equal elements, the same number of times each, in any
	 * order.
	 */
	public static boolean equalInAnyOrder(Collection<?> a, Collection<?> b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.size() != b.size()) {
			return false;
		}
		List<Object> remaining = new ArrayList<Object>(b);
		for (Object element : a) {
			boolean found = false;
			for (Iterator<Object> it = remaining.iterator(); it.hasNext(); ) {
				if (equals(element, it.next())) {
					it.remove();
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return remaining.isEmpty();
	}

	/**
	 * Hash code of the elements that does not depend on their order.
	 */
	public static int hashInAnyOrder(Collection<?> values) {
		if (values == null) {
			return 0;
		}
		int result = 0;
		for (Object value : values) {
			result += (value == null ? 0 : value.hashCode());
		}
		return result;
	}
}
