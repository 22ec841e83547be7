/*
 * Keeps taint data for objects in side tables keyed by identity hashcode, so the tainted objects
 * themselves are never changed. initialize sizes a chained hash table and a FIFO evict queue of
 * traceCacheSize slots, and may start a daemon TraceCollector; it must run before any other
 * method, since the arrays are null until then. Each add pushes a new TraceInfo onto the head of
 * its bucket list and claims the next evict slot, unlinking the trace that held that slot. With
 * weak tracing, traces hold WeakReferences, and dead ones are cleared by micro GCs during adds and
 * by the collector's full scans. The array overloads also keep a snapshot copy, so taint of
 * elements changed since then is dropped on read.
 */
package valvirel.core.tainting.hashcode;

import static valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess.hasIdentityHashcode;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingOptions;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

//maps objects (by identity hashcode) to their taint data; entries are kept in hashed lists and
//evicted in FIFO order through a fixed-size evict queue
@SuppressWarnings("restriction")
public final class ObjectHeaderTraceCache {

    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;

    /**
     * Set by initialize to whether a collector thread actually exists; when true, addTaintData
     * also clears evicted traces.
     */
    private static boolean useTraceCollector = false;
    /**
     * Read by each TraceInfo constructor, so traces built before and after initialize can differ
     * in whether taintedObject is a WeakReference.
     */
    private static boolean useWeakReferences = false;
    /**
     * When true, head updates of hash lists use compare-and-swap, so concurrent adds to one bucket
     * do not lose each other's pushes.
     */
    private static boolean useAtomicTracing;

    /**
     * Caches larger than this always start a collector and use weak references, whatever the
     * options say.
     */
    private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 128 * 1024;

    private static TraceCollector traceCollector;

    /**
     * Bounds for the clamped maxTaintDataFlows option; both are powers of two, so rounding down
     * keeps the size inside the range.
     */
    private static final int MAX_CACHE_SIZE = 1024 * 1024;
    private static final int MIN_CACHE_SIZE =   32 * 1024;
    /**
     * Identity hashcodes are treated as 31-bit non-negative values; the index shift is derived
     * from this bound.
     */
    private static final long MAX_31BIT_VALUE = 0x7FFFFFFF;
    private static final long MAX_HASH_VALUE = MAX_31BIT_VALUE;
    /**
     * Shared cursor into evictQueue, advanced by CAS in nextEvictIndex and sampled by the
     * collector to detect a full rotation.
     */
    private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();

    /**
     * FIFO ring of every live trace; the slot being reused holds the oldest trace, which is
     * unlinked from the hash table when it is overwritten.
     */
    private static TraceInfo[] evictQueue;
    private static int evictQueueSize;

    /**
     * Right shift that turns a 31-bit identity hashcode into a traceCache index below
     * traceCacheCapacity.
     */
    private static int indexShift;
    /**
     * Bucket heads, indexed by computeHashIndex; each bucket is a doubly linked list with the
     * newest trace first.
     */
    private static TraceInfo[] traceCache;
    private static int traceCacheCapacity;
    /**
     * Power-of-two number of traces the evict queue can hold, and so the upper bound on traces
     * kept alive by it.
     */
    private static int traceCacheSize;

    /**
     * Raw layout of TraceInfo[] used to address array slots in Unsafe compare-and-swap calls.
     */
    private static int traceInfoArrayBaseOffset;
    private static int traceInfoArrayIndexScale;

