package java.lang;

import sylara.unsafe.Inaccessible;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The guest's {@code ThreadGroup}: a set of threads and subgroups forming a tree under the
 * "system" group. It keeps the started threads of the group, counts the threads created in it
 * that have not started yet ("idle" threads), and passes uncaught exceptions up to the default
 * handler.
 *
 * @see Thread
 */
public class ThreadGroup implements Thread.UncaughtExceptionHandler {

    /*
     * The parent group; null only for the system group
     */
    final ThreadGroup parent;

    String name;

    int maxPriority;

    boolean destroyed;

    boolean daemon;

    /*
     * Threads of this group that have been started and have not ended
     */
    @Inaccessible
    private final ArrayList<Thread> threads = new ArrayList<Thread>();

    @Inaccessible
    private final ArrayList<ThreadGroup> groups = new ArrayList<ThreadGroup>();

    /*
     * Threads created in this group and not started yet; they keep a daemon group alive
     */
    @Inaccessible
    private int idleThreads;

    /**
     * Creates the "system" group, the root of all groups. Only the VM calls this.
     */
    ThreadGroup() {
        this.parent = null;
        this.name = "system"; //$NON-NLS-1$
        this.maxPriority = Thread.MAX_PRIORITY;
    }

    /**
     * Constructs a new {@code ThreadGroup} with the given name, as a child of the
     * {@code ThreadGroup} of the current thread.
     *
     * @param name the name of the new group
     * @throws SecurityException if {@code checkAccess()} of the parent fails
     */
    public ThreadGroup(String name) {
        this(Thread.currentThread().getThreadGroup(), name);
    }

    /**
     * Constructs a new {@code ThreadGroup} with the given name and parent. The new group takes its
     * maximum priority and daemon status from the parent.
     *
     * @param parent the parent group
     * @param name the name of the new group
     * @throws NullPointerException if {@code parent} is null
     * @throws SecurityException if {@code parent.checkAccess()} fails
     * @throws IllegalThreadStateException if the parent has been destroyed
     */
    public ThreadGroup(ThreadGroup parent, String name) {
        parent.checkAccess();
        this.parent = parent;
        this.name = name;
        this.maxPriority = parent.maxPriority;
        this.daemon = parent.daemon;
        parent.add(this);
    }

    public final String getName() {
        return name;
    }

    /**
     * Returns the parent of this group, null for the system group.
     *
     * @throws SecurityException if {@code checkAccess()} of the parent fails
     */
    public final ThreadGroup getParent() {
        if (parent != null) {
            parent.checkAccess();
        }
        return parent;
    }

    public final int getMaxPriority() {
        return maxPriority;
    }

