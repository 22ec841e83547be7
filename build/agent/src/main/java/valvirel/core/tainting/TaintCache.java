/*
 * Keeps tainted objects and their taint arrays in one static array sized when the class loads, so
 * other code can hold an int index instead of a reference. add and addWithHashCode wrap the pair
 * in an entry, take a slot from allocIndexAtomic and return its index, which get uses later to
 * find the entry again. Slots are reused once the counter wraps, so an old index may point at a
 * newer entry; get catches this by comparing the stored object by identity.
 */
package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Fixed-size ring of tainted objects and their taint metadata, addressed by
 * index. Only enabled when "oceanic.MaxTaintDataFlows" is positive.
 */
@Inaccessible
class TaintCache {
	/**
	 * Upper bound on the number of cache entries.
	 */
	private static final int MAX_CACHE_SIZE = 1000000;
	private static final int MIN_CACHE_SIZE = 10000;

	private static int CACHE_LENGTH;
	private static TaintCache[] CACHE;
	private static AtomicInteger atomicIndex;
	static boolean ENABLED;
	static {
		int maxFlows = Flag.getIntOrZero("oceanic.MaxTaintDataFlows");
		if (maxFlows > 0) {
			ENABLED = true;
			// Clamps the flag to the range from MIN_CACHE_SIZE to MAX_CACHE_SIZE: a flag of 500
			// gives 10000 slots, and a flag of 5000000 gives 1000000.
			CACHE_LENGTH = Math.max(Math.min(maxFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
			CACHE = new TaintCache[CACHE_LENGTH];
			atomicIndex = new AtomicInteger();
		} else {
			ENABLED = false;
			CACHE_LENGTH = 0;
			CACHE = null;
			atomicIndex = null;
		}
		VMLog.debug(LogCategory.TAINTING, "CACHE_LENGTH=" + CACHE_LENGTH);
	}

	Object tainted;
	TaintData[] metadata;

	static int add(Object tainted, TaintData[] data) {
		// A null array stores nothing and returns 0.
		if (data == null) return 0;
		TaintCache thisEntry = new TaintCache(tainted, data);
		// Relies on CACHE being allocated, which only the enabled branch of the static block does.
		TaintCache[] cache = CACHE;
		int nextIndex = allocIndexAtomic();
		cache[nextIndex] = thisEntry;
		return nextIndex;
	}

	static int addWithHashCode(Object tainted, TaintData[] data, int hashCode) {
		if (data == null) return 0;
		TaintCache thisEntry = new TaintCacheWithHashCode(tainted, data, hashCode);
		TaintCache[] cache = CACHE;
		int nextIndex = allocIndexAtomic();
		cache[nextIndex] = thisEntry;
		return nextIndex;
	}

	/**
	 * Hands out the next slot, wrapping back to 0 once the end of the cache is reached.
	 */
	private static int allocIndexAtomic() {
		int thisIndex;
		do {
			// The counter starts at 0 and is incremented before use, so slot 0 is handed out only
			// after a wrap.
			thisIndex = atomicIndex.incrementAndGet();
			if (thisIndex < CACHE_LENGTH) {
				break;
			}
		} while (!atomicIndex.weakCompareAndSet(thisIndex, 0));
		return thisIndex < CACHE_LENGTH ? thisIndex : 0;
	}

	static TaintCache get(Object tainted, int taintIndex) {
		TaintCache[] cache;
		if (taintIndex >= 0 && taintIndex < (cache = CACHE).length) {
			TaintCache r = cache[taintIndex];
			// A slot that now holds a different object yields null, so a stale index misses
			// instead of returning another object's taint.
			if (r == null || r.tainted == tainted) {
				return r;
			}
		}
		return null;
	}

	private TaintCache(Object tainted, TaintData[] metadata) {
		this.tainted = tainted;
		this.metadata = metadata;
	}

	int getHashCode() {
		return 0;
	}

	final void clear() {
		tainted = null;
		metadata = null;
	}

	static final class TaintCacheWithHashCode extends TaintCache {
		final int hashCode;

		TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
			super(tainted, metadata);
			this.hashCode = hashCode;
		}

		@Override
		final int getHashCode() {
			return hashCode;
		}
	}
}
