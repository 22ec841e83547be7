package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.host.HostInit;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;

/**
 * The class {@code BootHelper} handles class initialization sequence when
 * the main class is launched.
 *
 */
@Inaccessible
public abstract class BootHelper {

    /**
     * When {@code IS_JNI_MODE} is set, global main is not invoked by this class
     * but rather by the caller.
     */
    private static final boolean IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");

    private static final LogCategory LOG_CATEGORY = LogCategory.VC_BOOT_HELPER;

    /**
     * Monitor used by notifyLauncherToComplete. A subclass waiting for launch() to finish must
     * wait on this same object.
     */
    protected final Object LAUNCHER_LOCK = new Object();

    /**
     * Static, so it is shared by every BootHelper instance.
     */
    private static boolean hasMainBeenInvoked = false;

    /**
     * @return true if initialization has invoked the global main class
     */
    public static boolean hasMainBeenInvoked() {
        return hasMainBeenInvoked;
    }

    // ------------------------- storage ------------------------- //
    private Method globalMain = null;

    // ------------------------- abstract ------------------------- //
    /**
     * Prepare Valvirel to launch the initialization sequence for the given main class
     * @param args command line params for the given main
     * @throws Throwable
     */
    public abstract void launch(String[] args) throws Throwable;

    // ------------------------- implementation ------------------------- //
    /**
     * <p> This method is responsible for calling HostInit.post_init() which
     * initializes the platform.</p>
     *
     * @throws Throwable
     */
    protected static final void doPostInit() throws Throwable {
        HostInit.post_init();
    }

    /**
     * Set the main method in this class and make it available for the host's use. The host
     * will use this method whenever it wishes to execute main.
     *
     * @param globalClass the main class as reachable by the launcher
     * @param args - command arguments from the command line
     * @throws NoSuchMethodException if there is no main method in the given class
     */
    protected final void setGlobalMain(Class<?> globalClass, Class<?>[] args) throws NoSuchMethodException {
        try {
            // new String[0].getClass() is String[].class. getMethod finds only a public
            // main(String[]), including an inherited one.
            globalMain = globalClass.getMethod("main", new String[0].getClass());
            // Needed so invoke succeeds when the declaring class itself is not public.
            globalMain.setAccessible(true);

        } catch (NoSuchMethodException missing) {
            // Replaces the bare reflection error with one naming the class and the expected
            // signature.
            throw new NoSuchMethodException("Main method not found in class " + NSLRManager.getName(globalClass) +
                    ", please define the main method as:\n\tpublic static void main(String[] args)");
        }
    }

    /**
     * Marks main as invoked and executes it, unless running in JNI mode.
     * @param args - the given main's param list
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @exception java.lang.reflect.InvocationTargetException
     */
    protected final void invokeGlobalMain(Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            // Set before invoking, so it is already true while main runs and stays true if main
            // throws. In JNI mode it is true although the caller runs main.
            hasMainBeenInvoked = true;
            if (!IS_JNI_MODE) {
                // main is static, so the receiver is null. args is the parameter list, so it must
                // be one-element: {String[]}.
                globalMain.invoke(null, args);
            }
        } catch (InvocationTargetException wrapper) {
            // Unwraps the reflective wrapper so callers see what main itself threw.
            throw CatchBackend.decodeInvocationTargetException(wrapper, BootHelper.class);
        }
    }

    /**
     * This method is called by a subclass to help it notify the launcher when it
     * is appropriate to return from launch().
     */
    public final void notifyLauncherToComplete(){
        synchronized (LAUNCHER_LOCK){
            // notify() wakes a single waiter and requires holding the monitor, hence the
            // synchronized block.
            LAUNCHER_LOCK.notify();
        }
    }

    /**
     * Looks up the default charset of the host VM
     * @return a string representation of the host charset
     */
    public static String getHostCharsetDescription() {
        Charset charset = Charset.defaultCharset();
        if (charset != null) {
            return charset.name();
        } else {
            return "null";
        }
    }
}
