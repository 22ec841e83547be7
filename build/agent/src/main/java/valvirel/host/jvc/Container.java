package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ThreadPriority;
import valvirel.host.awt.CMMBackend;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.launcher.Launcher;
import valvirel.host.management.impl.ThreadImpl;
import valvirel.host.util.HostNetworkUtils;

@Inaccessible
public class Container {

    private static final LogCategory LOG_CATEGORY = LogCategory.GUEST_APPLICATION;

    /**
     * Name of the environment variable holding the classpath.
     */
    static final String CLASSPATH_ENVIRONMENT_VARIABLE = "CLASSPATH";

    /**
     * The singleton instance of Container.
     */
    private static Container instance;

    /**
     * Null until createInstance has run.
     */
    static public Container instance() {
        return instance;
    }

    private final List<NetworkInterface> networkInterfaces = new ArrayList<NetworkInterface>();

    // ------------------------- constructor ------------------------- //
    private Container(String[] args) {
        try {
            // Failure to read interfaces is logged with its trace and rethrown unchecked, because
            // the constructor declares no checked exceptions.
            setNetworkInterfaces(HostNetworkUtils.getAllNetworkInterfaces());
        } catch (SocketException e) {
            VMLog.errorWithTrace(LOG_CATEGORY, e);
            throw new RuntimeException(e);
        }
        // Field initializers run before the constructor body, so the parser is already built here
        // although it is declared below.
        javaLauncherArgumentsParser.processInitArgs(args);
        // The "= null" initializer of tbean runs before this body, so this assignment is the one
        // that stays.
        tbean = new ThreadImpl();
    }

    /**
     * The guest application currently active in the Container.
     */
    private GuestApplication guestApplication = null;

    private BootInfo bootInfo;

    // ------------------------- private access ------------------------- //
    /**
     * Object used for checking JMX statistics for threads.
     */
    private ThreadImpl tbean = null;
    private Launcher.Process launcherProcess;

    /**
     * Used to access the command-line options passed into the launcher to create/start the GuestApplication.
     */
    private final JavaLauncherArgumentsParser javaLauncherArgumentsParser = new JavaLauncherArgumentsParser();

    /**
     * This will be set to true once the guest is completely booted.
     */
    private boolean booted;

    public JavaLauncherArgumentsParser getJavaLauncherArgumentsParser() {
        return javaLauncherArgumentsParser;
    }

    public String[] getProcessedArgs() {
        return javaLauncherArgumentsParser.getProcessedArgs();
    }

    public String getClasspath() {
        return javaLauncherArgumentsParser.getClasspath();
    }

    /**
     * During startup, the launcher may pass one or more -Xbootclasspath/p or /a options
     * to tell us where to find additional boot classes.
     */
    public String getUserBootClassPath() {
        return javaLauncherArgumentsParser.getUserBootClassPath();
    }

    /**
     * Creates the given Container instance and returns it to the Launcher.
     * @param args - the arguments passed in to the Launcher.
     * @return the instance of Container for Valvirel
     */
    synchronized static public Container createInstance(String[] args) {
        // Each call replaces the previous singleton.
        Container.instance = new Container(args);
        return Container.instance;
    }

    /**
     * Calls on GuestApplication to create a Valvirel instance for this Container.
     */
    synchronized public ContainerReference createJavaContainerInstance() {
        return GuestApplication.createInstance(this);
    }

    /**
     * Exits the guest application with the given exit code.
     * @param exitcode
     */
    public void doExit(int exitcode) {
        // No guest set means there is nothing to exit, so this throws instead of failing on a null
        // guest.
        if (containerIsDead()) {
            throw new IllegalStateException("Cannot exit container, container doesn't exist");
        }
        // Exit reports SUCCESS, while doHalt reports ORDERED_DESTROY.
        guestApplication.doExit(ContainerExitStatus.SUCCESS, exitcode);
    }

    /**
     * Halts the guest application with the given exit code.
     * @param exitcode the exit code call with the container
     */
    synchronized public void doHalt(int exitcode) {
        if (containerIsDead()) {
            throw new IllegalStateException("Cannot halt container, container doesn't exist");
        }
        guestApplication.doHalt(ContainerExitStatus.ORDERED_DESTROY, exitcode);
    }

    public enum ContainerExitStatus {
        SUCCESS, ORDERED_DESTROY
    }

    public ThreadImpl getThreadMXBean() {
        return tbean;
    }

    /**
     * Also true before setGuestApplication is first called.
     */
    public boolean containerIsDead() {
        return (guestApplication == null);
    }

    public void setGuestApplication(GuestApplication guestApplication) {
        this.guestApplication = guestApplication;
    }

