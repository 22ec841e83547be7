package java.lang;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.security.AccessControlContext;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.VC;
import valvirel.handle.harmony.lang.RuntimePermissionCollection;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.NeverCatchException;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.lang.ThreadProxy;

import sun.misc.Contended;
import sun.nio.ch.Interruptible;
import sun.reflect.CallerSensitive;
import sun.security.util.SecurityConstants;

/**
 * A {@code Thread} is a concurrent unit of execution within a program.
 *
 * @see Runnable
 * @see java.lang.ThreadGroup
 * @see java.lang.ThreadLocal
 */
public class Thread implements Runnable {

    public interface UncaughtExceptionHandler {
        void uncaughtException(Thread t, Throwable e);
    }

    @Inaccessible
    private static final boolean IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");//$NON-NLS-1$

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Inaccessible
    private static final MethodAccess<Void> INTERRUPT = BootInfo.getJRE().isJava7Plus() ?
            new MethodAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Interruptible.interrupt(Ljava/lang/Thread;)V") : //$NON-NLS-1$
            new MethodAccess(BuiltInSelfTest.REFLECTION, "sun/nio/ch/Interruptible.interrupt()V");//$NON-NLS-1$

    @Inaccessible
    private static LinkedList<Thread> globalThreadList;

    @Inaccessible
    public final ThreadBackend attachedBackend;

    @Inaccessible
    private static Thread destroyJavaVMThread;

    /*
     * Proxy handed to the thread backend; it calls back into the run logic of
     * the guest Thread object.
     */
    @Inaccessible
    static class ThreadHandler implements ThreadProxy {

        Thread thread_obj;

        ThreadHandler(Thread t) {
            // The assert only reports a null thread; the handler is still created with it.
            if (t == null) {
                VMLog.__assert(false, "when creating a ThreadHandler, Thread cannot be null");
            }
            this.thread_obj = t;
        }

        @Override
        public void invokeRun() throws Throwable {
            thread_obj.invokeRun();
        }
    }

    @KeepClassMember
    @Inaccessible
    public static void __init_class() {
        // Runs once; the non-null system group marks that setup has already happened. The private
        // current-thread constructor may call this lazily.
        if (systemThreadGroup != null) {
            return;
        }
        // globalThreadList must exist before any constructor that synchronizes on it, or start(),
        // runs.
        globalThreadList = new LinkedList<Thread>();

        // system thread group
        systemThreadGroup = new ThreadGroup();

        // The main group is a child of the system group, so walking up parents from any guest
        // thread ends at the system group.
        mainThreadGroup = new ThreadGroup(systemThreadGroup, "main"); //$NON-NLS-1$

        new Interrupt();
        // Any InterruptedException from this one-millisecond sleep is swallowed so class setup
        // always completes.
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {

        }

    }

    @Inaccessible
    private boolean destroyed = false;
    @Inaccessible
    private volatile boolean dead = false;
    @Inaccessible
    private boolean isMainThread = false;

    // thread count
    @Inaccessible
    private static int threadNumber = 0;

    /**
     * Synchronized so that concurrent constructors never hand out the same number. The first
     * unnamed thread is called "Thread-0", the next "Thread-1".
     */
    @Inaccessible
    private static synchronized int nextThreadNum() {
        return threadNumber++;
    }

    /**
     * Constant holding highest thread priority.
     */
    public static final int MAX_PRIORITY = 10;

    /**
     * Constant holding lowest thread priority.
     */
    public static final int MIN_PRIORITY = 1;

    /**
     * The normal (default) priority of a {@code Thread}.
     */
    public static final int NORM_PRIORITY = 5;

    /*
     * The group of this thread
     */
    ThreadGroup group;

    /*
     * The context ClassLoader for this thread
     */
    private ClassLoader contextClassLoader;

    @Inaccessible
    private boolean daemon;

    /*
     * Name of this Thread
     */
    @Inaccessible
    private String name;

    @Inaccessible
    private int priority;

    @Inaccessible
    private long stackSize;

    @Inaccessible
    volatile boolean started = false;

    /*
     * The Runnable executed by run(), may be null
     */
    public Runnable target;

    @Inaccessible
    private UncaughtExceptionHandler exceptionHandler = null;

    @Inaccessible
    private static UncaughtExceptionHandler defaultExceptionHandler;

    /*
     * Guards start, daemon, context class loader and stop state changes.
     */
    Object lock = new Object();

    @Inaccessible
    private static final String THREAD = "Thread-"; //$NON-NLS-1$

    @Inaccessible
    public static ThreadGroup systemThreadGroup;

    @Inaccessible
    static ThreadGroup mainThreadGroup;

    @Inaccessible
    ThreadLocal.ThreadLocalMap localValues; // The ThreadLocal values (Map) for this thread

    ThreadLocal.ThreadLocalMap threadLocals;
    ThreadLocal.ThreadLocalMap inheritableThreadLocals;

    public AccessControlContext inheritedAccessControlContext;

    volatile Object parkBlocker;

    @Inaccessible
    private Object blockerLock = new Object();

    @Inaccessible
    private volatile Interruptible blocker;

    // thread id for java 8
    private long tid;

    // thread unique id for java 8
    private long uniqueId;

    /**
     * The three thread-local random fields share one contention group, so they sit together and
     * apart from the other fields.
     */
    @Contended("tlr")
    long threadLocalRandomSeed;

    @Contended("tlr")
    int threadLocalRandomProbe;

    @Contended("tlr")
    int threadLocalRandomSecondarySeed;

