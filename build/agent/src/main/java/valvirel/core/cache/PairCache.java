package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

/**
 * A fixed array of Pairs whose size is a power of two, so any int can be masked into a slot.
 */
@Inaccessible
abstract public class PairCache {

    /**
     * Bounds mask
     */
    final int boundsMask;

    /**
     * Array of pairs in this cache
     */
    final Pair[] pairs;

    /**
     * true to use equals method to compare keys.
     */
    final boolean useEqualsMethod;

    /**
     * Number of Pairs in the pair cache
     */
    final int pairsLength;

    /**
     * Right shift that converts a 16-bit character value into an
     * array index.
     */
    int indexShift;

    /**
     * Step between consecutive 16-bit LRU index values.
     */
    int indexInc;

    /**
     * Create cache
     *
     * @param sizeOfCache Size of cache, which must be a positive power of two
     */
    PairCache (int sizeOfCache) {
        this (sizeOfCache, false);
    }

    PairCache (int sizeOfCache, boolean useEqualsChecks) {
        // Bounds check to see that input is a power of 2
        if (sizeOfCache < 1 || sizeOfCache > 0xffff || (sizeOfCache & (sizeOfCache - 1)) != 0) {
            throw new IllegalArgumentException();
        }

        // With size 64 the mask is 0x3F, so index 130 maps to slot 2 and -1 maps to slot 63.
        this.boundsMask = sizeOfCache - 1;
        this.useEqualsMethod = useEqualsChecks;
        this.pairsLength = sizeOfCache;

        // Hold pair array according to size
        this.pairs = initPairs (sizeOfCache);

        // Verify that the number of pairs is of a safe size
        if (pairs == null || pairs.length < pairsLength) {
            throw new UnsupportedOperationException ("Invalid Pair[] array");
        }

        // Compute log2 of the cache size
        int tmp = sizeOfCache;
        int log2 = 0;

        // Exact log2 because the size is a power of two; for example, 256 gives 8.
        while (tmp > 1) {
            tmp >>= 1;
            log2++;
        }

        // indexShift can be used to convert a LRU index (character) into an array index
        // indexInc can be used to compute the next LRU index
        this.indexShift = 16 - log2;
        this.indexInc = 0x10000 / sizeOfCache;
    }

    /**
     * Create array for holding pairs
     *
     * @param sizeOfCache Size of cache
     *
     * @return Array containing pairs
     */
    abstract Pair[] initPairs (int sizeOfCache);

    /**
     * Insert object pair into cache, and return a corresponding Pair
     *
     * @param keyRef Reference of object to cache, and to key on
     * @param valueRef Reference to cache
     *
     * @return Pair containing input Refs
     */
    public abstract Pair insert (Object keyRef, Object valueRef);

    /**
     * Insert object pair into cache, and return a corresponding Pair
     *
     * @param pair Object pair to cache.
     *
     * @return Pair containing input Refs
     */
    public abstract Pair insertPair (Pair pair);

    /**
     * Lookup pair in this cache, and return its value
     *
     * @param index Index of object, which is used to locate the Pair
     * @param key Key which to cached object will be compared against
     *
     * @returns Value of entry returned at lookup.
     */
    public Object lookup (int index, Object key) {
        // Get the pair at the specified location
        Pair pair;
        Object valueRef = null;

        // Mask index to be within bounds
        index &= boundsMask;
        Object keyRef;

        // Check that there is a pair, and it refers correctly to the Value
        if ((pair = pairs[index]) != null &&
            (key == (keyRef = pair.keyRef) ||
            useEqualsMethod && key.equals (keyRef))) {
            valueRef = pair.valueRef;
        }

        // Of course, if none of these conditions were met, null
        // is returned
        return valueRef;
    }

    /**
     * Lookup pair in this cache, and return the Pair
     *
     * @param index Index of object, which is used to locate the Pair
     * @param key Key which to cached object will be compared against
     *
     * @returns Pair saved in specified cache location
     */
    public Pair lookupPair (int index, Object key) {
        // Get the pair at the specified location
        Pair pair = null;

        // Mask index to be within bounds
        index &= boundsMask;
        Object keyRef;

        // Check that there is a pair, and it refers correctly to the Value
        if ((pair = pairs[index]) != null &&
            !(key == (keyRef = pair.keyRef) ||
            useEqualsMethod && key.equals (keyRef))) {
            // The keys do not match - return null
            pair = null;
        }

        return pair;
    }

    /**
     * Lookup pair in this cache, and return its value
     *
     * <b>WARNING:</b>  When using external Pair objects, use special
     * care to make sure the correct Pair object is
     * being used, as no checking will be done by this
     * method.
     *
     * @param index Index of object, which is used to locate the Pair
     *
     * @returns Value of entry returned at lookup.
     */
    public Object lookup (int index) {
        Object valueRef = null;

        // Unlike the masked overloads, an out-of-range index returns null instead of wrapping.
        if (index >= 0 && index < pairsLength) {
            // Get the pair at the specified location
            Pair pair = pairs[index];

            if (pair != null) {
                valueRef = pair.valueRef;
            }
        }

        // Of course, if none of these conditions were met, null
        // is returned
        return valueRef;
    }

    /**
     * Lookup pair in this cache, and return the Pair
     *
     * <b>WARNING:</b>  When using external Pair objects, use special
     * care to make sure the correct Pair object is
     * being used, as no checking will be done by this
     * method.
     *
     * @param index Index of object, which is used to locate the Pair
     *
     * @returns Pair saved in specified cache location
     */
    public Pair lookupPair (int index) {
        // Get the pair at the specified location
        Pair pair = null;

        if (index >= 0 && index < pairsLength) {
            // Get the pair at the specified location
            pair = pairs[index];
        }

        return pair;
    }

    /**
     * Clear one entry of this cache
     *
     * @param index Array index to clear
     */
    public void clear (int index) {
        if (index >= 0 && index < pairsLength) {
            // Remove the pair at the specified location
            pairs[index] = null;
        }
    }

    /**
     * Clear this cache
     */
    public void clearAll () {
        // Delete all pair elements
        for (int i = 0, len = pairsLength; i < len; i++) {
            clear (i);
        }
    }

    /**
     * Return size of this cache
     *
     * @returns Cache size
     */
    public int getSize () {
        return pairsLength;
    }

    /**
     * Get a string representation of this cache
     *
     * @return String representation
     */
    @Override
    public String toString () {
        // Create a builder for the output string
        StringBuilder sb = new StringBuilder ();

        // Banner information
        sb.append ("LRUCache/");
        sb.append (pairs.length);
        sb.append ("{");

        // Print out pairs
        for (int i = 0; i < pairs.length; i++) {
            // Separate different elements by commas
            if (i > 0) {
                sb.append (",");
            }

            // Get the pair
            Pair pair = pairs[i];
            if (pair != null) {
                // Key it by the class name
                Object key = pair.keyRef;
                if (key == null) {
                    sb.append ("null");
                }
                else {
                    // A Class key prints its own name rather than java.lang.Class.
                    key = key instanceof Class ? key : key.getClass ();

                    sb.append (((Class)key).getName ());
                    sb.append ("@");
                    sb.append (Integer.toHexString (System.identityHashCode (pair.keyRef)));
                }
                sb.append ("=");

                if (pair.valueRef == null) {
                    sb.append ("null");
                }
                else {
                    sb.append (pair.valueRef.getClass ().getName ());
                    sb.append ("@");
                    sb.append (Integer.toHexString (System.identityHashCode (pair.valueRef)));
                }
            }
        }

        // Close off
        sb.append ("}");

        // Return what we have
        return sb.toString ();
    }
}
