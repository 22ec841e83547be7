/*
 * Stores a fixed set of hash values for fast membership tests: callers preload objects, call
 * optimise once, then call contains. optimise sorts the collected hashes and splits them into
 * buckets by scaling each hash linearly between the lowest and highest seen. contains
 * binary-searches the one bucket its hash maps to. After optimise the cache is read-only.
 */
package valvirel.core.cache;

import java.util.Arrays;

import valvirel.core.utils.ArraysUtils;

public final class HashcodeCache {

    /**
     * Read from the JVM system property of this name; when true, bucket sizes are printed after
     * optimise.
     */
    private static final boolean LOG = Boolean.getBoolean("valvirel.core.cache.HashcodeCache.log");
    private static final int TARGET_HASH_CACHE_BUCKET_SIZE = 32;

    private int[][] buckets;
    private int lowestHash = Integer.MAX_VALUE;
    private double lowHighSpread;
    private int highestHash;
    private int preloadedCount = 0;
    /**
     * Growable buffer for collected hashes; it is set to null after optimise, which makes the
     * cache read-only.
     */
    private int[] preloadedHashes = new int[TARGET_HASH_CACHE_BUCKET_SIZE];

    /**
     * The arithmetic shift copies the sign bit, so the XOR clears the top bit and the result is
     * non-negative, and max raises 0 to 1. For example, hashCode -1 gives -1 ^ -1 = 0, which
     * becomes 1.
     */
    private static int positiveHash(Object ref) {
        int hash = ref.hashCode();
        return Math.max(hash ^ (hash >> 1), 1);
    }

    /**
     * Scales linearly into 0..buckets.length-1: with lowest 100, highest 1100 and four buckets,
     * hash 600 gives 0.5 * 3 = 1.5, which truncates to 1. With a single distinct hash the spread
     * is 0, and the NaN result casts to 0.
     */
    private int toIndex(int hash) {
        double zeroBased = (hash - lowestHash);
        return (int)((zeroBased / lowHighSpread) * (buckets.length - 1));
    }

    /**
     * Requires optimise to have run first, since buckets is created there.
     */
    public boolean contains(Object ref) {
        int hash = positiveHash(ref);
        int index = toIndex(hash);
        // Hashes outside the preloaded range or in empty buckets are not cached
        if (index < 0 || index >= buckets.length || buckets[index] == null) {
            return false;
        }
        return Arrays.binarySearch(buckets[index], hash) >= 0;
    }

    public void preload(Object ref) {
        if (preloadedHashes == null) {
            throw new IllegalStateException("Cache is read-only");
        }

        final int hash = positiveHash(ref);

        if (hash < lowestHash) {
            lowestHash = hash;
        }

        if (hash > highestHash) {
            highestHash = hash;
        }

        if (preloadedCount >= preloadedHashes.length) {
            // Doubles the capacity when the buffer is full.
            preloadedHashes = ArraysUtils.copyOf(preloadedHashes, preloadedCount * 2);
        }

        preloadedHashes[preloadedCount++] = hash;
    }

    public void optimise() {
        if (preloadedHashes == null) {
            return;
        }

        lowHighSpread = highestHash - lowestHash;
        // Aims at about 32 hashes per bucket with at least one bucket, so 100 hashes give 3
        // buckets.
        buckets = new int[Math.max(preloadedCount / TARGET_HASH_CACHE_BUCKET_SIZE, 1)][];

        // Sorting keeps each bucket ordered for binarySearch. Because toIndex never decreases as
        // the hash grows, the hashes for one bucket form a contiguous run.
        Arrays.sort(preloadedHashes, 0, preloadedCount);

        for (int i = 0 ; i < preloadedCount ; ) {
            final int index = toIndex(preloadedHashes[i]);

            final int hashesForIndex = countHashesForIndex(i, index);
            buckets[index] = ArraysUtils.copyOfRange(preloadedHashes, i, i + hashesForIndex);

            i += hashesForIndex;
        }

        // After this, preload throws and a second optimise returns early.
        preloadedHashes = null;

        if (LOG) {
            logSummary();
        }
    }

    /**
     * Counts the run of hashes starting at i that map to index.
     */
    private int countHashesForIndex(int i, final int index) {
        int hashesForIndex = 0;

        while (i < preloadedCount && index == toIndex(preloadedHashes[i])) {
            hashesForIndex++;
            i++;
        }

        return hashesForIndex;
    }

    private void logSummary() {
        System.out.println("Optimising hashcode cache...");
        System.out.println("  lowest hash=" + lowestHash);
        System.out.println("  highest hash=" + highestHash);
        System.out.println("  lowHighSpread=" + (int)lowHighSpread);
        System.out.println("  total buckets=" + buckets.length);

        for (int i = 0 ; i < buckets.length ; i++) {
            int[] bucket = buckets[i];
            System.out.println("    " + i + "=" + (bucket != null ? bucket.length : -1));
        }
    }

}
