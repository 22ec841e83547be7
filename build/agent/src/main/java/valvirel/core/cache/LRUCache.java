package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

/**
 * A ring of slots filled round-robin, so each insert overwrites the oldest entry. The position is
 * a 16-bit char, so it wraps without any bounds check.
 */
@Inaccessible
public final class LRUCache extends PairCache {

    /**
     * Position of the next insert, in 16-bit units
     *
     * Shared by all threads that share this cache
     */
    char lastInsertIndex;

    /**
     * Create cache
     *
     * @param sizeOfCache Size of cache, which must be a positive power of two
     */
    public LRUCache (int sizeOfCache) {
        super (checkSize (sizeOfCache));
    }

    public LRUCache (int sizeOfCache, boolean useEquals) {
        super (checkSize (sizeOfCache), useEquals);
    }

    /**
     * Check that the size of the cache is valid
     *
     * @param sizeOfCache Size of cache
     */
    private static int checkSize (int sizeOfCache) {
        // This only checks the range; PairCache further requires a power of two of at least 1.
        if (sizeOfCache < 0 || sizeOfCache > 0xffff) {
            throw new IllegalArgumentException ("sizeOfCache must be between 0-65535");
        }

        return sizeOfCache;
    }

    /**
     * Create array for holding pairs
     *
     * @param sizeOfCache Size of cache
     *
     * @return Array containing pairs
     */
    @Override
    Pair[] initPairs (int sizeOfCache) {
        return new Pair[sizeOfCache];
    }

    /**
     * Insert object pair into cache, and return a corresponding Pair
     *
     * @param keyRef Reference of object to cache, and to key on
     * @param valueRef Reference to cache
     *
     * @return Pair containing input Refs
     */
    @Override
    public final Pair insert (Object keyRef, Object valueRef) {
        // Compute index to save into, and advance the insert position
        int newIndex = lastInsertIndex;
        // With size 4, indexInc is 0x4000 and indexShift is 14. Positions 0, 0x4000, 0x8000 and
        // 0xC000 give slots 0 to 3, then 0x10000 truncates to 0 and wraps.
        lastInsertIndex = (char) (newIndex + indexInc);
        int index = newIndex >> indexShift;

        // Create a new Pair, and return it
        return pairs[index] = new Pair (keyRef, valueRef, index);
    }

    /**
     * Insert object pair into cache
     *
     * @param pair Object pair to cache.
     *
     * @return Pair containing input Refs
     */
    @Override
    public final Pair insertPair (Pair pair) {
        // Compute index to save into, and advance the insert position
        int newIndex = lastInsertIndex;
        // Same stepping as insert, but stores the caller's Pair and overwrites its index.
        lastInsertIndex = (char) (newIndex + indexInc);
        int index = newIndex >> indexShift;

        // Save it
        pair.index = index;
        pairs[index] = pair;

        return pair;
    }

    /**
     * Lookup object in this cache by identity
     *
     * @param key Key of object to look up.
     *
     * @return Value of entry returned at lookup.
     */
    public Object lookup (Object key) {
        // Perform the search for the single pair
        Pair pair = lookupPair (key);

        // Return the pairs data is found, and null if it wasn't
        return pair != null ? pair.valueRef : null;
    }

    /**
     * Lookup pair by identity
     *
     * @param key Key of value to lookup in this cache.
     *
     * @return Pair containing key/value bindings if found, and null if not found.
     */
    public Pair lookupPair(Object key) {
        // Start from the current insert position
        char startIndex = lastInsertIndex;

        // Search the LRU slots backwards, wrapping around once
        char index = startIndex;
        // Visits every slot exactly once, starting at the insert position (the oldest entry), then
        // going back from the newest. Keys match by identity only, even when useEqualsMethod is
        // set.
        do {
            // Use the current index to check for a match
            Pair pair = pairs[index >> indexShift];
            if (pair != null && pair.keyRef == key) {
                return pair;
            }
            // Move to the previous pair index
            index -= indexInc;
        } while (index != startIndex);

        // Return null for no match
        return null;
    }
}