    public final boolean isDaemon() {
        return daemon;
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Sets the daemon status. A daemon group is destroyed when its last thread or subgroup goes.
     */
    public final void setDaemon(boolean daemon) {
        checkAccess();
        this.daemon = daemon;
    }

    /**
     * Sets the maximum priority of this group and its subgroups, capped at the parent's maximum.
     * Values outside {@code MIN_PRIORITY..MAX_PRIORITY} are ignored; threads already in the group
     * keep their priority.
     */
    public final void setMaxPriority(int pri) {
        ThreadGroup[] subgroups;
        synchronized (this) {
            checkAccess();
            if (pri < Thread.MIN_PRIORITY || pri > Thread.MAX_PRIORITY) {
                return;
            }
            maxPriority = parent != null ? Math.min(pri, parent.maxPriority) : pri;
            subgroups = groupSnapshot();
        }
        for (ThreadGroup g : subgroups) {
            g.setMaxPriority(pri);
        }
    }

    /**
     * Returns whether this group is {@code g} or one of its ancestors.
     */
    public final boolean parentOf(ThreadGroup g) {
        for (; g != null; g = g.parent) {
            if (g == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the calling thread may modify this group, using the installed
     * {@code SecurityManager} if any.
     *
     * @throws SecurityException if access is denied
     */
    public final void checkAccess() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkAccess(this);
        }
    }

    /**
     * Returns an estimate of the number of live threads in this group and its subgroups.
     */
    public int activeCount() {
        ThreadGroup[] subgroups;
        int n;
        synchronized (this) {
            if (destroyed) {
                return 0;
            }
            n = threads.size();
            subgroups = groupSnapshot();
        }
        for (ThreadGroup g : subgroups) {
            n += g.activeCount();
        }
        return n;
    }

    public int enumerate(Thread[] list) {
        return enumerate(list, true);
    }

    /**
     * Copies the live threads of this group, and of its subgroups if {@code recurse}, into
     * {@code list}; threads that do not fit are left out.
     *
     * @return the number of threads copied
     */
    public int enumerate(Thread[] list, boolean recurse) {
        checkAccess();
        return enumerate(list, 0, recurse);
    }

    @Inaccessible
    private int enumerate(Thread[] list, int n, boolean recurse) {
        ThreadGroup[] subgroups;
        synchronized (this) {
            if (destroyed) {
                return n;
            }
            for (int i = 0; i < threads.size() && n < list.length; i++) {
                Thread t = threads.get(i);
                if (t.isAlive()) {
                    list[n++] = t;
                }
            }
            subgroups = recurse ? groupSnapshot() : new ThreadGroup[0];
        }
        for (ThreadGroup g : subgroups) {
            n = g.enumerate(list, n, true);
        }
        return n;
    }

    /**
     * Returns an estimate of the number of groups below this one.
     */
    public int activeGroupCount() {
        ThreadGroup[] subgroups;
        synchronized (this) {
            if (destroyed) {
                return 0;
            }
            subgroups = groupSnapshot();
        }
        int n = subgroups.length;
        for (ThreadGroup g : subgroups) {
            n += g.activeGroupCount();
        }
        return n;
    }

    public int enumerate(ThreadGroup[] list) {
        return enumerate(list, true);
    }

    /**
     * Copies the subgroups of this group, and their subgroups if {@code recurse}, into
     * {@code list}; groups that do not fit are left out.
     *
     * @return the number of groups copied
     */
    public int enumerate(ThreadGroup[] list, boolean recurse) {
        checkAccess();
        return enumerate(list, 0, recurse);
    }

    @Inaccessible
    private int enumerate(ThreadGroup[] list, int n, boolean recurse) {
        ThreadGroup[] subgroups;
        synchronized (this) {
            if (destroyed) {
                return n;
            }
            subgroups = groupSnapshot();
        }
        for (ThreadGroup g : subgroups) {
            if (n >= list.length) {
                break;
            }
            list[n++] = g;
            if (recurse) {
                n = g.enumerate(list, n, true);
            }
        }
        return n;
    }

    /**
     * Interrupts every thread of this group and its subgroups.
     */
    public final void interrupt() {
        checkAccess();
        for (Thread t : threadSnapshot()) {
            t.interrupt();
        }
        for (ThreadGroup g : groupSnapshot()) {
            g.interrupt();
        }
    }

    /**
     * Stops every thread of this group and its subgroups, the current thread last.
     *
     * @deprecated inherently unsafe, see {@link Thread#stop()}
     */
    @Deprecated
    public final void stop() {
        if (stopOrSuspend(false)) {
            Thread.currentThread().stop();
        }
    }

    /**
     * Suspends every thread of this group and its subgroups, the current thread last.
     *
     * @deprecated prone to deadlocks, see {@link Thread#suspend()}
     */
    @Deprecated
    public final void suspend() {
        if (stopOrSuspend(true)) {
            Thread.currentThread().suspend();
        }
    }

    /**
     * Stops or suspends the threads of this group and its subgroups other than the current one.
     *
     * @return whether the current thread is in this group or a subgroup
     */
    @Inaccessible
    @SuppressWarnings("deprecation")
    private boolean stopOrSuspend(boolean suspend) {
        checkAccess();
        Thread us = Thread.currentThread();
        boolean self = false;
        for (Thread t : threadSnapshot()) {
            if (t == us) {
                self = true;
            } else if (suspend) {
                t.suspend();
            } else {
                t.stop();
            }
        }
        for (ThreadGroup g : groupSnapshot()) {
            self = g.stopOrSuspend(suspend) || self;
        }
        return self;
    }

    /**
     * Resumes every thread of this group and its subgroups.
     *
     * @deprecated only useful with {@link #suspend()}
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public final void resume() {
        checkAccess();
        for (Thread t : threadSnapshot()) {
            t.resume();
        }
        for (ThreadGroup g : groupSnapshot()) {
            g.resume();
        }
    }

    /**
     * Destroys this group and its subgroups. The system group is never marked destroyed.
     *
     * @throws IllegalThreadStateException if the group still has threads or was already destroyed
     * @throws SecurityException if {@code checkAccess()} fails
     */
    public final void destroy() {
        ThreadGroup[] subgroups;
        synchronized (this) {
            checkAccess();
            if (destroyed || !threads.isEmpty()) {
                throw new IllegalThreadStateException();
            }
            subgroups = groupSnapshot();
            if (parent != null) {
                destroyed = true;
                groups.clear();
            }
        }
        for (ThreadGroup g : subgroups) {
            g.destroy();
        }
        if (parent != null) {
            parent.remove(this);
        }
    }

    /**
     * Prints this group, its threads and its subgroups to {@code System.out}.
     */
    public void list() {
        list(System.out, "");
    }

    @Inaccessible
    private void list(PrintStream out, String indent) {
        out.println(indent + this);
        indent = indent + "    "; //$NON-NLS-1$
        for (Thread t : threadSnapshot()) {
            out.println(indent + t);
        }
        for (ThreadGroup g : groupSnapshot()) {
            g.list(out, indent);
        }
    }

    /**
     * Called by the VM when a thread of this group ends with an exception that no handler of its
     * own takes: passes it to the parent group, else to the default handler, else prints it unless
     * it is a {@link ThreadDeath}.
     */
    public void uncaughtException(Thread t, Throwable e) {
        if (parent != null) {
            parent.uncaughtException(t, e);
            return;
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(t, e);
        } else if (!(e instanceof ThreadDeath)) {
            System.err.print("Exception in thread \"" + t.getName() + "\" "); //$NON-NLS-1$ //$NON-NLS-2$
            e.printStackTrace(System.err);
        }
    }

    /**
     * Has no effect.
     *
     * @return always {@code true}
     * @deprecated its behaviour was never specified
     */
    @Deprecated
    public boolean allowThreadSuspension(boolean b) {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[name=" + getName() + ",maxpri=" + maxPriority + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Counts a thread created in this group and not started yet.
     */
    @Inaccessible
    synchronized void addIdleThreadCount() {
        if (destroyed) {
            throw new IllegalThreadStateException();
        }
        idleThreads++;
    }

    /**
     * Drops the count of a thread whose creation failed.
     */
    @Inaccessible
    void removeIdleThreadCount(Thread t) {
        synchronized (this) {
            idleThreads--;
        }
        destroyIfDone();
    }

    /**
     * Adds a thread that starts, or that the VM attaches already running. A thread being started
     * leaves the idle count.
     */
    @Inaccessible
    synchronized void add(Thread t) {
        if (destroyed) {
            throw new IllegalThreadStateException();
        }
        threads.add(t);
        if (!t.started) {
            idleThreads--;
        }
    }

    /**
     * Takes back a thread whose start failed; it counts as idle again.
     */
    @Inaccessible
    synchronized void removeFailedStart(Thread t) {
        threads.remove(t);
        idleThreads++;
    }

    /**
     * Removes a thread that has ended.
     */
    @Inaccessible
    void remove(Thread t) {
        synchronized (this) {
            if (!threads.remove(t)) {
                return;
            }
        }
        destroyIfDone();
    }

    @Inaccessible
    private synchronized void add(ThreadGroup g) {
        if (destroyed) {
            throw new IllegalThreadStateException();
        }
        groups.add(g);
    }

    @Inaccessible
    private void remove(ThreadGroup g) {
        synchronized (this) {
            if (!groups.remove(g)) {
                return;
            }
        }
        destroyIfDone();
    }

    /**
     * Destroys a daemon group that has no threads, idle threads or subgroups left.
     */
    @Inaccessible
    private void destroyIfDone() {
        synchronized (this) {
            if (!daemon || destroyed || parent == null || idleThreads > 0
                    || !threads.isEmpty() || !groups.isEmpty()) {
                return;
            }
            destroyed = true;
        }
        parent.remove(this);
    }

    @Inaccessible
    private synchronized Thread[] threadSnapshot() {
        return threads.toArray(new Thread[threads.size()]);
    }

    @Inaccessible
    private synchronized ThreadGroup[] groupSnapshot() {
        return groups.toArray(new ThreadGroup[groups.size()]);
    }
}