    public static void initialize(TaintingOptions options) {

        useAtomicTracing = options.useAtomicTracing();
        int maxFlows = options.maxTaintDataFlows();

        // Clamp, then round down to a power of two, e.g. maxFlows 100000 stays 100000 and becomes
        // 65536; 10 becomes 32768; 5000000 becomes 1048576.
        int clampedMaxFlows = Math.max(MIN_CACHE_SIZE, Math.min(maxFlows, MAX_CACHE_SIZE));
        traceCacheSize = Integer.highestOneBit(clampedMaxFlows); //round down to a power of two

        useTraceCollector = options.useTraceCollector();
        if (useTraceCollector || traceCacheSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            //start collector as a daemon thread in the root thread group
            ThreadGroup parent = Thread.currentThread().getThreadGroup();
            // Walks up to the topmost thread group so the collector thread is not tied to the
            // caller's group.
            while (parent.getParent() != null) { parent = parent.getParent(); }

            traceCollector = new TraceCollector(options);
            Thread collectorThread = new Thread(parent, traceCollector);
            collectorThread.setDaemon(true);
            collectorThread.start();
        }

        // Recomputed from the collector itself, so it is also true when only the cache size forced
        // a collector to start.
        useTraceCollector = traceCollector != null;

        useWeakReferences = options.useWeakTracing();
        // A collector thread can only reclaim traces whose objects are weakly held, so starting
        // one always turns weak tracing on.
        if (useTraceCollector || traceCacheSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            useWeakReferences = true;
        }
        evictQueue = new TraceInfo[traceCacheSize];
        evictQueueSize = evictQueue.length;

        //over-allocate the hash table for smaller cache sizes
        int sparseCacheLength = traceCacheSize;
        // traceCacheSize is a power of two from 32K to 1M, so the three cases give 4x slots up to
        // 256K, 2x at 512K and 1x at 1M, e.g. 65536 traces get 262144 buckets.
        if (traceCacheSize <= MAX_CACHE_SIZE / 4) {
            sparseCacheLength *= 4;
        } else if (traceCacheSize == MAX_CACHE_SIZE / 2) {
            sparseCacheLength *= 2;
        } else if (traceCacheSize >= MAX_CACHE_SIZE) {
            sparseCacheLength = traceCacheSize;
        }
        traceCacheCapacity = sparseCacheLength;
        traceCache = new TraceInfo[traceCacheCapacity];
        //shift that maps a 31-bit identity hashcode onto an index of traceCache
        int shiftFactor = (int)(MAX_31BIT_VALUE / traceCacheCapacity);
        // Shift is the bit length of MAX_31BIT_VALUE / capacity; e.g. capacity 131072 gives 16383,
        // 14 bits, shift 14, and 0x7FFFFFFF >>> 14 is 131071, the last valid index.
        indexShift = 32 - Integer.numberOfLeadingZeros(shiftFactor);

        traceInfoArrayBaseOffset = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
        traceInfoArrayIndexScale = UnsafeUtils.arrayIndexScale(TraceInfo[].class);

        if (options.logTraceCollector()) {
            System.out.println("Oceanic"
                            + " debug: Object header trace cache initialized:"
                            + "\n    user taint data flows: " + maxFlows
                            + "\n    max taint data flows: " + traceCacheSize
                            + "\n    trace cache capacity: " + traceCacheCapacity
                            + "\n    trace cache size: " + traceCacheSize
                            + "\n    evict queue size: " + evictQueueSize
                            + "\n    using atomic tracing: " + useAtomicTracing
                            + "\n    using weak tracing: " + useWeakReferences
                            + "\n    using trace collector: " + useTraceCollector
                            + "\n    run trace collector after system collector: "
                                + options.runTraceCollectorAfterSystemCollector()
                            + "\n    run trace compaction: " + options.runTraceCompaction()
                            + "\n    trace collector interval: " + options.traceCollectorInterval()
                            + "\n    trace collector yield: " + options.traceCollectorYield()
                            + "\n    trace collector yield interval: "
                                + options.traceCollectorYieldInterval());
        }
    }

    /**
     * Background loop that alternates between waiting on its monitor for traceCollectorInterval ms
     * and, unless waitForGC finds it unneeded, scanning every bucket to clear traces whose weak
     * referents are gone.
     */
    final static class TraceCollector implements Runnable {

        /**
         * Flags shared with other threads; runningFullGC makes runMicroGC step aside while a full
         * scan walks the lists.
         */
        volatile boolean requestedToGC;
        volatile boolean waitingToGC;
        volatile boolean runningFullGC;
        /**
         * Count of times the evict cursor wrapped to 0, incremented by
         * notifyTraceCollectorOfRollOver and reset at the start of each wait.
         */
        final AtomicInteger rollOverCount = new AtomicInteger();

        private long gcCount;

