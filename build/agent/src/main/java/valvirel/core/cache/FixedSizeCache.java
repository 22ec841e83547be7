package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Remembers at most a fixed number of distinct values. When full, adding a new value drops the
 * oldest one. Not thread safe: callers that share a cache lock it.
 */
@Inaccessible
public final class FixedSizeCache<T> {
	private final LinkedHashSet<T> values = new LinkedHashSet<T>();
	private final int maxSize;
	
	/**
	 * @param maxSize the largest number of values kept
	 */
	public FixedSizeCache(int maxSize) {
		if (maxSize <= 0) throw new IllegalArgumentException("maxSize must be positive");
		this.maxSize = maxSize;
	}
	
	/**
	 * Adds the value unless it is already held.
	 * 
	 * @return <code>true</code> if the value was not held before, otherwise <code>false</code>
	 */
	public boolean add(T value) {
		if (values.contains(value)) return false;
		
		if (values.size() >= maxSize) {
			// insertion order, so the first value is the oldest
			Iterator<T> oldest = values.iterator();
			oldest.next();
			oldest.remove();
		}
		return values.add(value);
	}
}
