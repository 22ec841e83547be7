/*
 * Binds a guest thread, represented by a ThreadProxy, to a host Thread and forwards thread
 * operations to it. attachToPrime makes a new host thread that runs this backend. start() then
 * registers the thread, applies its guest priority and starts it, and run() calls the guest's run
 * before clearing priority and detaching. attachToCurrentThread instead binds the calling host
 * thread through GuestThreadState. Stop, daemon, suspend, resume and live priority changes only
 * act for threads created by attachToPrime.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostThread;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.management.impl.ThreadImpl;

import sun.nio.ch.Interruptible;

/**
 * Guest/host thread mapping and sync.
 *
 */
@Inaccessible
public final class ThreadBackend implements Runnable {

    /**
     * For guest-started threads. The backend is filled in first, then a HostThread is created in
     * the container's thread group with this backend as its Runnable. The thread is not started
     * here; start() does that.
     */
    public static ThreadBackend attachToPrime(ThreadProxy guestRef, int priority, ContainerReference containerReference) {
        ThreadBackend thisBackend = new ThreadBackend();
        thisBackend.isThreadStartedByGuest = true;
        thisBackend.guestThreadHandler = guestRef;
        thisBackend.guestPriority = priority;
        thisBackend.containerReference = containerReference;
        if(thisBackend.containerReference == null) {
            VMLog.__assert(false, "should not happen containerReference == null, o="+guestRef.getClass()+", cl="+guestRef.getClass().getClassLoader());
        }
        ContainerThreadGroup tgc = thisBackend.containerReference.dereference().getThreadGroup();
        // creates a host JVM thread
        thisBackend.localThread = HostThread.newInstance(tgc, thisBackend);
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Attached running ThreadBackend to new " + thisBackend.localThread);
        }
        return thisBackend;
    }

    @SneakyThrows
    public static ThreadBackend attachToCurrentThread(ThreadProxy guestRef, ContainerReference containerReference) {
        try {
            if(containerReference == null) {
                VMLog.__assert(false, "should not happen containerReference == null, primeThread="+guestRef.getClass()+", cl="+guestRef.getClass().getClassLoader());
            }
            ThreadBackend thisBackend = new ThreadBackend();
            thisBackend.isThreadStartedByGuest = false; // not started from guest Thread.start()
            thisBackend.guestThreadHandler = guestRef;
            thisBackend.containerReference = containerReference;
            if (thisBackend.containerReference.dereference().shuttingDown()) {
                throw new Interrupt();
            }
            GuestThreadState currentState = GuestThreadState.attachToCurrentThreadState(thisBackend);
            thisBackend.localThread = currentState.getThread();
            if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Attached ThreadBackend to current " + thisBackend.localThread);
            }
            return thisBackend;
        } catch (Interrupt t) {
            throw t;
        } catch (Throwable t) {
            VMLog.__assert(false, t);
            return null;
        }
    }

    // detaches this backend from the current thread's guest state
    private void detachCurrentGuestThreadFromHost() {
        // A null handler marks a finished detach, so repeat calls do nothing.
        if (guestThreadHandler == null) {
            return; // already detached
        }
        // check that we are detaching a valid backend/thread
        Thread currentThread = Thread.currentThread();
        // Detaching must happen on the backend's own thread, because GuestThreadState works on the
        // current thread's state.
        if (this.localThread != currentThread) {
            if (IS_DEBUG) {
                VMLog.__assert(false, "detachCurrentGuestThreadFromHost called on non-current-thread");
            }
            return;
        }
        // drop the reference to the guest thread
        this.guestThreadHandler = null;
        GuestThreadState.detachFromCurrentThreadState(this);
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "Detached running ThreadBackend from " + Thread.currentThread());
        }
    }

    /**
     * Host Thread.blockedOn is called reflectively. Whether it is static decides the receiver used
     * in blockedOn below.
     */
    private static final MethodAccess BLOCKED_ON = new MethodAccess(BuiltInSelfTest.THREADING, "java/lang/Thread.blockedOn(Lsun/nio/ch/Interruptible;)V");

    private static final boolean IS_BLOCKED_ON_STATIC = BLOCKED_ON.isStatic();
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    private static final LogCategory LOG_CATEGORY = LogCategory.THREAD_BACKEND;

    /**
     * Cache for Thread.stop0, looked up on the first non-ThreadDeath stop. Racing threads may each
     * look it up, but they store equivalent Method objects.
     */
    private static volatile Method NATIVE_STOP_METHOD;

    /**
     * Stored even before the thread starts. It is applied by start(), or at once by
     * setGuestPriority for guest-started threads.
     */
    private int guestPriority = 1;

    private boolean isThreadStartedByGuest;

    private ThreadProxy guestThreadHandler;
    private Thread localThread;
    private ContainerReference containerReference;

    /**
     * Set when run() catches Interrupt from guest code.
     */
    private boolean vmInterrupted;

    private ThreadBackend() {
    }

    @Override
    public void run() {
        try {
            GuestThreadState currentState = GuestThreadState.currentThreadState();
            // Guest code runs only when the current thread's state names this backend as running.
            // The early return still passes through the finally block.
            if (currentState.getRunningThreadBackend() != this) {
                VMLog.__assert(false, "ThreadBackend.run() has been called by non-JVM code");
                return;
            }
            ThreadProxy guestRef = this.guestThreadHandler;
            if (guestRef == null) {
                VMLog.__assert(false, "shouldn't happen");
            }

            guestRef.invokeRun();
        } catch (Interrupt t) {
            // Interrupt ends the thread quietly, recording only the flag. Other throwables are
            // logged only in debug mode.
            setVmInterrupted(true);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.warn(LOG_CATEGORY, t);
            }
        } finally {
            // The container can already be gone at thread end. In that case priority cleanup is
            // skipped, but detaching still happens.
            if (this.containerReference.dereference() != null) {
                this.containerReference.dereference()
                        .getThreadPriorityControl().unsetGuestThreadPriority(this);
            }
            detachCurrentGuestThreadFromHost();
        }
    }

    public long getId() {
        return localThread.getId();
    }

    public boolean isThreadStartedByGuest() {
        return isThreadStartedByGuest;
    }

    public static ThreadProxy currentGuestThread() {
        ThreadBackend backend = GuestThreadState.currentThreadBackend();
        return backend != null ? backend.guestThreadHandler : null;
    }

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    public static boolean holdsLock(Object object) {
        return Thread.holdsLock(object);
    }

    public static void sleep(long millis, int nanos) throws InterruptedException {
        Thread.sleep(millis, nanos);
    }

    public static void yield() {
        Thread.yield();
    }

    public void start() {
        // set priority before starting the host thread
        addActiveThreadCount();
        enforceThreadPriority();
        this.localThread.start();
    }

    private void addActiveThreadCount() {
        ThreadImpl tbean = this.containerReference.dereference().getThreadMXBean();
        tbean.addActiveThreadCount(this);
    }

    public void stop(Throwable t) {
        // only threads started by the guest can be stopped
        if (!isThreadStartedByGuest) {
            throw new UnsupportedOperationException();
        }

        // ThreadDeath uses the public host stop. Any other throwable goes through the private
        // native stop0, so it is raised in the target thread as is.
        if (t instanceof ThreadDeath) {
            localThread.stop();
            return;
        }
        try {
            Method stopMethod = NATIVE_STOP_METHOD;
            if (stopMethod == null) {
                stopMethod = Thread.class.getDeclaredMethod("stop0", Object.class);
                stopMethod.setAccessible(true);
                NATIVE_STOP_METHOD = stopMethod;
            }
            stopMethod.invoke(localThread, t);
        } catch (Exception e) {
            // Reflection failures are only reported through an assertion. The caller gets no
            // exception.
            VMLog.__assert(false, e);
        }
    }

    private void enforceThreadPriority() {
        this.containerReference.dereference().getThreadPriorityControl()
                .setGuestThreadPriority(this, guestPriority);
    }

    /**
     * Daemon, suspend and resume requests on attached threads are ignored without any error.
     */
    public void setDaemon(boolean d) {
        if (isThreadStartedByGuest) {
            this.localThread.setDaemon(d);
        }
    }

    public void suspend() {
        if (isThreadStartedByGuest) {
            this.localThread.suspend();
        }
    }

    public void resume() {
        if (isThreadStartedByGuest) {
            this.localThread.resume();
        }
    }

    public StackTraceElement[] getStackTraceForGuest() {
        // The raw host stack is passed through ThrowableBackend so the guest receives frames in
        // its own form.
        return ThrowableBackend.getBackend().decodeStackTraceForGuest(localThread.getStackTrace());
    }

    public final boolean isHostInterrupted(boolean clear) {
        boolean wasInterrupted;
        // clear = true uses Thread.interrupted, which tests and clears the calling thread's flag.
        // clear = false reads localThread's flag without clearing it.
        if (clear) {
            wasInterrupted = Thread.interrupted();
        } else {
            wasInterrupted = localThread.isInterrupted();
        }
        return wasInterrupted;
    }

    public synchronized boolean interrupt() {
        Thread t;
        (t = this.localThread).interrupt();
        // Reports the host flag read right after interrupting, which the target may already have
        // cleared.
        return t.isInterrupted();
    }

    public boolean isAlive() {
        return localThread.isAlive();
    }

    public void blockedOn(final InterruptibleCallBack interruptibleCallBack) {
        Interruptible intr = null;
        // A null callback passes a null Interruptible on to blockedOn. Otherwise the wrapper
        // ignores its Thread argument and runs the callback.
        if (interruptibleCallBack != null) {
            intr = new Interruptible() {
                @Override
                public void interrupt(Thread t) {
                    interruptibleCallBack.callback();
                }
            };
        }

        if (IS_BLOCKED_ON_STATIC) {
            BLOCKED_ON.invoke(null, intr);
        } else {
            BLOCKED_ON.invoke(this.localThread, intr);
        }
    }

    public String getStateName() {
        return localThread.getState().name();
    }

    public void updateGuestThreadNameInHost(String guestName) {
        // Only threads created as HostThread carry a guest name. Other attached threads are left
        // unchanged.
        if (localThread instanceof HostThread) {
            ((HostThread) localThread).setGuestThreadName(guestName);
        }

    }

    public boolean isVmInterrupted() {
        return vmInterrupted;
    }

    public void setVmInterrupted(boolean vmInterrupted) {
        this.vmInterrupted = vmInterrupted;
    }

    public int getGuestPriority() {
        return guestPriority;
    }

    public void setGuestPriority(int priority) {
        // Setting the same value again does no work and skips any container priority call.
        if (priority == guestPriority) {
            return;
        }
        guestPriority = priority;
        // keep track of the last priority set even if it is only applied on start()
        if (isThreadStartedByGuest) {
            enforceThreadPriority();
        }
    }

    public ContainerReference getContainerReference() {
        return this.containerReference;
    }

    public Thread getLocalThread() {
        return localThread;
    }

    public boolean isSystemThread() {
        // A thread group with no parent is the top-level system group. Thread.getThreadGroup
        // returns null once a thread has died, so call this only while the thread is alive.
        return getLocalThread().getThreadGroup().getParent() == null;
    }

}