        private int[] listSizeCount = new int[8]; //histogram of list sizes, reused for each gc

        private GarbageCollectorMXBean[] systemCollectors;

        private final TaintingOptions taintingOptions;
        private final boolean runTraceCompaction;
        private final boolean runTraceCollectorAfterSystemCollector;
        private final int traceCollectorInterval;
        private final int traceCollectorYield;
        private final int traceCollectorIntervalYield;

        TraceCollector(TaintingOptions taintingOptions) {
            this.taintingOptions = taintingOptions;
            runTraceCompaction = taintingOptions.runTraceCompaction();
            runTraceCollectorAfterSystemCollector = taintingOptions.runTraceCollectorAfterSystemCollector();
            traceCollectorInterval = taintingOptions.traceCollectorInterval();
            traceCollectorYield = taintingOptions.traceCollectorYield();
            traceCollectorIntervalYield = taintingOptions.traceCollectorYieldInterval();
            //having null systemCollectors means never check

            if (runTraceCollectorAfterSystemCollector) {
                // The MXBeans are copied into an array once, so getSystemCollectionCount can sum
                // their counts on each check without asking ManagementFactory again.
                List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
                systemCollectors = new GarbageCollectorMXBean[list.size()];
                Iterator<GarbageCollectorMXBean> iterator = list.iterator();
                int nextIndex = 0;
                while (iterator.hasNext()) {
                    systemCollectors[nextIndex++] = iterator.next();
                }
            }
        }

        /**
         * Returns 0 when the option is off, which keeps the comparison in waitForGC from ever
         * triggering that skip.
         */
        private int getSystemCollectionCount() {
            int count = 0;
            if (runTraceCollectorAfterSystemCollector) {
                for (GarbageCollectorMXBean next : systemCollectors) {
                    count += next.getCollectionCount();
                }
            }
            return count;
        }

    @Override public final void run() {
            while (true) {
                // A false result from waitForGC means a full scan is due; the loop never exits,
                // which is why the thread is a daemon.
                if (!waitForGC()) {
                    runFullGC();
                }
            }
        }

    //returns true if no full gc is needed this round
    private final boolean waitForGC() {
            // Cursor and collection counts are sampled before the wait, so the checks after it
            // measure only what happened during the wait.
            int lastEvictIndex = NEXT_EVICTION_INDEX.get();
            int lastSystemCollectionCount = getSystemCollectionCount();
            rollOverCount.set(0);

            boolean gcRequested = false;
            synchronized (this) {
                // A request made before this point skips the wait entirely; the flag is read and
                // reset under the same monitor so no request is lost.
                if (!requestedToGC) {
                    waitingToGC = true;
                    try { wait(traceCollectorInterval); } catch (Throwable t) {}
                    waitingToGC = false;
                }
                gcRequested = requestedToGC;
                requestedToGC = false;
            }

            if (!gcRequested) {
                int rollOverChange = rollOverCount.get();
                // No compaction and at least one wrap that ended at or past the starting cursor
                // (or two wraps) means every queue slot was overwritten during the wait, e.g.
                // start 100, one wrap, now 150; eviction already dropped every old trace, so the
                // scan is skipped.
                if (rollOverChange > 0 && !runTraceCompaction
                        && (rollOverChange >= 2 || NEXT_EVICTION_INDEX.get() >= lastEvictIndex)) {
                    return true;
                }
                // With the option on, no new system collection during the wait also skips the
                // scan.
                if (runTraceCollectorAfterSystemCollector
                        && getSystemCollectionCount() == lastSystemCollectionCount) {
                    return true;
                }
            }
            return false;
        }

