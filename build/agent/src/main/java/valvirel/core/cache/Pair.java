package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

/**
 * Key and value never change after construction. Only index is written later, by the cache in
 * insertPair.
 */
@Inaccessible
public class Pair<K, V> {

    /**
     * Key, value and index into pair array
     *
     * These are public and final so that invokers can read them
     * but not change them.  keyRef is null for a pair made with the
     * no-argument constructor.
     */
    public final K keyRef;       // Identity of some object

    /**
     * Value read-only
     */
    public final V valueRef;       // Identity of some object



    /**
     * LRU index
     *
     * Index into the pair cache.  Is -1 for a pair made with the
     * no-argument constructor.
     */
     int index;            // Index of this pair to speed up

    /**
     * Main constructor
     *
     * For a pair that's not stored in the cache use the
     * no-argument constructor.
     *
     * @param key Key to pair cache on
     * @param value Value associated with key
     */
    public Pair(K key, V value) {
        // index keeps the default 0 until a cache assigns it.
        this.keyRef = key;
        this.valueRef = value;
    }

    public Pair(K key, V value, int index) {
        this.keyRef = key;
        this.valueRef = value;
        this.index = index;
    }

    public Pair() {
        // -1 is outside every slot range, so the index-only lookups return null for it.
        this.index = -1;
        this.keyRef = null;
        this.valueRef = null;
    }

    public Object getValueRef() { return valueRef; }

    public int getIndex () { return index; }
}
