package valvirel.core.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of a first iterator and then those of a second one. Removal is not
 * supported.
 */
public final class CompoundIterator<T> implements Iterator<T> {
	private final Iterator<? extends T> first;
	private final Iterator<? extends T> second;

	private CompoundIterator(Iterator<? extends T> first, Iterator<? extends T> second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * When one of the iterators is already exhausted the other is returned as it is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> combine(Iterator<? extends T> first, Iterator<? extends T> second) {
		if (!first.hasNext()) {
			return (Iterator<T>) second;
		}
		if (!second.hasNext()) {
			return (Iterator<T>) first;
		}
		return new CompoundIterator<T>(first, second);
	}

	public boolean hasNext() {
		return first.hasNext() || second.hasNext();
	}

	public T next() {
		if (first.hasNext()) {
			return first.next();
		}
		if (second.hasNext()) {
			return second.next();
		}
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