    private void runFullGC() {
            int scanCount = 0;
            int scanCountAtLastYield = 0;
            int iAtLastYield = 0;
            int clearCount = 0;
            int yieldCount = 0;
            int listCount = 0;
            long yieldTime = 0;

            // Histogram slot k counts buckets whose list held k traces; slot 0 counts empty
            // buckets.
            Arrays.fill(listSizeCount, 0, listSizeCount.length, 0); //reset histogram

            long gcStartTime = System.currentTimeMillis();
            // Set for the whole scan so runMicroGC in adding threads does not walk the same lists
            // at the same time.
            runningFullGC = true;
            for (int i = 0; i < traceCache.length; i++) {
                TraceInfo list = traceCache[i];

                int depthCount = 0;
                if (list != null) {
                    listCount++;

                    //rebuilt list of traces whose objects are still alive (compaction only)
                    TraceInfo newHead = null;
                TraceInfo newTail = null;

                    TraceInfo next = list;

                do {
                    depthCount++;
                    scanCount++;

                        // gc returns 1 only when the weak referent is gone and the trace was just
                        // cleared; traces with strong referents always return 0.
                        clearCount += next.gc();

                // Compaction relinks only traces that still have an object, in their original
                // order; newTail is the last survivor kept so far.
                if (runTraceCompaction) {
                        if (next.taintedObject != null) {
                            if (newHead == null) {
                                newHead = next;
                            } else if (newTail.next != next) { //need to unlink
                                newTail.next = next;
                                    next.prev = newTail;
                            }
                            newTail = next;
                        } else {
                            // A dead trace's queue slot is cleared only if it still holds this
                            // trace, so a slot already reused by a newer trace is left alone.
                            UNSAFE.compareAndSwapObject(evictQueue,
                                traceInfoArrayBaseOffset + next.evictIndex * traceInfoArrayIndexScale,
                                next, null);
                        }
                }

                next = next.next;
                } while (next != null);

                if (runTraceCompaction) {
                    // The bucket head is swapped by CAS against the head seen at scan start, so if
                    // an add pushed a new head meanwhile the swap fails and the list keeps its old
                    // head.
                    if (newHead != list) {
                        UNSAFE.compareAndSwapObject(traceCache,
                                traceInfoArrayBaseOffset + i * traceInfoArrayIndexScale,
                            list, newHead);
                    }
                        // Cuts off any dead traces that followed the last survivor.
                        if (newTail != null && newTail.next != null) {
                            newTail.next = null;
                        }
                }
                }

                if (depthCount >= listSizeCount.length) {
                    // Grows the histogram on demand, e.g. a list of depth 8 with length 8 grows it
                    // to 16.
                    listSizeCount = Arrays.copyOf(listSizeCount, depthCount * 2);
                }
                listSizeCount[depthCount]++;

                // Work since the last yield counts buckets visited plus traces scanned, e.g. 10
                // buckets holding 30 traces count as 40.
                int scansSinceLastYield = (i - iAtLastYield) + (scanCount - scanCountAtLastYield);
                if (scansSinceLastYield >= traceCollectorYield) { //since last yield
                yieldCount++;

                    iAtLastYield = i;
                    scanCountAtLastYield = scanCount;

                    long yieldStartTime = System.nanoTime();
                try {
                    // A yield interval of 0 means a plain Thread.yield; any other value sleeps
                    // that many ms, and the sleep time is summed into yieldTime.
                    if (traceCollectorIntervalYield == 0) { //0 means just yield
                    Thread.yield();
                    } else {
                    Thread.sleep(traceCollectorIntervalYield);
                    }
                    } catch (InterruptedException e) { }
                    yieldTime += (System.nanoTime() - yieldStartTime);
                }
            }

            runningFullGC = false;
            gcCount++;
            long runTime = System.currentTimeMillis() - gcStartTime;
        if (taintingOptions.logTraceCollector()) {
            logFullGC(listCount, scanCount, clearCount, yieldCount, yieldTime, runTime, listSizeCount);
            }
        }

