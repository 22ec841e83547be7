/*
 * Tracks thread backends by thread id in a map of weak references, guarded by the map's own
 * monitor, to answer thread-count queries. addActiveThreadCount registers a backend and bumps a
 * daemon counter, and removeThreadCount lowers that counter for a daemon backend still present.
 * getThreadCount prunes collected entries while counting live threads, and entries whose backend
 * was collected are also dropped lazily by lookups.
 */
package valvirel.host.management.impl;

import sylara.unsafe.Inaccessible;

import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public class ThreadImpl {

    private static final LogCategory LOG_CATEGORY = LogCategory.HOST;
    private static MethodAccess<ThreadMXBean> GET_THREAD_MXBEAN_METHOD = new MethodAccess<ThreadMXBean> ( BuiltInSelfTest.JMX, "sun/management/ManagementFactoryHelper.getThreadMXBean()Ljava/lang/management/ThreadMXBean;" );

    /**
     * Counts registered daemon threads; changed and read only while holding the threads lock.
     */
    private int daemon = 0;
    private final HashMap<Long, WeakReference<ThreadBackend>> threads = new HashMap<Long, WeakReference<ThreadBackend>> ();

    public ThreadBackend getThreadBackend (long threadId) {

        synchronized (threads) {
            WeakReference<ThreadBackend> wr = threads.get ( new Long (threadId) );
            ThreadBackend backend;

            if (wr != null) {
                backend = wr.get();

                if (backend != null) {

                    return backend;
                }

                // The backend was garbage collected, so its stale entry is dropped and the lookup
                // returns null.
                threads.remove (threadId);
            }

            return null;
        }
    }

    /**
     * The caller must hold the threads lock because the iterator removes entries; registered
     * threads that are no longer alive are left out of the count but stay in the map.
     */
    private int purgeAndCount() {

        int counter = 0;

        Iterator<Map.Entry<Long, WeakReference<ThreadBackend>>> iterator = threads.entrySet().iterator();

        while ( iterator.hasNext() ) {

            Map.Entry<Long, WeakReference<ThreadBackend>> entry = iterator.next();
            ThreadBackend backend = entry.getValue().get();

            if (backend != null) {
                if ( backend.getLocalThread().isAlive() ) {
                    counter++;
                }
            }

            else {
                iterator.remove();
            }
        }

        return counter;
    }

    /**
     * Called to get the current number of live
     * and local Oceanic threads (only!).
     *
     * @see java.lang.management.ThreadMXBean#getThreadCount()
     */
    public int getThreadCount() {

        synchronized (threads) {
            return purgeAndCount();
        }
    }

	public void addActiveThreadCount ( ThreadBackend backend ) {

        synchronized (threads) {

            Thread thread;
            Long key = new Long ( (thread = backend.getLocalThread()).getId() );

            // A second registration for the same thread id leaves the map and the daemon count
            // unchanged and only logs an error.
            if ( !threads.containsKey (key) ) {

                threads.put ( key, new WeakReference<ThreadBackend> (backend) );

                if ( thread.isDaemon() ) {
                    daemon++;
                }

            } else {
                VMLog.errorWithTrace (LOG_CATEGORY, "not expecting this to happen, are we creating duplicate thread references?");
            }
        }
	}

	public void removeThreadCount ( long tid, long time ) {

        synchronized (threads) {

            // getThreadBackend locks the same map again, which Java's reentrant monitors allow.
            ThreadBackend backend = getThreadBackend (tid);

            if ( backend != null && backend.getLocalThread().isDaemon() ) {
                daemon--;
            }
        }
	}

	public int getDaemonThreadCount() {

        synchronized (threads) {
            return daemon;
        }
    }
}
