package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * The sole purpose of this class is to tell the difference between threads
 * belong to Valvirel or the outside process that calls into Valvirel.
 *
 */
@Inaccessible
public class ContainerThreadGroup extends ThreadGroup {

    // ---------------------------- Storage ---------------------------- //
    private static final LogCategory LOG_CATEGORY = LogCategory.THREAD_BACKEND;

    /**
     * The main thread group created at the boot of the host VM
     */
    private static final ThreadGroup MAIN_GROUP = Thread.currentThread().getThreadGroup();

    /**
     * whether this JVC will destroy soon
     */
    private volatile boolean shuttingDown;

    private final ContainerReference containerReference;

    private ShutdownThread shutdownThread;
    private boolean isShutdownInterrupted;


    // ---------------------------- Constructor ---------------------------- //

    ContainerThreadGroup(String name, ContainerReference containerReference) {
        // Every group is created under MAIN_GROUP, the group of the thread that initialised this
        // class.
        this(MAIN_GROUP, name, containerReference);
    }

    private ContainerThreadGroup(ThreadGroup parent, String name, ContainerReference containerReference) {
        super(MAIN_GROUP, name);

        this.containerReference = containerReference;

        if (MAIN_GROUP == null || getParent() != MAIN_GROUP) {
            VMLog.__assert(false, "shouldn't happen, MAIN_GROUP=" + MAIN_GROUP
                    + ", getParent=" + getParent());
        }
    }

    // ---------------------------- implementation ---------------------------- //

    /**
     * Helper method for ContainerThreadGroup instances to allow them
     * to be used in the context of single thread creation calls, such
     * as current thread groups in new Thread instances.
     * @return this group if it is usable
     * @throw IllegalThreadStateException if this group is shutting down or destroyed
     */
    public ContainerThreadGroup checkCreateHostThread() {
        // Checked on every creation. shuttingDown is volatile, so a flag set by another thread is
        // seen here.
        if (shuttingDown || isDestroyed()) {
            // don't let anyone create threads in a dying VM
            throw new IllegalThreadStateException();
        } else {
            return this;
        }
    }

    /**
     * Starts a ShutdownThread on guests request to shutdown, only a single
     * ShutdownThread may exist.
     *
     * @param jvcToKill
     * @param exitcode
     * @param runShutdownHooks
     */
    void startShutdownThread(GuestApplication jvcToKill, final int exitcode, final boolean runShutdownHooks) {
        // Expected to be called at most once per group.
        if(shutdownThread != null) {
            VMLog.__assert(false, "attempt to fork duplication shutdown thread");
        }

        VMLog.info(LOG_CATEGORY, "JVC is starting shutdown with exitcode " + exitcode + " and runShutdownHooks=" + runShutdownHooks + "...");
        // The shutdown thread lives in MAIN_GROUP, so its creation is not blocked by
        // checkCreateHostThread on this group.
        shutdownThread = new ShutdownThread(jvcToKill, runShutdownHooks);
        shutdownThread.start();
    }

    /**
     * @return true if this thread is the current shutdown thread
     */
    boolean isShutdownThread() {
        Thread ct = Thread.currentThread();
        // Identity comparison, which is false before startShutdownThread has run.
        return ct == shutdownThread;
    }

    /**
     * @return true if the guest is shutting down
     */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(boolean shutdown) {
        this.shuttingDown = shutdown;
    }

    public ContainerReference getContainerReference() {
        return containerReference;
    }

    /**
     * Interrupt an on-going shutdown. Only the first interruption has an effect.
     *
     * @param exitcode
     */
    synchronized void interruptShutdown(final int exitcode) {
        // Synchronized together with isShutdownInterrupted, so the shutdown thread sees this flag.
        // The new exit code is only logged here.
        if (isShutdownInterrupted == false) {
            VMLog.info(LOG_CATEGORY, "JVC has interrupted shutdown with new exitcode " + exitcode);
            isShutdownInterrupted = true;
            // A local copy makes the null check and the interrupt act on the same reference.
            ShutdownThread st = shutdownThread;
            if (st != null) {
                st.interrupt();
            }
        }
    }

    /**
     * @return true if shutdown is interrupted
     */
    synchronized boolean isShutdownInterrupted() {
        return isShutdownInterrupted;
    }

    /**
     * Thread used when shutting down a guest application from the VM Container.
     *
     * This thread runs in the main thread group.
     *
     */
    private final class ShutdownThread extends Thread {
        GuestApplication jvcToKill;
        boolean runHooks;
        boolean running;

        /**
         * Creates the ShutdownThread in the main thread group.
         *
         * @param runHooks - should shutdown hooks be run
         */
        ShutdownThread(GuestApplication jvcToKill, final boolean runHooks) {
            // Placed in MAIN_GROUP, so it does not belong to the container group it shuts down.
            super(MAIN_GROUP, "ShutdownThread");

            this.jvcToKill = jvcToKill;
            this.runHooks = runHooks;

            // Uses the system loader rather than inheriting the creating thread's context loader.
            setContextClassLoader(ClassLoader.getSystemClassLoader());
        }

        @Override
        public void run() {
            try {
                // Lets the compiler accept the Interrupt catch below.
                if (false) {
                    throw (Interrupt) null;
                }

                // Guards against run() being called directly or twice, so the sequence runs only
                // once and only on this started thread.
                if (Thread.currentThread() != this || running) {
                    // sanity check
                    VMLog.__assert(false, "HostThread.run() has been called by non-JVM code");
                    return;
                }

                running = true;

                if (jvcToKill != null) {
                    // If interruptShutdown came before this point, shutdown hooks are skipped.
                    if (isShutdownInterrupted()) {
                        runHooks = false;
                    }

                    jvcToKill.execShutdownSequence(runHooks);
                }
            } catch (Interrupt intr) {
                // Shutdown was interrupted; nothing left to do.
            } catch (Throwable t) {
                // Any other failure is reported through the assertion, and the thread ends.
                VMLog.__assert(false, t);
            }
        }
    }
}