        private void logFullGC(int listCount, int scanCount, int clearCount, int yieldCount,
                long yieldTime, long runTime, int[] listDepthCount) {

            // yieldTime is in nanoseconds, so dividing by 1000000 gives milliseconds.
            String yieldTime2Decimals = String.format("%.2f", (yieldTime / 1000000f)); //convert to ms

            StringBuilder sb = new StringBuilder(512);
            sb
                .append("Oceanic")
                .append(" debug (LogTraceCollector): ")
                .append("full GC cycle ").append(gcCount).append(" for trace cache")
                .append(" completed in ").append(runTime).append("ms over ")
                .append(listCount).append(" lists; ")
                .append(scanCount).append(" traces scanned, ")
                .append(clearCount).append(" traces ")
                .append(runTraceCompaction ? "compacted, " : "cleared, ")
                .append(yieldCount).append(" voluntary yields totaling ")
                .append(yieldTime2Decimals).append("ms.  Lists histogram:")

                .append("\n    null lists: ")
                .append(listDepthCount[0]);

            // Percentages are of all buckets, e.g. 131072 empty out of 262144 prints 50%.
            float i = (((float) listDepthCount[0]) / (traceCacheCapacity)) * 100;
            sb.append(" (").append(String.format("%.0f", i)).append("%)");

            for (int k = 1; k < listDepthCount.length; k++) {
                int depthCount = listDepthCount[k];
                if (depthCount != 0) {
                    sb.append("\n    list size ").append(k).append(": ").append(depthCount);

                    i = (((float) depthCount) / (traceCacheCapacity)) * 100;
                    sb.append(" (").append(String.format("%.0f", i)).append("%)");
                }
            }
            System.out.println(sb.toString());
        }
    }

    /**
     * Single trace node: the object (strong or weakly held), its taint array, an optional
     * snapshot, links in its bucket list and its slots in traceCache and evictQueue.
     */
    public static final class TraceInfo {

        /**
         * Holds a WeakReference when weak tracing was on at construction, otherwise the object
         * itself; null once cleared.
         */
        Object taintedObject;

        volatile TraceInfo prev;
        volatile TraceInfo next;

        public TaintData[] taintData;
        /**
         * Bucket this trace was hashed into, used to clear the bucket head when the trace is
         * evicted while at the head.
         */
        final int cacheIndex;
        /**
         * Slot in evictQueue this trace occupies, used by compaction to release the slot.
         */
        int evictIndex;

        //taint data mutation tracking

        public Object snapshot;

        TraceInfo(Object taintedObject, TaintData[] taintData, int cacheIndex, Object snapshot) {
            if (useWeakReferences) {
                taintedObject = new WeakReference<>(taintedObject);
            }
            this.taintedObject = taintedObject;
            this.taintData = taintData;

            this.cacheIndex = cacheIndex;

            this.snapshot = snapshot;
        }

        /**
         * Returns the live object or null; seeing a collected referent also clears the trace so
         * later lookups skip it cheaply.
         */
        final Object getTaintedObject() {
            Object value = taintedObject;
            if (useWeakReferences && value != null) {
                value = ((WeakReference<?>) value).get();
                if (value == null) { clear(); }
            }

            return value;
        }

        /**
         * Links stay intact so threads walking the list past this trace can continue.
         */
        final void clear() { //does not clear next or prev
            taintedObject = null;
                taintData = null;
            snapshot = null;
        }

        /**
         * Keeps the object and links, so the trace still occupies its bucket and queue slot but
         * reports no taint.
         */
        final void clearTaintData() {
            taintData = null;
            snapshot = null;
        }

        //returns 1 if the weakly referenced object was collected and this trace cleared
        final int gc() {

            // Without weak references the trace holds a strong object, so there is nothing to
            // reap.
            if (useWeakReferences) {
                Object value = taintedObject;
                if (value != null) {
                    value = ((WeakReference<?>) value).get();
                    if (value == null) {
                        clear();
                        return 1;
                    }
            }
            }
            return 0;
        }
    }

    public static boolean isTainted(Object o) {
        // Objects without an identity hashcode cannot be in the table, so they are reported
        // untainted without hashing.
        return hasIdentityHashcode(o) && getTaintDataImpl(o) != null;
    }

    //null implies no taint data and not watching this object
    public static TaintData[] getTaintData(Object object) {
        if (!hasIdentityHashcode(object)) { return null; }
        else { return getTaintDataImpl(object); }
    }

    /**
     * Generic path returns the stored taint as is, with no snapshot check, even for arrays passed
     * as Object.
     */
    private static TaintData[] getTaintDataImpl(Object object) {
        TraceInfo traceInfo = getTraceInfoImpl(object);
        if (traceInfo != null) {

            return traceInfo.taintData;
        } else {
            return null;
        }
    }