    /**
     * Constructs a new {@code Thread} with no {@code Runnable} object and a
     * newly generated name. The new {@code Thread} will belong to the same
     * {@code ThreadGroup} as the {@code Thread} calling this constructor.
     *
     */
    public Thread() {
        this(null, null, THREAD + nextThreadNum(), 0);
    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object and a
     * newly generated name. The new {@code Thread} will belong to the same
     * {@code ThreadGroup} as the {@code Thread} calling this constructor.
     *
     * @param runnable a {@code Runnable} whose method <code>run</code> will be
     *            executed by the new {@code Thread}
     *
     * @see Runnable
     * @see Runnable#run()
     */
    public Thread(Runnable runnable) {
        this(null, runnable, THREAD + nextThreadNum(), 0);
    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object and name
     * provided. The new {@code Thread} will belong to the same {@code
     * ThreadGroup} as the {@code Thread} calling this constructor.
     *
     * @param runnable a {@code Runnable} whose method <code>run</code> will be
     *            executed by the new {@code Thread}
     * @param threadName the name for the {@code Thread} being created
     *
     * @see Runnable
     * @see Runnable#run()
     */
    public Thread(Runnable runnable, String threadName) {
        this(null, runnable, threadName, 0);
    }

    /**
     * Constructs a new {@code Thread} with no {@code Runnable} object and the
     * name provided. The new {@code Thread} will belong to the same {@code
     * ThreadGroup} as the {@code Thread} calling this constructor.
     *
     * @param threadName the name for the {@code Thread} being created
     *
     * @see Runnable
     * @see Runnable#run()
     */
    public Thread(String threadName) {
        this(null, null, threadName, 0);
    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object provided
     * and a newly generated name. The new {@code Thread} will belong to the
     * {@code ThreadGroup} passed as parameter.
     *
     * @param group {@code ThreadGroup} to which the new {@code Thread} will
     *            belong
     * @param runnable a {@code Runnable} whose method <code>run</code> will be
     *            executed by the new {@code Thread}
     * @throws SecurityException if <code>group.checkAccess()</code> fails with a
     *             SecurityException
     * @throws IllegalThreadStateException if <code>group.destroy()</code> has
     *             already been done
     *
     * @see Runnable
     * @see Runnable#run()
     * @see java.lang.SecurityException
     * @see java.lang.SecurityManager
     */
    public Thread(ThreadGroup group, Runnable runnable) {
        this(group, runnable, THREAD + nextThreadNum(), 0);
    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object and name
     * provided. The new {@code Thread} will belong to the {@code ThreadGroup}
     * passed as parameter.
     *
     * @param group {@code ThreadGroup} to which the new {@code Thread} will
     *            belong
     * @param runnable a {@code Runnable} whose method <code>run</code> will be
     *            executed by the new {@code Thread}
     * @param threadName the name for the {@code Thread} being created
     * @throws SecurityException if <code>group.checkAccess()</code> fails with a
     *             SecurityException
     * @throws IllegalThreadStateException if <code>group.destroy()</code> has
     *             already been done
     *
     * @see Runnable
     * @see Runnable#run()
     * @see java.lang.SecurityException
     * @see java.lang.SecurityManager
     */
    public Thread(ThreadGroup group, Runnable runnable, String threadName) {
        this(group, runnable, threadName, 0);
    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object and a
     * newly generated name, and stores the given
     * {@code AccessControlContext} as its inherited context.
     *
     * @param runnable
     * @param acc {@code AccessControlContext}
     */
    Thread(Runnable runnable, AccessControlContext acc) {
        this(runnable);
        setAccessControlContext(acc);
    }

    /**
     * Wraps a host thread that has no guest Thread yet. It is marked started and daemon, uses the
     * system class loader, and joins the system or main group depending on the backend.
     */
    private Thread(boolean forCurrentThread, String guestName) {
        if (forCurrentThread) {
            daemon = true;
            started = true;
            priority = NORM_PRIORITY;
            contextClassLoader = ClassLoader.systemClassLoader;
            attachedBackend = ThreadBackend.attachToCurrentThread(
                    new ThreadHandler(this),VC.getContainerReference());
            if (systemThreadGroup == null) {
                __init_class();
            }
            if (attachedBackend.isSystemThread()) {
                group = systemThreadGroup;
            } else {
                group = mainThreadGroup;
            }
            setName0(guestName);
            group.add(this);
            if (BootInfo.getJRE().isJava8Plus()) {
                tid = attachedBackend.getId();
                uniqueId = tid;
            }
        } else {
            // Only the true form is supported; anything else fails.
            BuiltInSelfTest.REFLECTION.failIfEnabled("invalid thread state");
            throw new IllegalThreadStateException("invalid thread state");
        }
    }

    /**
     * Used for threads the VM creates itself, such as DestroyJavaVM. It synchronizes on
     * globalThreadList, so __init_class() must have run first or this throws a
     * NullPointerException.
     */
    public Thread(boolean isMainThread, boolean addToList, String name) {
        synchronized (globalThreadList) {
            // The flag is only ever raised here, never cleared.
            if (isMainThread) {
                this.isMainThread = isMainThread;
            }
            started = true;
            group = mainThreadGroup;
            VMLog.__assert(group != null, "group can't be null"); //$NON-NLS-1$
            daemon = false;
            contextClassLoader = ClassLoader.systemClassLoader;
            priority = NORM_PRIORITY;
            group.add(this);
            attachedBackend = ThreadBackend.attachToPrime(
                    new ThreadHandler(this), priority, VC.getContainerReference());
            setName0(name);
            // Inserted at the head of the list, the same way start() inserts threads.
            if (addToList) {
                globalThreadList.addFirst(this);
            }
        }
        if (BootInfo.getJRE().isJava8Plus()) {
            tid = attachedBackend.getId();
            uniqueId = tid;
        }

    }

    /**
     * Constructs a new {@code Thread} with the {@code Runnable} object, the
     * given name and belonging to the {@code ThreadGroup} passed as parameter.
     *
     * @param group {@code ThreadGroup} to which the new {@code Thread} will
     *            belong
     * @param target a {@code Runnable} whose method <code>run</code> will be
     *            executed by the new {@code Thread}
     * @param name the name for the {@code Thread} being created
     * @param stackSize a stack size for the new {@code Thread}. This has a
     *            highly platform-dependent interpretation. It may even be
     *            ignored completely.
     * @throws SecurityException if <code>group.checkAccess()</code> fails with a
     *             SecurityException
     * @throws IllegalThreadStateException if <code>group.destroy()</code> has
     *             already been done
     *
     * @see Runnable
     * @see Runnable#run()
     * @see java.lang.SecurityException
     * @see java.lang.SecurityManager
     */
    @SuppressWarnings("nls")
    public Thread(ThreadGroup group, Runnable target, String name,
            long stackSize) {
        Thread currentThread = currentThread();
        SecurityManager sm = System.getSecurityManager();
        ThreadGroup threadGroup = null;
        // Group choice, in priority order: an explicit group (access-checked when a security
        // manager exists), then the security manager's group, then the creating thread's group,
        // and mainThreadGroup only when there is no current thread.
        if (group != null) {
            // Security Check
            if (sm != null) {
                sm.checkAccess(group);
            }
            threadGroup = group;
        } else {
            // Use SecurityManager's ThreadGroup if set, otherwise
            // the ThreadGroup of the spawning thread is used
            if (sm != null) {
                threadGroup = sm.getThreadGroup();
            }
        }
        if (threadGroup == null) {
            threadGroup = currentThread != null ? currentThread.group
                    : mainThreadGroup;
        }
        // A destroyed group cannot take new threads.
        if (threadGroup.isDestroyed()) {
            throw new IllegalThreadStateException();
        }
        // Checked before the idle count is raised, so a null name leaves the group untouched.
        if (name == null) {
            throw new NullPointerException("name cannot be null");
        }
        // The idle count is raised before the backend is attached; if attaching fails, the catch
        // below lowers it again.
        threadGroup.addIdleThreadCount();
        this.group = threadGroup;
        VMLog.__assert(this.group != null, "group cannot be null"); //$NON-NLS-1$

        // Daemon status set from currentThread.
        this.daemon = currentThread != null ? currentThread.daemon : false;

        if (currentThread != null) {
            // With a security manager present, the field is read directly so the new thread does
            // not trigger the getter's caller-sensitive permission check.
            if (sm == null) {
                this.contextClassLoader = currentThread
                        .getContextClassLoader();
            } else {
                this.contextClassLoader = currentThread.contextClassLoader;
            }
        } else {
            // we should never get here as we always define currentThread as a
            // thread but in case this happens default to the system
            // class loader
            VMLog.__assert(false, "this shouldn't happen");
            this.contextClassLoader = ClassLoader.systemClassLoader;
        }
        this.target = target;
        this.stackSize = stackSize;
        // inherit the current thread's priority, otherwise use normal priority
        this.priority = currentThread != null ? currentThread.priority
                : NORM_PRIORITY;

        if (currentThread.inheritableThreadLocals != null) {
            // if there are any inheritableThreadLocals, use them in the child
            this.inheritableThreadLocals = ThreadLocal
                    .createInheritedMap(currentThread.inheritableThreadLocals);
        }

        ThreadBackend backend = null;
        try {
            backend = ThreadBackend.attachToPrime(new ThreadHandler(this), priority, VC.getContainerReference());
        } catch (Throwable t) {
            threadGroup.removeIdleThreadCount(this);
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            VMLog.__assert(false, t);
            return;
        } finally {
            this.attachedBackend = backend;
        }

        // sets the name of the underlying thread in host
        setName0(name);
        // tid and uniqueId are only filled from the backend id on Java 8 and later; otherwise they
        // stay 0.
        if (BootInfo.getJRE().isJava8Plus()) {
            tid = attachedBackend.getId();
            uniqueId = tid;
        }
    }

    /**
     * Constructs a new {@code Thread} with no {@code Runnable} object, the
     * given name and belonging to the {@code ThreadGroup} passed as parameter.
     *
     * @param group {@code ThreadGroup} to which the new {@code Thread} will
     *            belong
     * @param name the name for the {@code Thread} being created
     * @throws SecurityException if <code>group.checkAccess()</code> fails with a
     *             SecurityException
     * @throws IllegalThreadStateException if <code>group.destroy()</code> has
     *             already been done
     *
     * @see Runnable
     * @see Runnable#run()
     * @see java.lang.SecurityException
     * @see java.lang.SecurityManager
     */
    public Thread(ThreadGroup group, String name) {
        this(group, null, name, 0);
    }

    /**
     * Returns the number of {@code Thread}s in the running state in the {@code
     * ThreadGroup} of the current thread.
     *
     * @return the number of {@code Thread}s in the running state in the {@code
     *         ThreadGroup} of the current thread.
     */
    public static int activeCount() {
        return currentThread().group.activeCount();
    }

    /**
     * Returns the currently executing thread.
     *
     * @return the currently executing {@code Thread}.
     */
    public static Thread currentThread() {
        // The fast path applies when the backend already knows a guest handler for the calling
        // host thread; otherwise a new Thread object is built for it.
        ThreadHandler handler = (ThreadHandler)ThreadBackend.currentGuestThread();
        if (handler != null) {
            return handler.thread_obj;
        }
        return currentThreadSlow();
    }

    @Inaccessible
    private static Thread currentThreadSlow() {
        return new Thread(true, ThreadBackend.getCurrentThreadName());
    }

    /**
     * Prints a stack trace of the current thread, also to the host console if
     * console copying is enabled.
     */
    public static void dumpStack() {
        if (ConsoleBackend.isCopyToHost()) {
            ConsoleBackend.dumpStackFromGuest();
        }
        if (System.err != null) {
            new Exception("Stack trace").printStackTrace(); //$NON-NLS-1$
        }
    }

    /**
     * Copies the active threads of the current thread's {@code ThreadGroup}
     * into the given array.
     *
     * @param threads array into which the threads are copied
     * @return the number of threads copied
     */
    public static int enumerate(Thread[] threads) {
        return currentThread().group.enumerate(threads);
    }

    /**
     * Returns whether the current thread holds the monitor of the given object.
     *
     * @param object the object to test
     * @return {@code true} if the monitor is held by the current thread
     * @throws NullPointerException if {@code object} is null
     */
    public static boolean holdsLock(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return ThreadBackend.holdsLock(object);
    }

    /**
     * Causes the current thread to sleep for the given number of milliseconds.
     *
     * @param time the time to sleep, in milliseconds
     * @throws InterruptedException if the current thread has been interrupted
     */
    public static void sleep(long time) throws InterruptedException {
        sleep(time, 0);
    }

    /**
     * Causes the current thread to sleep for the given number of milliseconds
     * and nanoseconds.
     *
     * @param millis the time to sleep, in milliseconds
     * @param nanos additional nanoseconds, in {@code 0..999999}
     * @throws InterruptedException if the current thread has been interrupted
     * @throws IllegalArgumentException if an argument is out of range
     */
    public static void sleep(long millis, int nanos) throws InterruptedException {
        // The deserialization access check runs before the arguments are range-checked.
        DeserialHandle.checkAccess("java.lang.Thread.sleep()", DeserialAccessController.isSleepAllowed(millis));
        // Valid ranges are millis >= 0 and nanos 0..999999 inclusive; anything else throws
        // IllegalArgumentException.
        if (millis >= 0 && nanos >= 0 && nanos <= 999999) {
            ThreadBackend.sleep(millis, nanos);
            return;
        }
        throw new IllegalArgumentException("Arguments don't match the expected range!"); //$NON-NLS-1$
    }

    /**
     * Hints that the current thread may give up the processor.
     */
    public static void yield() {
        ThreadBackend.yield();
    }

    /**
     * Checks whether the calling thread may modify this {@code Thread}, using
     * the installed {@code SecurityManager} if any.
     *
     * @throws SecurityException if access is denied
     * @see java.lang.SecurityManager
     * @see java.lang.SecurityManager#checkAccess
     */
    public final void checkAccess() {
        SecurityManager currentManager = System.getSecurityManager();
        if (null != currentManager) {
            currentManager.checkAccess(this);
        }
    }

    /**
     * Returns the number of stack frames in this thread. This implementation
     * always returns 0.
     *
     * @return Number of stack frames
     * @deprecated The results of this call were never well defined. To make
     *             things worse, it would depend on whether the Thread was
     *             suspended or not, and suspend was deprecated too.
     */
    @Deprecated
    public int countStackFrames() {
        return 0;
    }

    /**
     * Destroy this {@code Thread}, without any cleanup. (This method is not
     * implemented.)
     *
     * @deprecated This method always throws a {@link NoSuchMethodError}.
     */
    @Deprecated
    public void destroy() {
        throw new NoSuchMethodError();
    }

    /**
     * Returns a map of the stack traces for all living threads.
     *
     * @return a {@link java.util.Map} where the keys are {@link Thread}s and
     *         the values are arrays of {@link StackTraceElement}s.
     */
    public static Map<Thread, StackTraceElement[]> getAllStackTraces() {
        SecurityManager smanager = System.getSecurityManager();
        if (smanager != null) {
            smanager.checkPermission(
                    RuntimePermissionCollection.GET_STACK_TRACE_PERMISSION);
            smanager.checkPermission(
                    RuntimePermissionCollection.
                        MODIFY_THREAD_GROUP_PERMISSION
                    );
        }
        // Find the root ThreadGroup to obtain the set of all living Threads
        ThreadGroup root = new ThreadGroup(
                        Thread.currentThread().getThreadGroup(),
                        "Temporary"
                    ); //$NON-NLS-1$
        ThreadGroup parent = root.getParent();
        root.destroy();
        while (parent != null) {
            root = parent;
            parent = parent.getParent();
        }

        // One extra slot lets a full array be detected. If enumerate fills every slot the list may
        // have been cut short, so the size is doubled and the pass repeated; for example, 7 active
        // threads give an array of 8, and if 8 come back the retry uses 16.
        int count = root.activeCount() + 1;
        Thread[] threads;
        int actual;
        while (true) {
            threads = new Thread[count];
            actual = root.enumerate(threads);
            if (actual == count) {
                count = 2 * count;
                continue;
            }
            break;
        }
        Map<Thread, StackTraceElement[]> result = new HashMap<Thread, StackTraceElement[]>(actual + 1);
        for (int i = 0; i < actual; i++) {
            StackTraceElement[] ste = threads[i].getStackTrace();
            // Threads that are not started or are already dead return an empty trace and are left
            // out of the map.
            if (ste.length != 0) {
                result.put(threads[i], ste);
            }
        }
        return result;
    }

    /**
     * Returns the context {@code ClassLoader} for this {@code Thread}.
     *
     * @return ClassLoader The context {@code ClassLoader}
     * @see java.lang.ClassLoader
     * @see #setContextClassLoader(ClassLoader)
     */
    @CallerSensitive
    public ClassLoader getContextClassLoader() {
        // A null context loader is returned without any permission check.
        if (null == contextClassLoader) {
            return contextClassLoader;
        }
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            ClassLoader callerClassLoader = VMStack.getCallerClass(0)
                    .getClassLoader();
            // The permission is required only when the caller's loader is non-null, differs from
            // the context loader, and is not accepted by contextClassLoader.isAncestor.
            if (null != callerClassLoader
                    && callerClassLoader != contextClassLoader
                    && !contextClassLoader.isAncestor(callerClassLoader)) {
                sm.checkPermission(SecurityConstants.GET_CLASSLOADER_PERMISSION);
            }
        }
        return contextClassLoader;
    }

    /**
     * Returns the name of this {@code Thread}.
     *
     * @return the name of this {@code Thread}.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns this {@code Thread} 's priority.
     *
     * @return the current priority of this {@code Thread}.
     *
     * @see #checkAccess
     * @see #setPriority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Returns an array of {@link StackTraceElement} objects that represents
     * the current state of the stack of the Thread.
     *
     * @return The current stack trace for this {@code Thread}
     */
    public StackTraceElement[] getStackTrace() {
        // Reading another thread's stack needs permission; reading your own does not.
        if (currentThread() != this) {
            SecurityManager securityManager = System.getSecurityManager();
            if (null != securityManager) {
                securityManager.checkPermission(
                        RuntimePermissionCollection.GET_STACK_TRACE_PERMISSION);
            }
        }
        // A thread that is not started or already dead yields an empty array, never null.
        if (started && !dead) {
            return attachedBackend.getStackTraceForGuest();
        } else {
            return new StackTraceElement[0];
        }
    }

    /**
     * Returns the {@code ThreadGroup} to which this {@code Thread} belongs.
     *
     * @return the {@code ThreadGroup} of this {@code Thread}
     */
    public final ThreadGroup getThreadGroup() {
        return group;
    }

    /**
     * Returns the id of this thread as given by its backend.
     *
     * @return the id.
     */
    public long getId() {
        return attachedBackend.getId();
    }

    /**
     * Interrupts this {@code Thread}.
     *
     * @see #isInterrupted()
     * @see #interrupted()
     */
    public void interrupt() {
        // The access check applies only when interrupting another thread; a thread may always
        // interrupt itself.
        if (currentThread() != this) {
            checkAccess();
        }
        // Interrupting a thread that is not alive does nothing, and no interrupt flag is left set
        // for it.
        if (!isAlive()) {
            return;
        }
        // Holding blockerLock, the same lock blockedOn() takes, keeps the blocker from being
        // swapped between reading it and notifying it. The backend is interrupted first, then the
        // blocker.
        synchronized (blockerLock) {
            Interruptible b = blocker;
            if (b != null) {
                attachedBackend.interrupt();
                if (BootInfo.getJRE().isJava7Plus()) {
                    INTERRUPT.invoke(b, this);
                } else {
                    INTERRUPT.invoke(b);
                }
                // the registered blocker has been notified as well
                return;
            }
        }
        // no blocker registered
        attachedBackend.interrupt();
    }

    @Inaccessible
    void blockedOn(Interruptible b) {
        synchronized (blockerLock) {
            blocker = b;
        }
    }

    /**
     * Returns a boolean indicating whether the current Thread (
     * {@code Thread.currentThread()}) has a pending interrupt request (
     * {@code true}) or not ({@code false}). It also has the side effect of
     * clearing the flag.
     *
     * @return a boolean indicating the interrupted status
     * @see #interrupt
     * @see #isInterrupted
     */
    public static boolean interrupted() {
        return currentThread().attachedBackend.isHostInterrupted(true);
    }

    /**
     * Returns a boolean indicating whether the receiver has a pending interrupt
     * request ( {@code true}) or not ( {@code false})
     *
     * @return a boolean indicating the interrupted status
     * @see #interrupt
     * @see #interrupted
     */
    public boolean isInterrupted() {
        return attachedBackend.isHostInterrupted(false);
    }

    /**
     * Returns a boolean indicating whether this {@code Thread} is alive or not.
     *
     * @return {@code true} if this {@code Thread} is alive; {@code false}
     *         otherwise
     */
    public final boolean isAlive() {
        // DestroyJavaVM always reports itself alive.
        if (this == destroyJavaVMThread) {
            return true;
        }
        if (started) {
            return !dead;
        }

        return false;
    }

    /**
     * Returns a boolean indicating whether this {@code Thread} is a daemon
     * {@code Thread} or not
     *
     * @return {@code true} when this {@code Thread} is a daemon {@code Thread};
     *         {@code false} otherwise
     * @see #setDaemon
     */
    public final boolean isDaemon() {
        if (this == destroyJavaVMThread) {
            return false;
        }
        return daemon;
    }

    /**
     * Synchronized on this Thread because detach() signals death with notifyAll() on the same
     * monitor; wait() here releases it while blocked.
     */
    private synchronized void join0(long milliseconds, int nanos)
            throws InterruptedException {
        DeserialHandle.checkAccess("java.lang.Thread.join()");
        // Rounds the nanosecond part to whole milliseconds: 500000 ns or more adds a millisecond,
        // and any nonzero nanos with a zero millisecond count become 1 ms so they do not turn into
        // an unbounded wait. For example, join(3, 600000) waits 4 ms, join(3, 400000) waits 3 ms
        // and join(0, 1) waits 1 ms.
        if (nanos >= 500000 || (nanos != 0 && milliseconds == 0)) {
            milliseconds++;
        }
        if (milliseconds != 0) {
            long start = System.currentTimeMillis();
            long now = 0;
            // The remaining time is recomputed from the start time after every wakeup, so early or
            // spurious returns from wait() only shorten the next wait. The loop ends as soon as
            // detach() sets dead and calls notifyAll() on this monitor.
            while (isAlive() && (milliseconds - now > 0)) {
                wait(milliseconds - now);
                now = System.currentTimeMillis() - start;
            }
        } else {
            while (isAlive()) {
                wait(0);
            }
        }
        // Without a timeout, also wait for the backend thread to finish.
        if (milliseconds == 0) {
            while (attachedBackend.isAlive()) {
                wait(10);
            }
        }
    }

    /**
     * Waits until this {@code Thread} is no longer alive.
     *
     * @throws InterruptedException if any thread has interrupted the current
     *             thread. The <em>interrupted status</em> of the current thread
     *             is cleared when this exception is thrown.
     */
    public final void join() throws InterruptedException {
        join0(0, 0);
    }

    /**
     * Waits at most {@code milliseconds} for this {@code Thread} to die. A
     * timeout of {@code 0} means to wait forever.
     *
     * @param milliseconds the maximum time to wait, in milliseconds
     * @throws InterruptedException if Thread.currentThread().interrupt() was
     *             called in another thread during the wait period or if the
     *             current thread was interrupted while waiting for the lock to
     *             be released
     */
    public final synchronized void join(long milliseconds)
            throws InterruptedException {
        if (milliseconds >= 0) {
            join0(milliseconds, 0);
        } else {
            throw new IllegalArgumentException("timeout value is negative");
        }
    }

    /**
     * Waits at most {@code milliseconds + nanos} for this {@code Thread} to
     * die.
     *
     * @param milliseconds maximum time to wait, in milliseconds
     * @param nanos the fraction of a millisecond to wait, specified in
     *            nanoseconds
     * @throws IllegalArgumentException if {@code milliseconds < 0} or if
     *             {@code nanos} not in {@code 0..999999}.
     * @throws InterruptedException if Thread.currentThread().interrupt() was
     *             called in another thread during the wait period or if the
     *             current thread was interrupted while waiting for the lock to
     *             be released
     */
    public final synchronized void join(long milliseconds, int nanos)
            throws InterruptedException {
        if (milliseconds < 0 || nanos < 0 || nanos > 999999) {
            throw new IllegalArgumentException();
        }

        join0(milliseconds, nanos);
    }

    /**
     * Continues executing a suspended {@code Thread}.
     *
     * @deprecated The resumed Thread could deadlock when it
     *             tries to access a resource held by the thread that suspended
     *             it. resume() was only useful when used in combination
     *             with suspend().
     */
    @Deprecated
    public final void resume() {
        DeserialHandle.checkAccess("java.lang.Thread.resume()");
        checkAccess();
        // Resuming a thread that is not alive does nothing.
        if (isAlive()) {
            attachedBackend.resume();
        }
    }

    /**
     * If the receiver was created using a Runnable, run that object, else does
     * nothing
     *
     * @see java.lang.Runnable
     */
    @Override
    public void run() {
        if (target != null) {
            target.run();
        }
    }

    @Inaccessible
    final void invokeRun() throws Throwable {
        begin();
    }

    @Inaccessible
    final void begin() throws Throwable {
        // run() is skipped if the thread was already marked destroyed, for example by stop()
        // before it began running.
        try {
            createThreadHandlerNoTraps(this);
            if (!destroyed) {
                run();
                // in JNI mode the main thread is not detached here
                if (IS_JNI_MODE && isMainThread) {
                    return;
                }
            }
            detach(null);
        } catch (Throwable t) {
            // The dead check keeps detach from running a second time when it already completed its
            // cleanup and then threw.
            if (!dead) {
                detach(t);
            }
        }
    }

    @Inaccessible
    private ThreadHandler createThreadHandlerNoTraps(Thread thread) {
        return new ThreadHandler(thread);
    }

    /**
     * Sets the context {@code ClassLoader} for this {@code Thread} .
     *
     * @param cl ClassLoader The context {@code ClassLoader}
     * @throws SecurityException if the current thread doesn't have the
     *         setContextClassLoader RuntimePermission
     * @see java.lang.ClassLoader
     * @see #getContextClassLoader()
     * @see SecurityManager#checkPermission
     * @see RuntimePermission
     */
    public void setContextClassLoader(ClassLoader cl) {
        synchronized (lock) {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(RuntimePermissionCollection.
                        SET_CONTEXT_CLASS_LOADER_PERMISSION);
            }
            contextClassLoader = cl;
        }
    }

    /**
     * Marks this {@code Thread} as either a daemon {@code Thread} or a user
     * {@code Thread} . The VM exits when there are only daemon {@code Thread} s
     * running.
     *
     * @param isDaemon indicates whether the {@code Thread} should be daemon or
     *            not
     * @throws SecurityException if {@code checkAccess()} fails with a {@code
     *             SecurityException}
     * @throws IllegalThreadStateException if this {@code Thread} is alive
     * @see #isDaemon
     * @see #checkAccess
     */
    public final void setDaemon(boolean isDaemon) {
        synchronized (lock) {
            checkAccess();
            // Daemon status can only change before start or after death; a live thread throws.
            if (isAlive()) {
                throw new IllegalThreadStateException();
            }
            this.daemon = isDaemon;
            attachedBackend.setDaemon(isDaemon);
        }
    }

    /**
     * Sets the name of this {@code Thread} .
     *
     * @param threadName the new name for this {@code Thread}
     * @throws SecurityException if {@code checkAccess()} fails with a {@code
     *             SecurityException}
     * @see #getName
     * @see #checkAccess
     */
    public final void setName(String threadName) {
        checkAccess();
        setName0(threadName);
    }

    private void setName0(String threadName) {
        // toString() throws a NullPointerException on a null name before the backend is told
        // anything.
        name = threadName.toString();
        attachedBackend.updateGuestThreadNameInHost(threadName);
    }

    /**
     * Sets the priority of this {@code Thread} . Note that the final priority
     * set may not be the parameter that was passed - it will depend on the
     * receiver's {@code ThreadGroup}.
     *
     * @param priority new priority for this {@code Thread}. It must be
     *            within {@code MIN_PRIORITY} and {@code MAX_PRIORITY},
     *            inclusive
     * @throws IllegalArgumentException if the priority is out of range
     * @throws SecurityException if {@code checkAccess()} fails with a {@code
     *             SecurityException}
     * @see #getPriority
     * @see #checkAccess
     * @see ThreadGroup#getMaxPriority
     */
    public final void setPriority(int priority) {
        checkAccess();
        // The accepted range is MIN_PRIORITY..MAX_PRIORITY inclusive, and the value is then capped
        // at the group's maximum. For example, a request of 9 in a group whose maxPriority is 7
        // stores 7.
        if (priority <= MAX_PRIORITY && priority >= MIN_PRIORITY) {
            ThreadGroup g = group;
            this.priority = priority > g.maxPriority ? g.maxPriority : priority;

            // only threads started by the guest get their backend priority updated
            if (attachedBackend.isThreadStartedByGuest()) {
                attachedBackend.setGuestPriority(this.priority);
            }
        } else {
            throw new IllegalArgumentException("Wrong Thread priority value"); //$NON-NLS-1$
        }
    }

    /**
     * Starts the backend thread as a main thread without registering it with
     * its {@code ThreadGroup} or the global thread list.
     */
    @Inaccessible
    public void startNoTracking() {
        // Marks the thread started and main without adding it to its group or to globalThreadList,
        // so the exit check in detach() never sees it.
        started = true;
        isMainThread = true;
        attachedBackend.start();
    }

    /**
     * Causes this {@code Thread} to begin execution; the Java Virtual Machine
     * calls the {@code run} method of this {@code Thread} .
     * <p/>
     * The result is that two threads are running concurrently: the current
     * thread (which returns from the call to the {@code start} method) and the
     * other thread (which executes its {@code run} method).
     *
     * @throws IllegalThreadStateException if the thread was already started.
     * @see #run
     */
    public void start() {
        synchronized (lock) {
            // Thread already started?
            if (started) {
                throw new IllegalThreadStateException();
            }

            // Register this Thread with its ThreadGroup

            group.add(this);
            synchronized (globalThreadList) {
                globalThreadList.addFirst(this);
            }
            boolean success = false;
            try {
                // started is raised before the backend starts so that the new thread sees itself
                // as alive.
                started = true;
                attachedBackend.start();
                success = true;
            } finally {
                try {
                    // When the backend fails to start, all registration is rolled back and the
                    // original exception still propagates; errors during rollback are dropped.
                    if (!success) {
                        started = false;
                        group.removeFailedStart(this);
                        synchronized (globalThreadList) {
                            globalThreadList.remove(this);
                        }
                    }
                } catch (Throwable ignore) {
                    /*
                     * Doesn't matter if we fail in our cleanup, first throw is
                     * the one that should be presented to the user
                     */
                }
            }
        }
    }

    @Inaccessible
    void detach(Throwable uncaughtException) {
        // A VM interrupt, or an Interrupt thrown through the thread, skips all cleanup: the thread
        // is neither removed from its group nor marked dead, and no exit check runs.
        if (attachedBackend.isVmInterrupted() || uncaughtException instanceof Interrupt) {
            return;
        }
        // A NeverCatchException is neither logged nor passed to a handler, and it also suppresses
        // the System.exit at the end.
        if (uncaughtException != null && !((Object) uncaughtException instanceof NeverCatchException)) {
            VMLog.warn(LogCategory.THREAD_BACKEND, uncaughtException);
        }

        // Set under lock so that stop0() and this path agree on the flag; begin() skips run() once
        // it is set.
        synchronized (lock) {
            destroyed = true;
        }

        try {
            // If we have an exception that we need to deal with
            if (uncaughtException != null && !((Object) uncaughtException instanceof NeverCatchException)) {

                // Falls back to the ThreadGroup when no per-thread handler is set, so a null here
                // only happens if the group is null.
                UncaughtExceptionHandler unco = getUncaughtExceptionHandler();

                if (unco != null) {
                    unco.uncaughtException(this, uncaughtException);
                } else {
                    VMLog.__assert(false, "shouldn't happen");
                }
            }
        } finally {
            // Fire all thread cleanup activity
            if (group != null) {
                group.remove(this);
            }
            synchronized (this) {
                // Update the state
                dead = true;
                notifyAll();
            }
            try {
                // for multi thread access
                synchronized (globalThreadList) {
                    // check if main thread
                    // check for last thread alive
                    globalThreadList.remove(this);

                    // When the main thread ends, a DestroyJavaVM thread is created and put at the
                    // head of the global list. isAlive() always reports it alive and isDaemon()
                    // reports it non-daemon, so the loop below has to skip it explicitly or it
                    // would keep the VM from ever exiting.
                    if (isMainThread) {
                        destroyJavaVMThread = new Thread(false, true, "DestroyJavaVM");
                    }
                    Iterator<Thread> it = globalThreadList.iterator();
                    while (it.hasNext()) {
                        Thread t = it.next();

                        if (destroyJavaVMThread == null || t != destroyJavaVMThread) {
                            // Any live non-daemon thread left in the list means this thread was
                            // not the last one, so detach returns without exiting.
                            if (!t.isDaemon() && t.isAlive()) {
                                // another non-daemon thread is still alive,
                                // so the VM keeps running
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
            }
            // Reached when no other live non-daemon thread remains, or when the list check itself
            // threw. The exit status is 1 if this thread ended with an uncaught exception and 0
            // otherwise.
            if (!((Object) uncaughtException instanceof NeverCatchException)) {
                System.exit(uncaughtException != null ? 1 : 0);
            }
        }
    }

    /**
     * Represents the current lifecycle state of a {@code Thread}. There can
     * only be one state at a time.
     *
     * @see Thread#getState()
     */
    public enum State {
        /**
         * The initial state of a {@code Thread} that has not yet started.
         */
        NEW,
        /**
         * The state of a {@code Thread} that is running or ready to run.
         */
        RUNNABLE,
        /**
         * The state of a {@code Thread} that is waiting to enter a
         * synchronization block/method or waiting to re-enter a synchronization
         * block/method after calling {@code Object.wait()}.
         */
        BLOCKED,
        /**
         * The state of a {@code Thread} that is waiting for another {@code
         * Thread} to perform an action. A {@code Thread} enters this state when
         * it calls one of the following methods:
         * <ul>
         * <li>{@code Object.wait()} with no timeout</li>
         * <li>{@code Thread.join()} with no timeout</li>
         * <li>{@code LockSupport.park()}</li>
         * </ul>
         */
        WAITING,
        /**
         * The state of a {@code Thread} that is waiting for another {@code
         * Thread} to perform an action for up to a stipulated amount of time.
         * A {@code Thread} enters this state when it calls one of the following
         * methods:
         * <ul>
         * <li>{@code Thread.sleep()}</li>
         * <li>{@code Object.wait()} with timeout</li>
         * <li>{@code Thread.join()} with timeout</li>
         * <li>{@code LockSupport.parkNanos()}</li>
         * <li>{@code LockSupport.parkUntil()}</li>
         * </ul>
         */
        TIMED_WAITING,
        /**
         * The state of a {@code Thread} that has exited.
         */
        TERMINATED
    }

    /**
     * Gets the lifecycle state of this {@code Thread}. The method is used for
     * monitoring purposes and does not provide synchronization control.
     *
     * @return the state of the thread.
     * @see Thread.State
     */
    public State getState() {
        // dead takes priority over whatever the backend reports.
        if (dead) {
            return State.TERMINATED;
        }
        String desc = attachedBackend.getStateName();
        // The backend's state name must match an enum constant exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        return Enum.valueOf(State.class, desc);
    }

    /**
     * @see #stop()
     * @deprecated This operation is inherently unsafe as it causes this {@code Thread} to stop with a {@code
     * ThreadDeath} throwable. The stop() method is also inherently unsafe because it unlocks all monitors
     * previously locked by this thread.
     * Prefer to signal a {@code Thread} to stop itself rather than use this method.
     */
    @Deprecated
    public final void stop() {
        stop0(new ThreadDeath());
    }

    /**
     * This operation is inherently unsafe as it causes this {@code Thread} to stop with the {@code
     * Throwable} argument.
     * Prefer, to signal a {@code Thread} to stop itself rather than use this method.
     *
     * @param throwable
     *          Throwable to throw in this {@code Thread}
     * @see #stop()
     * @deprecated unsafe and unsupported since Java 8
     */
    @Deprecated
    public final void stop(Throwable throwable) {
        // From Java 8 on, stopping a thread with an arbitrary Throwable always throws
        // UnsupportedOperationException.
        if (BootInfo.getJRE().isJava8Plus()) {
            throw new UnsupportedOperationException();
        }
        stop0(throwable);
    }

    private void stop0(Throwable throwable) {
        DeserialHandle.checkAccess("java.lang.Thread.stop()");
        SecurityManager smngr = System.getSecurityManager();
        if (smngr != null) {
            smngr.checkAccess(this);
            // A thread stopping itself with ThreadDeath only needs checkAccess; every other case
            // also needs the stop-thread permission.
            if (currentThread() != this || !(throwable instanceof ThreadDeath)) {
                smngr.checkPermission(
                        RuntimePermissionCollection.STOP_THREAD_PERMISSION);
            }
        }

        // The null check comes after the security checks, so an unpermitted caller gets a
        // SecurityException rather than a NullPointerException.
        if (throwable == null) {
            throw new NullPointerException("The argument is null!");
        }
        synchronized (lock) {

            if (isAlive()) {
                attachedBackend.stop(throwable);
            }

            // destroyed is set even when the thread is not alive, so a thread stopped before start
            // never calls run().
            destroyed = true;
        }
    }

    /**
     * This method attempts to suspend the execution of a thread.
     *
     * @deprecated prone to deadlocks with {@link #resume()}
     */
    @Deprecated
    public final void suspend() {
        DeserialHandle.checkAccess("java.lang.Thread.suspend()");
        // Unlike resume(), this calls the backend even when the thread is not alive.
        checkAccess();
        attachedBackend.suspend();
    }

    /**
     * Returns the string representation of this {@code Thread}.
     *
     * @return the string representation of this {@code Thread}.
     */
    @Override
    public String toString() {
        ThreadGroup g = group;
        // A null group prints as an empty group name.
        return "Thread[" + name + "," + priority + ","
                + (g == null ? "" : g.name) + "]";
    }

    /**
     * Returns the default uncaught exception handler which is used to process
     * uncaught exceptions for all threads in the system.
     */
    public static UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return defaultExceptionHandler;
    }

    /**
     * Sets the default uncaught exception handler which is used to process
     * uncaught exceptions for all threads in the system.
     *
     * @param eh the default uncaught exception handler
     *
     * @throws SecurityException if the current thread cannot modify the default
     *             uncaught exception handler.
     *
     */
    public static void setDefaultUncaughtExceptionHandler(
            UncaughtExceptionHandler eh) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(RuntimePermissionCollection.
            SET_DEFAULT_UNCAUGHT_EXCEPTION_HANDLER_PERMISSION);
        }
        defaultExceptionHandler = eh;
    }

    /**
     * Returns the uncaught exception handler for this thread.
     */
    public UncaughtExceptionHandler getUncaughtExceptionHandler() {
        if (exceptionHandler != null) {
            return exceptionHandler;
        }
        // ThreadGroup implements UncaughtExceptionHandler, so the group is the fallback when no
        // per-thread handler is set.
        return getThreadGroup();
    }

    /**
     * Sets the uncaught exception handler for this thread.
     */
    public void setUncaughtExceptionHandler(UncaughtExceptionHandler eh) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(RuntimePermissionCollection.
                                      MODIFY_THREAD_PERMISSION);
        }
        exceptionHandler = eh;
    }

    @Inaccessible
    void setAccessControlContext(AccessControlContext acc) {
        this.inheritedAccessControlContext = acc;
    }

    @Inaccessible
    AccessControlContext getAccessControlContext() {
        return inheritedAccessControlContext;
    }

    @Inaccessible
    public ThreadBackend getAttachedBackend() {
        return attachedBackend;
    }
}
