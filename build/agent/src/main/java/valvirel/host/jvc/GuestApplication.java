/*
 * Holds the per-container state of one guest application and drives its shutdown. createInstance
 * builds it, links it to its Container and returns a ContainerReference; the setters fill in the
 * class loader, properties, boot helper and accessors afterwards. doExit and doHalt go through
 * startShutdownSequence, which records the exit code on the first request and asks the
 * ContainerThreadGroup to start its shutdown thread. That thread calls back into
 * execShutdownSequence to run the hook threads and then completeShutdownSequence to end the JVM or
 * notify the Container. VCState, guarded by the hook list's lock, moves from uninitialized through
 * initializing and initialized to shutting down, and hooks can be added or removed only before the
 * initialized state.
 */
package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.PathUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.HostThread;
import valvirel.host.ThreadPriority;
import valvirel.host.awt.CMMBackend;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.NeverCatchException;
import valvirel.host.launcher.Main;

/**
 * ************************************************
 * GuestApplication cannot be constructed directly; instances are created
 * through the static createInstance() method.
 *  ************************************************
 */
@Inaccessible
class GuestApplication
{

    /**
     * Read once at class load; completeShutdownSequence uses it to choose between shutting the
     * whole JVM down through Main and only reporting the exit to the Container.
     */
    private static final boolean IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");

    private static final LogCategory LOG_CATEGORY = LogCategory.GUEST_APPLICATION;

    private final Container container;

    /**
     * Set under this object's monitor by the first shutdown request only; volatile so
     * shuttingDown() sees it from any thread without locking.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Exit code of the first request; a later ORDERED_DESTROY request may overwrite it, and
     * completeShutdownSequence uses whatever value is here when it runs.
     */
    private volatile int exitCode = 0;
    /**
     * Shutdown progress, read and written under the hooksList lock.
     */
    private volatile int VCState = VC_STATE_UNINITIALIZED;

    /**
     * Hook threads registered before shutdown; the list object is also the lock for VCState, and
     * after the hooks run it is cleared and the field set to null.
     */
    private ArrayList<HostThread> hooksList = new ArrayList<>();

    private final ContainerThreadGroup threadGroup;
    private BootstrapClassLoader bootstrapClassLoader;
    private CMMBackend cmmBackend;
    private AgentGuestAccessor agentGuestAccessor;
    private Properties jvcProperties;
    private BootHelper bootHelper;

    private final ThreadPriority threadPriority;

    // ***** Constants *****

    private static final int VC_STATE_UNINITIALIZED = 0;
    /**
     * States only move forward: INITIALIZING when the shutdown thread is started, INITIALIZED when
     * that thread claims the hook list, SHUTTING_DOWN after the hooks finish.
     */
    private static final int VC_STATE_INITIALIZING = 1;
    private static final int VC_STATE_INITIALIZED = 2;
    private static final int VC_STATE_SHUTTING_DOWN = 3;

    private static final String BASE_JVC_THREAD_GROUP_NAME = "ContainerGroup-";

    // ***** Private constructor *****