    /**
     * CAS loop claims the current slot and advances the cursor with wraparound, e.g. with 65536
     * slots, claiming 65535 sets the cursor to 0 and counts one roll over.
     */
    private static int nextEvictIndex() {
        int thisIndex, nextIndex;
        do {
            thisIndex = NEXT_EVICTION_INDEX.get();
        nextIndex = thisIndex + 1;
        if (nextIndex >= evictQueueSize) {
            nextIndex = 0;
        }
    } while (! NEXT_EVICTION_INDEX.weakCompareAndSet(thisIndex, nextIndex));
        if (useWeakReferences) {
            // Roll overs only matter to the collector when traces are weak.
            if (nextIndex == 0) { notifyTraceCollectorOfRollOver(); }
        }
        return thisIndex;
    }

    private static void notifyTraceCollectorOfRollOver() {
        if (traceCollector != null) {
            traceCollector.rollOverCount.getAndIncrement();
        }
    }

    /**
     * Leaves the trace in the table and only empties its taint; an object with no trace is left
     * untouched.
     */
    static void clearTaintData(Object object) {
        if (hasIdentityHashcode(object)) {
            TraceInfo traceInfo = getTraceInfoImpl(object);
            if (traceInfo != null) {

                traceInfo.clearTaintData();
            }
        }
    }

    public static void setTaintData(Object object, TaintData[] taintData) {
        if (object != null) {
            if (taintData != null) {

                // The generic path stores no snapshot.
                addTaintData(object, taintData, null);
            } else {
                clearTaintData(object);
            }
        }
    }

    private static int computeHashIndex(Object object) {
        // Unsigned shift keeps the result below traceCacheCapacity for any 31-bit hashcode, as
        // derived in initialize.
        return System.identityHashCode(object) >>> indexShift;
    }

    public static TraceInfo getTraceInfo(Object object) {
        if (hasIdentityHashcode(object)) {
            return getTraceInfoImpl(object);
        } else {
            return null;
        }
    }

    /**
     * Walks the bucket from the head; since adds never remove older traces of the same object, the
     * first match is the newest trace.
     */
    private static TraceInfo getTraceInfoImpl(Object object) {
        int hashIndex = computeHashIndex(object);

        TraceInfo next = traceCache[hashIndex];
        while (next != null) {

            Object traceObject = next.getTaintedObject();
            if (traceObject == object) { return next; }
            next = next.next;
        }
        return null;
    }


    private static void addTaintData(Object object, TaintData[] taintData, Object snapshot) {
        int addCacheIndex = computeHashIndex(object);
        TraceInfo addTraceInfo = new TraceInfo(object, taintData, addCacheIndex, snapshot);

        //push new trace onto the head of its hash list
        TraceInfo prevTraceInfo;
          // With atomic tracing the push retries until the CAS sees an unchanged head; otherwise
          // the head is written directly and a racing push may be lost.
          do {
            prevTraceInfo = traceCache[addCacheIndex];

            addTraceInfo.next = prevTraceInfo;
            if (useAtomicTracing) {
            if (UNSAFE.compareAndSwapObject(traceCache,
                    traceInfoArrayBaseOffset + addCacheIndex * traceInfoArrayIndexScale,
                        prevTraceInfo, addTraceInfo)) { break; }
            } else { traceCache[addCacheIndex] = addTraceInfo; break; }
        } while (true);

        if (prevTraceInfo != null) {
            prevTraceInfo.prev = addTraceInfo;
        // Opportunistic sweep of the older traces in this bucket, walking forward from the
        // previous head.
        if (useWeakReferences) { runMicroGC(prevTraceInfo, true); }
        }

        //replace the oldest trace in the evict queue and unlink it from its hash list
        int nextEvictIndex = nextEvictIndex();
        TraceInfo evictInfo = evictQueue[nextEvictIndex];
        evictQueue[nextEvictIndex] = addTraceInfo;
        addTraceInfo.evictIndex = nextEvictIndex;
        if (evictInfo != null) {
            TraceInfo prevEvictInfo = evictInfo.prev;
            // Cutting the predecessor's next detaches the evicted trace and every trace behind it,
            // which were pushed onto this list before it; the micro GC then sweeps backward from
            // the new tail.
            if (prevEvictInfo != null) {
                prevEvictInfo.next = null;
                if (useWeakReferences) { runMicroGC(prevEvictInfo, false); }
            } else {
                // No predecessor means the evicted trace is the bucket head; the CAS only empties
                // the bucket if no newer trace was pushed meanwhile.
                int evictIndex = evictInfo.cacheIndex;
                if (useAtomicTracing) {
                UNSAFE.compareAndSwapObject(traceCache,

                        traceInfoArrayBaseOffset + evictIndex * traceInfoArrayIndexScale,
                    evictInfo, null); } else { traceCache[evictIndex] = null; }
            }
            // Other threads may still hold references to the detached trace, so its data is
            // dropped eagerly when a collector is running.
            if (useTraceCollector && evictInfo.taintedObject != null) {
                evictInfo.clear();
            }
        }
    }

