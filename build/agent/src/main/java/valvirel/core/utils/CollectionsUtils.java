package valvirel.core.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Collection helpers that work on every Java version the agent runs on (Collections.emptyIterator
 * is Java 7+).
 */
public final class CollectionsUtils {

	private static final Iterator<Object> EMPTY_ITERATOR = new Iterator<Object>() {
		public boolean hasNext() {
			return false;
		}

		public Object next() {
			throw new NoSuchElementException();
		}

		public void remove() {
			throw new IllegalStateException();
		}
	};

	private CollectionsUtils() {
		throw new AgentInstantiationError();
	}

	/**
	 * @return a shared iterator with no elements
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> emptyIterator() {
		return (Iterator<T>) EMPTY_ITERATOR;
	}
}