    private GuestApplication(Container container, ContainerReference containerReference)
    {
        this.container = container;
        container.setGuestApplication(this);

        threadPriority = new ThreadPriority(containerReference);

        ContainerThreadGroup containerThreadGroup = null;
        try
        {
            containerThreadGroup = new ContainerThreadGroup(BASE_JVC_THREAD_GROUP_NAME, containerReference);
        }
        catch(Exception e)
        {
            // A failure is logged with its stack trace and rethrown unchecked, so the constructor
            // and createInstance abort and no reference is returned.
            VMLog.debugWithTrace(LOG_CATEGORY, e);
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        threadGroup = containerThreadGroup;
    }

    /**
     * Synchronized on the class, so instances are built one at a time; the new object is reachable
     * only through the container it was linked to, while the caller gets the reference.
     */
    static synchronized ContainerReference createInstance(Container container)
    {
        ContainerReference containerReference = new ContainerReference(container);
        new GuestApplication(container, containerReference);
        return containerReference;
    }

    // ***** VC public API's for internal use *****

    public ThreadPriority getThreadPriorityControl()
    {
        return threadPriority;
    }

    // ***** VC Shutdown Utilities *****

    void doExit(Container.ContainerExitStatus status, int exitCode)
    {
        // Exit runs the registered hooks; doHalt below passes false, so they are skipped.
        startShutdownSequence(status, exitCode, true);
    }

    void doHalt(Container.ContainerExitStatus status, int exitCode)
    {
        startShutdownSequence(status, exitCode, false);
    }

    private boolean doesCallerBelongToThisJvc()
    {
        return doesThreadBelongToThisJvc(Thread.currentThread());
    }

    /**
     * ThreadGroup.parentOf is true for the thread's own group and for each of its ancestors, so
     * threads in nested groups also count as belonging; a null group counts as not belonging.
     */
    private boolean doesThreadBelongToThisJvc(Thread thread)
    {
        ThreadGroup containerGroup = threadGroup;
        if(containerGroup == null)
        {
            return false;
        }
        return containerGroup.parentOf(thread.getThreadGroup());
    }

    /**
     * May be called from several threads, but only the first call records the exit code and starts
     * the shutdown thread. Any caller running inside this container's thread group then gets a
     * NeverCatchException, even on a repeated call, which ends that guest thread instead of
     * returning to guest code.
     */
    private void startShutdownSequence(Container.ContainerExitStatus status, int exitcode, boolean runHooks)
    {
        boolean startShutdownThread = false;

        synchronized(this)
        {
            if(!shuttingDown())
            {
                //if it hasn't happened, then start it
                exitCode = exitcode;
                startShutdownThread = true;
                setShuttingDown(true);
            }
            else
            {
                // After shutdown has begun only an ORDERED_DESTROY changes anything: its code
                // replaces the earlier one, and the thread group is told to cut the running
                // shutdown short, so hooks stop being started or waited on.
                if(status == Container.ContainerExitStatus.ORDERED_DESTROY)
                {
                    exitCode = exitcode;        //overwrite it
                    //let the threadGroup know that a destroy has been asked for
                    threadGroup.interruptShutdown(exitcode);
                }
            }
        }

        // check if a shutdown was not already running in this JVC
        if(startShutdownThread)
        {
            // The hook-list lock guards VCState; the UNINITIALIZED check keeps the shutdown thread
            // from being started twice.
            synchronized(hooksList)
            {
                if(VCState == VC_STATE_UNINITIALIZED)
                {
                    VCState = VC_STATE_INITIALIZING;
                    VMLog.debug(LOG_CATEGORY, "Exiting with status=" + status + " and exitcode=" + exitcode);
                    threadGroup.startShutdownThread(this, exitcode, runHooks);
                }
            }
        }

        // the calling thread belongs to this container
        if(doesCallerBelongToThisJvc())
        {
            //signal a NeverCatchException to end this container thread
            throw new NeverCatchException();
        }
    }

    // this is called by the ShutdownThread
    void execShutdownSequence(boolean runHooks) throws SecurityException, IllegalThreadStateException
    {
        // Meant to run on the group's shutdown thread; any other caller is reported through
        // VMLog.__assert.
        ContainerThreadGroup group = threadGroup;
        if(!group.isShutdownThread())
        {
            VMLog.__assert(false, "should not be called by this thread");
        }

        List<HostThread> hooks = hooksList;
        // The do/while(false) exists so break can leave the block: a state of INITIALIZING or less
        // is advanced to INITIALIZED and hook running continues, while any later state means the
        // hooks were already claimed and this call returns.
        do
        {
            if(hooks != null)
            {
                synchronized(hooks)
                {
                    if(VCState <= VC_STATE_INITIALIZING)
                    {
                        VCState = VC_STATE_INITIALIZED;
                        break;
                    }
                }
                return;
            }
        }
        while(false);

        if(runHooks && hooks != null)
        {
            try
            {
                // All hooks are started first and only then joined, so they run concurrently; once
                // the group reports the shutdown interrupted, no further hook is started.
                for(Thread hook : hooks)
                {
                    if(!group.isShutdownInterrupted())
                    {
                        hook.start();
                    }
                }
                for(Thread hook : hooks)
                {
                    try
                    {
                        // Joining in 100 ms slices lets an interrupting ORDERED_DESTROY end the
                        // wait within about that interval, even while a hook is still alive.
                        while(hook.isAlive() && !group.isShutdownInterrupted())
                        {
                            hook.join(100);
                        }
                    }
                    catch(InterruptedException e)
                    {
                        VMLog.info(LOG_CATEGORY, "ShutdownThread interrupted for immediate doHalt()");
                    }
                }
            }
            catch(Throwable e)
            {
                // Any throwable from starting or joining hooks is logged, and the shutdown still
                // goes on to completion.
                VMLog.error(LOG_CATEGORY, e);
            }
        }

        // mark the hooks as finished
        synchronized(hooks)
        {
            if(VCState < VC_STATE_SHUTTING_DOWN)
            {
                VCState = VC_STATE_SHUTTING_DOWN;
            }
        }
        // Once the list is null, addShutdownHook and removeShutdownHook throw
        // IllegalStateException.
        hooks.clear();
        hooksList = null;
        completeShutdownSequence();
    }

    /**
     * Synchronized on this, the monitor startShutdownSequence holds while updating exitCode, so
     * the two do not interleave.
     */
    private synchronized void completeShutdownSequence()
    {
        ContainerThreadGroup ctg = threadGroup;
        if(ctg == null)
        {
            VMLog.error(LOG_CATEGORY, "Suspected duplicate call to completeShutdownSequence?");
            return;
        }
        if(!ctg.isShutdownThread())
        {
            VMLog.__assert(false, "The current thread is NOT a legal thread for executing this method!!");
        }

        int haltcode = exitCode;

        VMLog.info(LOG_CATEGORY, "Starting completeShutdownSequence(" + haltcode + ")");

        BootHelper bootHelperImpl = bootHelper;
        if(bootHelperImpl != null)
        {
            // The boot helper, if one was set, is notified before the JVM or the container learns
            // of the exit.
            bootHelperImpl.notifyLauncherToComplete();
        }

        VMLog.info(LOG_CATEGORY, "SingleTenantLauncher detected, deferring shutdown to host JVM");

        // In JNI mode the JVM itself is shut down with the code; otherwise only the owning
        // Container is told.
        if(IS_JNI_MODE)
        {
            Main.shutdownJVM(haltcode);
        }
        else
        {
            notifyExited(haltcode);
        }
    }
    
    private void notifyExited(int haltCode)
    {
        container.notifyExited(haltCode);
    }

    void addShutdownHook(Thread hook)
    {
        List currentHooks = hooksList;
        if(currentHooks == null)
        {
            throw new IllegalStateException("Shutdown in progress");
        }
        synchronized(currentHooks)
        {
            if(VCState >= VC_STATE_INITIALIZED)
            {
                throw new IllegalStateException("Shutdown in progress");
            }
            // Accepted hooks must be unstarted HostThread instances whose thread group lies within
            // this container's group; anything else gets an IllegalArgumentException without a
            // message.
            if(hook.getState() != Thread.State.NEW || !(hook instanceof HostThread) ||
                    !doesThreadBelongToThisJvc(hook))
            {
                throw new IllegalArgumentException();
            }
            // Registering the same hook a second time is rejected rather than running it twice.
            if(currentHooks.contains(hook))
            {
                throw new IllegalArgumentException("Hook previously registered");
            }
            currentHooks.add(hook);
        }
    }

    /**
     * Returns whether the hook was present and is now removed; like addShutdownHook it throws
     * IllegalStateException once the hooks are claimed or the list is discarded.
     */
    boolean removeShutdownHook(Thread hook)
    {
        List currentHooks = hooksList;
        if(currentHooks == null)
        {
            throw new IllegalStateException("Shutdown in progress");
        }
        synchronized(currentHooks)
        {
            if(VCState >= VC_STATE_INITIALIZED)
            {
                throw new IllegalStateException("Shutdown in progress");
            }
            if(hook == null)
            {
                throw new NullPointerException("null is not allowed here");
            }
            return hooksList.remove(hook);
        }
    }

    // ***** VC Member Accessor Methods *****

    boolean shuttingDown()
    {
        return shuttingDown;
    }

    private void setShuttingDown(boolean shuttingDown)
    {
        this.shuttingDown = shuttingDown;
    }

    ContainerThreadGroup getThreadGroup()
    {
        return threadGroup;
    }

    BootstrapClassLoader getBootstrapClassLoader()
    {
        return bootstrapClassLoader;
    }

    void setBootstrapClassLoader(BootstrapClassLoader bootstrapClassLoader)
    {
        this.bootstrapClassLoader = bootstrapClassLoader;
    }

    Properties getJvcProperties()
    {
        return jvcProperties;
    }

    void setJvcProperties(Properties jvcProperties)
    {
        this.jvcProperties = jvcProperties;
    }

    CMMBackend getCMMBackend()
    {
        return cmmBackend;
    }

    void setCMMBackend(CMMBackend backend)
    {
        // A second assignment is reported through VMLog.__assert; if that returns, the new backend
        // replaces the old one.
        if(cmmBackend != null)
        {
            VMLog.__assert(false, "resetting singleton cmmBackend field");
        }
        cmmBackend = backend;
    }

    public AgentGuestAccessor getAgentGuestAccessor()
    {
        return agentGuestAccessor;
    }

    public void setAgentGuestAccessor(AgentGuestAccessor accessor)
    {
        // Unlike setCMMBackend, a second assignment ends in InternalError after the assert report,
        // so the first accessor is kept.
        if(agentGuestAccessor != null)
        {
            VMLog.__assert(false, "resetting singleton agentGuestAccessor field");
            throw new InternalError("Agent error");
        }
        agentGuestAccessor = accessor;
    }

    /**
     * Requires setJvcProperties to have been called. Relative entries of sun.boot.class.path are
     * resolved against the container home and the user's boot entries follow them; for example,
     * home /opt/jvc with lib/a.jar:/x/b.jar and user path c.jar gives /opt/jvc/lib/a.jar,
     * /x/b.jar, then c.jar as PathUtils resolves it.
     */
    URL[] getBootstrapClassPath() throws IOException
    {
        File jvcHomeDir = RuntimeEnvironment.getInstance().getContainerHome();

        String bootPath = getJvcProperties().getProperty("sun.boot.class.path");
        if(bootPath == null)
        {
            VMLog.error(LOG_CATEGORY, "sun.boot.class.path does not exist in jvc.properties");
            throw new IllegalArgumentException("Property sun.boot.class.path does not exist in " + new File(jvcHomeDir, "jvc.properties").getPath());
        }
        String[] cps = expandJvcRuntimePaths(jvcHomeDir, bootPath);

        String userBootPath = container.getUserBootClassPath();
        String[] userCps = new String[0];
        // Empty entries are filtered first; if nothing remains, the user part stays an empty array
        // and only the runtime entries are returned.
        userBootPath = PathUtils.filterEmptyPaths(userBootPath);
        if(!userBootPath.isEmpty())
        {
            userCps = PathUtils.resolvePaths(userBootPath);
        }

        String[] allPaths = new String[cps.length + userCps.length];
        System.arraycopy(cps, 0, allPaths, 0, cps.length);                      // append cps
        System.arraycopy(userCps, 0, allPaths, cps.length, userCps.length);     // append userCps

        return PathUtils.convertIntoURLs(allPaths);
    }

    // Expand any class path items that are in jsc home directory.
    // (Note: The jvc.properties entry for sun.boot.class.path contains several paths)
    private static String[] expandJvcRuntimePaths(File loaderDir, String paths)
    {
        if(paths != null)
        {

            String[] cps = paths.split(File.pathSeparator);
            for(int i = 0; i < cps.length; i++)
            {
                if(!Paths.get(cps[i]).isAbsolute())
                {
                    // This path is relative to the jsc home directory so append to it
                    File path = new File(loaderDir, cps[i]);
                    cps[i] = path.getPath();
                }
            }
            return cps;
        }
        else
        {
            return new String[0];
        }
    }

    BootHelper getBootHelper()
    {
        return bootHelper;
    }

    void setBootHelper(BootHelper bootHelper)
    {
        this.bootHelper = bootHelper;
    }

}