    /**
     * Calls gc on each trace walking one direction until the list ends; skipped entirely while a
     * full scan is in progress.
     */
    private static void runMicroGC(TraceInfo traceInfo, boolean useNextPointer) {
        if (traceCollector == null || ! traceCollector.runningFullGC) {
            do {
                traceInfo.gc();
                if (useNextPointer) {
                    traceInfo = traceInfo.next;
                } else {
                    traceInfo = traceInfo.prev;
                }
            } while (traceInfo != null);
        }
    }

    public static void setTaintData(byte[] array, TaintData[] taintData) {
        if (array != null) {
            if (taintData != null) {
                setTaintDataImpl(array, taintData, null);
            } else {
                clearTaintData(array);
            }
        }
    }

    public static void setTaintData(byte[] array, TaintData[] taintData, byte[] snapshot) {
        if (array != null) {
            if (taintData != null) {
                setTaintDataImpl(array, taintData, snapshot);
            } else {
                clearTaintData(array);
            }
        }
    }

    /**
     * Applies a System.arraycopy-style taint copy of length elements into origin at dstPos; a null
     * srcTaint clears that range instead.
     */
    public static void updateTaintData(byte[] origin, int dstPos, TaintData[] srcTaint, int srcPos, int length) {
        TraceInfo traceInfo = getTraceInfo(origin);
        if (traceInfo != null && traceInfo.taintData != null) {

            if (srcTaint != null) {
                System.arraycopy(srcTaint, srcPos, traceInfo.taintData, dstPos, length);
            } else {
                Arrays.fill(traceInfo.taintData, dstPos, dstPos + length, null);
            }

            // Refreshes only the written range of the snapshot so the new values count as
            // unchanged on the next read.
            if (traceInfo.snapshot == null) {
                traceInfo.snapshot = origin.clone();
            } else {
                System.arraycopy(origin, dstPos, traceInfo.snapshot, dstPos, length);
            }

            // Re-adds the same arrays as a new head trace; lookups then find it first, and the
            // older trace is left to be evicted.
            addTaintData(origin, traceInfo.taintData, traceInfo.snapshot);
        } else if (srcTaint != null) {

            // First taint for this array: a fresh array sized to origin, e.g. length 10 with
            // dstPos 2 and length 3 fills entries 2 to 4 and leaves the rest null.
            TaintData[] newTaintData = new TaintData[origin.length];
            System.arraycopy(srcTaint, srcPos, newTaintData, dstPos, length);

            addTaintData(origin, newTaintData, origin.clone());

        }
    }

    /**
     * A caller-supplied snapshot is stored as given; without one, a snapshot holding the array's
     * current contents is used.
     */
    private static void setTaintDataImpl(byte[] array, TaintData[] taintData, byte[] snapshot) {
        if (snapshot == null) {
            TraceInfo traceInfo = getTraceInfo(snapshot);
            if (traceInfo != null && traceInfo.snapshot != null) {
                snapshot = (byte[]) traceInfo.snapshot;
                System.arraycopy(array, 0, snapshot, 0, array.length);
            } else {
                snapshot = array.clone();
            }
        }

        addTaintData(array, taintData, snapshot);
    }

