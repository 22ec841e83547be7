/*
 * Ties each host thread to a per-thread state holding the guest ThreadBackend currently running on
 * it. The state also holds a weakly referenced chain of backends keyed by ContainerReference. A
 * HostThread carries its state in a field. Any other thread gets a state created on first lookup
 * in a shared weak map. attach and detach only set or null the running backend on the calling
 * thread's state.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import valvirel.host.HostThread;
import valvirel.host.jvc.ContainerReference;

@Inaccessible
public final class GuestThreadState {
    /**
     * Weak keys let an entry go once its thread is no longer strongly reachable. All access
     * synchronizes on the map itself.
     */
    private final static WeakHashMap<Thread, GuestThreadState> THREAD_MAP = new WeakHashMap<Thread, GuestThreadState>();
    private ThreadBackend runningThreadBackend;
    /**
     * Head of a singly linked chain; each node holds its backend only weakly.
     */
    private GuestThreadState.StateReference cacheOfOtherThreadBackends;
    /**
     * Weak, so this state does not keep the thread alive; getThread can return null once the
     * thread is collected.
     */
    private final WeakReference<Thread> hostThread;

    /**
     * The HostThread branch avoids the map lock completely.
     */
    public static GuestThreadState currentThreadState() {
        Thread t = Thread.currentThread();
        return t instanceof HostThread ? ((HostThread)t).GUEST_THREAD_STATE : currentThreadStateFromThreadMap(t);
    }

    static ThreadBackend currentThreadBackend() {
        return currentThreadState().runningThreadBackend;
    }

    public static ThreadBackend getThreadBackendFromCurrentThreadState(ContainerReference cr) {
        return currentThreadState().getThreadBackendFromStateList(cr);
    }

    /**
     * Replaces any running backend without checking it.
     */
    static GuestThreadState attachToCurrentThreadState(ThreadBackend backend) {
        GuestThreadState threadState = currentThreadState();
        threadState.runningThreadBackend = backend;
        return threadState;
    }

    static void detachFromCurrentThreadState(ThreadBackend backend) {
        GuestThreadState threadStateToRemove = currentThreadState();
        threadStateToRemove.runningThreadBackend = null;
    }

    public GuestThreadState(Thread thread, ThreadBackend backend) {
        this.hostThread = new WeakReference<Thread>(thread);
        this.runningThreadBackend = backend;
    }

    public Thread getThread() {
        return this.hostThread.get();
    }

    public final ThreadBackend getRunningThreadBackend() {
        return this.runningThreadBackend;
    }

    /**
     * Get-or-create happens under one lock, so repeated lookups for one thread see the same
     * instance. A new state starts with no running backend.
     */
    private static GuestThreadState currentThreadStateFromThreadMap(Thread t) {
        synchronized(THREAD_MAP) {
            GuestThreadState ts = THREAD_MAP.get(t);
            if(ts != null) {
                return ts;
            } else {
                ts = new GuestThreadState(t, null);
                THREAD_MAP.put(t, ts);
                return ts;
            }
        }
    }

    /**
     * Matches ContainerReference by identity. A node whose backend was collected is cleared, which
     * nulls its containerReference so later lookups can never match it.
     */
    private ThreadBackend getThreadBackendFromStateList(ContainerReference cr) {
        GuestThreadState.StateReference current = cacheOfOtherThreadBackends;
        GuestThreadState.StateReference previous = null;
        while (current != null) {
            if (current.containerReference == cr) {
                return (ThreadBackend) current.get();
            }
            if (current.get() == null) { // Clears a stale entry.
                current.clear();
                current = current.next;
            } else {
                previous = current;
                current = current.next;
            }
        }
        return null;
    }

    private static final class StateReference extends WeakReference {
        final GuestThreadState.StateReference next;
        ContainerReference containerReference;

        /**
         * Both arguments must be non-null, or a NullPointerException is thrown.
         */
        StateReference(GuestThreadState.StateReference next, ThreadBackend backend, ContainerReference containerReference) {
            super(backend);
            if (backend == null || containerReference == null){
                throw new NullPointerException();
            }
            this.next = next;
            this.containerReference = containerReference;
        }

        @Override
        public void clear() {
            // Idempotent: a second call sees a null containerReference and does nothing.
            if (this.containerReference != null) {
                this.containerReference = null;
                super.clear();
            }
        }
    }
}
