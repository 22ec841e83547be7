/*
 * Scales the host priorities of a container's guest threads, so the highest guest priority seen
 * maps to host priority 10. It tracks that highest value and a multiplier of 10 divided by it.
 * Raising a thread above the highest, or the exit of a thread holding it, recomputes both and
 * rewrites the priority of each HostThread in the container's thread-group tree whose running
 * backend belongs to this container. The public methods synchronize on this instance, and the
 * system property oceanic.disable.thread.priority turns all adjustments off.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;

import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public class ThreadPriority
{
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
     * once at class initialization.
     */
    private static final boolean PRIORITY_DISABLED =
            Boolean.getBoolean("oceanic.disable.thread.priority");

    /**
     * Second factor applied after the per-container scaling; at 1.0 it leaves values unchanged.
     */
    private float maxContainerPriorityMultiplier = 1.0f;
    /**
     * Whenever this changes, highestThreadPriorityMultiplier is set to 10 divided by it.
     */
    private int highestThreadPriority = 1;
    private float highestThreadPriorityMultiplier = 1.0f;
    private final ContainerReference containerReference;


    public ThreadPriority(ContainerReference containerReference) {
        this.containerReference = containerReference;
    }

    /**
     * A rescan is needed only if the exiting thread held at least the recorded highest priority.
     * The scan skips that thread. Example: highest 8 and the exiting thread at 8, with others at
     * most 5, gives a multiplier of 2.0, so a priority-5 thread becomes 10 and a priority-3 thread
     * becomes 6.
     */
    public synchronized void unsetGuestThreadPriority(final ThreadBackend dyingThread) {
        if (PRIORITY_DISABLED)
            return;

        int dyingPriority = dyingThread.getGuestPriority();
        if (dyingPriority < highestThreadPriority)
            return;

        final Container con = dyingThread.getContainerReference().dereference();
        if (con != null) {
            int newHigh = scanForHighestThreadPriority(
                    dyingThread.getContainerReference().dereference().getThreadGroup(),
                    0,
                    dyingThread.getLocalThread()
            );
            if (newHigh < highestThreadPriority) {
                highestThreadPriority = newHigh;
                highestThreadPriorityMultiplier = 10f / (float)newHigh;
                ThreadPriority.setScaledThreadPriorityRecursive(
                        this,
                        dyingThread.getContainerReference().dereference().getThreadGroup(),
                        dyingThread.getLocalThread()
                );
            }
        }
    }

    /**
     * Rescales every matching thread in the group tree, skipping none.
     */
    private void enforceMaxContainerPriority(final ContainerThreadGroup tg) {
        if (PRIORITY_DISABLED)
            return;

        if (tg != null) {
            setScaledThreadPriorityRecursive(this, tg, null);
        }
    }

    /**
     * At or below the highest, only this thread is rescaled. Example: highest 8 (multiplier 1.25)
     * and guest priority 4 give round(5.0) = 5. Above it, the highest and the multiplier are
     * raised and the whole container thread group is rescaled.
     */
    public synchronized void setGuestThreadPriority(
            final ThreadBackend backend,
            final int guestPriority
    ) {
        if (PRIORITY_DISABLED)
            return;

        if (guestPriority <= highestThreadPriority) {
            // no need to adjust
            setScaledThreadPriority(backend.getLocalThread(), guestPriority);
        }
        else {
            // higher priority
            highestThreadPriority = guestPriority;
            highestThreadPriorityMultiplier = 10f / (float)guestPriority;
            enforceMaxContainerPriority(backend.getContainerReference().dereference().getThreadGroup());
        }
    }

    /**
     * Thread arrays are sized at twice activeCount because the count is only an estimate. Unused
     * slots stay null, and instanceof skips them. enumerate is non-recursive, so subgroups are
     * walked by explicit recursion that carries the best value so far.
     */
    private int scanForHighestThreadPriority(
            final ThreadGroup tg,
            int highestSoFar,
            final Thread currentThreadToSkip
    ) {
        int size = tg.activeCount();
        Thread[] threads = new Thread[size * 2];
        size = tg.enumerate(threads, false);
        for (Thread t : threads) {
            if (t != currentThreadToSkip) {
                if (t instanceof HostThread) {
                    ThreadBackend backend = ((HostThread) t).GUEST_THREAD_STATE.getRunningThreadBackend();
                    if (backend != null && backend.getContainerReference() == this.containerReference) {
                        int guestPriority = backend.getGuestPriority();
                        if (guestPriority == highestThreadPriority) {
                            // can't get any higher
                            return guestPriority;
                        }
                        else if (guestPriority > highestSoFar) {
                            highestSoFar = guestPriority;
                        }
                    }
                }
            }
        }
        // activeCount and enumerate are not guaranteed to be synchronous!
        size = tg.activeGroupCount();
        if (size > 0) {
            ThreadGroup[] groups = new ThreadGroup[size * 2];
            size = tg.enumerate(groups, false);
            for (int i = 0; i < size; ++i) {
                highestSoFar = scanForHighestThreadPriority(groups[i], highestSoFar, currentThreadToSkip);
            }
        }
        return highestSoFar;
    }


    /**
     * Example: guest priority 7 with multiplier 1.25 gives round(8.75) = 9. Each of the two
     * scaling steps is capped at 10, the highest value Thread.setPriority accepts.
     */
    private void setScaledThreadPriority(final Thread jthread, final int guestPriority) {
        int prio = Math.round((float)guestPriority * highestThreadPriorityMultiplier);
        if (prio > 10)
            prio = 10;
        int maxedPrio = Math.round((float)prio * maxContainerPriorityMultiplier);
        if (maxedPrio > 10)
            maxedPrio = 10;
        jthread.setPriority(maxedPrio);
    }

    /**
     * Static but takes the ThreadPriority explicitly and uses the same enumeration scheme as the
     * scan. A failure on one thread is swallowed, so the remaining threads and subgroups are still
     * rescaled.
     */
    @SuppressWarnings("SameParameterValue")
    private static void setScaledThreadPriorityRecursive(
            final ThreadPriority priorityControl,
            final ThreadGroup tg,
            final Thread currentThreadToSkip
    ) {
        int size = tg.activeCount();
        Thread[] threads = new Thread[size * 2];
        size = tg.enumerate(threads, false);
        for (final Thread t: threads) {
            if (t instanceof HostThread && t != currentThreadToSkip) {
                final ThreadBackend backend = ((HostThread) t).GUEST_THREAD_STATE.getRunningThreadBackend();
                if (backend != null && backend.getContainerReference() == priorityControl.containerReference) {
                    try {
                        final int guestPriority = backend.getGuestPriority();
                        priorityControl.setScaledThreadPriority(t, guestPriority);
                    }
                    catch (Exception e) {
                        // if something goes wrong we don't care
                    }
                }
            }
        }
        // activeCount and enumerate are not guaranteed to be synchronous!
        size = tg.activeGroupCount();
        if (size > 0) {
            final ThreadGroup[] groups = new ThreadGroup[size * 2];
            size = tg.enumerate(groups, false);
            for (int i = 0; i < size; ++i) {
                setScaledThreadPriorityRecursive(priorityControl, groups[i], currentThreadToSkip);
            }
        }
    }
}