    static TaintData[] getTaintData(byte[] array) {
        if (!hasIdentityHashcode(array)) { return null; }
        else { return getTaintDataImpl(array); }
    }

    /**
     * Taint is returned only when a snapshot exists; entries whose element differs from the
     * snapshot are nulled in the stored array, e.g. taint [A, B], snapshot {1, 2}, array {1, 5}
     * yields [A, null].
     */
    private static TaintData[] getTaintDataImpl(byte[] array) {
        TraceInfo traceInfo = getTraceInfoImpl(array);
        if (traceInfo != null) {
            byte[] snapshot = (byte[]) traceInfo.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = traceInfo.taintData;
                //drop taint of elements changed since the snapshot was taken
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; i++) {
                        if (taintData[i] != null && array[i] != snapshot[i]) {
                            taintData[i] = null;
                        }
                    }
                    return taintData;
                }
            }
        }

        return null;
    }

    static void setTaintData(char[] array, TaintData[] taintData) {
        if (array != null) {
            if (taintData != null) {
                setTaintDataImpl(array, taintData, null);
            } else {
                clearTaintData(array);
            }
        }
    }

    public static void setTaintData(char[] array, TaintData[] taintData, char[] snapshot) {
        if (array != null) {
            if (taintData != null) {
                setTaintDataImpl(array, taintData, snapshot);
            } else {
                clearTaintData(array);
            }
        }
    }

    /**
     * Same steps as the byte[] overload, applied to char arrays and char snapshots.
     */
    public static void updateTaintData(char[] origin, int dstPos, TaintData[] srcTaint, int srcPos, int length) {
        TraceInfo traceInfo = getTraceInfo(origin);
        if (traceInfo != null && traceInfo.taintData != null) {

            if (srcTaint != null) {
                System.arraycopy(srcTaint, srcPos, traceInfo.taintData, dstPos, length);
            } else {
                Arrays.fill(traceInfo.taintData, dstPos, dstPos + length, null);
            }

            if (traceInfo.snapshot == null) {
                traceInfo.snapshot = origin.clone();
            } else {
                System.arraycopy(origin, dstPos, traceInfo.snapshot, dstPos, length);
            }

            addTaintData(origin, traceInfo.taintData, traceInfo.snapshot);
        } else if (srcTaint != null) {

            TaintData[] newTaintData = new TaintData[origin.length];
            System.arraycopy(srcTaint, srcPos, newTaintData, dstPos, length);

            addTaintData(origin, newTaintData, origin.clone());

        }
    }

    /**
     * Same snapshot handling as the byte[] overload, producing a char[] copy of the current
     * contents when none is given.
     */
    private static void setTaintDataImpl(char[] array, TaintData[] taintData, char[] snapshot) {
        if (snapshot == null) {
            TraceInfo traceInfo = getTraceInfo(snapshot);
            if (traceInfo != null && traceInfo.snapshot != null) {
                snapshot = (char[]) traceInfo.snapshot;
                System.arraycopy(array, 0, snapshot, 0, array.length);
            } else {
                snapshot = array.clone();
            }
        }

        addTaintData(array, taintData, snapshot);
    }

    static TaintData[] getTaintData(char[] array) {
        if (!hasIdentityHashcode(array)) { return null; }
        else { return getTaintDataImpl(array); }
    }

    /**
     * Like the byte[] reader: returns null without a snapshot, and permanently drops taint of
     * every element that no longer matches its snapshot value.
     */
    private static TaintData[] getTaintDataImpl(char[] array) {
        TraceInfo traceInfo = getTraceInfoImpl(array);
        if (traceInfo != null) {
            char[] snapshot = (char[]) traceInfo.snapshot;
            if (snapshot != null) {
                TaintData[] taintData = traceInfo.taintData;
                //drop taint of elements changed since the snapshot was taken
                if (taintData != null) {
                    for (int i = 0; i < taintData.length; i++) {
                        if (taintData[i] != null && array[i] != snapshot[i]) {
                            taintData[i] = null;
                        }
                    }
                    return taintData;
                }
            }
        }

        return null;
    }
}