    /**
     * Returns a list of the names of all network interfaces known to the container.
     *
     * @return an array of the names of network interfaces in the system
     */
    public String[] getNetworkInterfaceNames() {
        List<String> list = new ArrayList<String>();
        for (NetworkInterface iface : networkInterfaces) {
            list.add(iface.getName());
        }
        return list.toArray(new String [0]);
    }

    private void setNetworkInterfaces(List<NetworkInterface> interfaces) {
        // At least one interface is required, so construction fails on an empty list.
        if (interfaces.isEmpty()){
            throw new IllegalArgumentException("Need to have at least one valid network interface");
        }
        networkInterfaces.clear();
        networkInterfaces.addAll(interfaces);
        // Move the loopback interface to the front of the list.
        for (NetworkInterface iface : networkInterfaces) {
            // The loopback interface is matched by the name "lo" only.
            if (iface.getName().equals("lo")){
                networkInterfaces.remove(iface);
                networkInterfaces.add(0, iface);
                // The break is required: after changing the list, the for-each would throw
                // ConcurrentModificationException on its next step. Example: [eth0, lo, wlan0]
                // becomes [lo, eth0, wlan0].
                break;
            }
        }
    }

    /**
     * @return true if container is booted.
     */
    public boolean isBooted(){
        return booted;
    }

    /**
     * Called when the guest has completely booted.
     */
    public void setBooted(){
        // One-way, since nothing shown resets the flag.
        this.booted = true;
    }

    /*
     * Called when a thread is removed to update the thread count.
     */
    public void removeActiveThread(long tid, long time) {
        tbean.removeThreadCount(tid, time);
    }

    /**
     * Allows the guest to control thread priorities.
     */
    public ThreadPriority getThreadPriorityControl(){
        // These delegates require a guest to be set. Unlike doExit and doHalt, they do not check
        // containerIsDead.
        return guestApplication.getThreadPriorityControl();
    }

    /**
     * Registers a new shutdown hook with the guest application.
     *
     * @param   hook
     *          An initialized but unstarted {@link Thread} object
     *
     * @see #removeShutdownHook(Thread)
     */
    public void addShutdownHook(Thread hook) {
        guestApplication.addShutdownHook(hook);
    }

    /**
     * De-registers a previously-registered shutdown hook.
     *
     * @param hook the hook to remove
     * @return <tt>true</tt> if the specified hook had previously been
     * registered and was successfully de-registered, <tt>false</tt>
     * otherwise
     *
     * @see #addShutdownHook
     */
    public boolean removeShutdownHook(Thread hook) {
        return guestApplication.removeShutdownHook(hook);
    }

    public boolean shuttingDown() {
        return guestApplication.shuttingDown();
    }

    public ContainerThreadGroup getThreadGroup() {
        return guestApplication.getThreadGroup();
    }

    /**
     * @return the bootstrap classloader for the host
     */
    public BootstrapClassLoader getBootstrapClassLoader() {
        return guestApplication.getBootstrapClassLoader();
    }

    public void setBootstrapClassLoader(BootstrapClassLoader bootstrapClassLoader) {
        guestApplication.setBootstrapClassLoader(bootstrapClassLoader);
    }

    public Properties getJvcProperties() {
        return guestApplication.getJvcProperties();
    }

    public void setJvcProperties(Properties jvcProperties) {
        guestApplication.setJvcProperties(jvcProperties);
    }

    /**
     * @return the CMMBackend for this guest
     */
    public CMMBackend getCMMBackend() {
        return guestApplication.getCMMBackend();
    }
    public void setCMMBackend(CMMBackend backend) {
        guestApplication.setCMMBackend(backend);
    }

    /**
     * @return the active agent guest accessor
     */
    public AgentGuestAccessor getAgentGuestAccessor() {
        return guestApplication.getAgentGuestAccessor();
    }

    public void setAgentGuestAccessor(AgentGuestAccessor accessor) {
        guestApplication.setAgentGuestAccessor(accessor);
    }

    public URL[] getBootstrapClassPath() throws IOException {
        return guestApplication.getBootstrapClassPath();
    }

    public BootInfo getBootInfo() {
        return bootInfo;
    }

    public void setBootInfo(BootInfo bootInfo) {
        this.bootInfo = bootInfo;
    }

    public BootHelper getBootHelper() {
        return guestApplication.getBootHelper();
    }

    public void setBootHelper(BootHelper bootHelper) {
        guestApplication.setBootHelper(bootHelper);
    }

    public void setLauncherProcess(Launcher.Process process) {
        launcherProcess = process;
    }

    /**
     * Tells the launcher process, if any, that the container has exited.
     */
    void notifyExited(int haltCode) {
        // A launcher process is optional, and without one the exit goes unreported.
        if (launcherProcess != null){
            launcherProcess.containerExited(haltCode);
        }
    }
}
