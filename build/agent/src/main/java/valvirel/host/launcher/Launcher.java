/*
 * Starts the container and turns its outcome into an exit status. The optional finalizers-on-exit
 * setting is applied first, by reflection, and only on hosts at Java 8 or older. In JNI mode run
 * just starts the container through HostInit and returns 0. Otherwise GuestProcess registers
 * itself with the container as its launcher process, starts it, and blocks in waitFor until
 * containerExited delivers the halt code that run returns.
 */
package valvirel.host.launcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostInit;
import valvirel.host.jvc.Container;

/**
 * Launcher, see also {@link Main} for initial entry.
 */
@Inaccessible
public class Launcher {

    /**
     * Read once at class load, so changing the jnimode property afterwards has no effect on run.
     */
    private static final boolean IS_JNI_MODE =
            Flag.getBoolean ("oceanic.jnimode");

    private static final MethodAccess<Void> RUN_FINALIZERS_ON_EXIT =
            new MethodAccess<Void> ( BuiltInSelfTest.REFLECTION, "java/lang/Runtime.runFinalizersOnExit(Z)V" );


    /**
     * Launches the VM Container.
     *
     * @return 0 in JNI mode, otherwise the exit status reported by the container
     */
    public static int run() throws Throwable {

        if ( Flag.getBoolean ("oceanic.run_finalizers_on_exit") ) {

            if ( JREInfo.getHostInfo().isJava8Minus() ) {
                // Runtime.runFinalizersOnExit(boolean) only exists up to Java 8
                RUN_FINALIZERS_ON_EXIT.invokeStatic (true);
            }

            // Logged whenever the flag is on, including on newer hosts where the reflective call
            // was skipped.
            VMLog.info (LogCategory.LAUNCHER, "Runtime.runFinalizersOnExit(boolean) set to TRUE");
        }

        if (IS_JNI_MODE) {

            Container container = Container.instance();
            HostInit.start (container);
            return 0;
        }

        GuestProcess guestProcess = GuestProcess.launch();
        return guestProcess.waitFor();
    }

    public static abstract class Process {

        public abstract void containerExited (int haltCode);

    }

    private static class GuestProcess extends Process {

        private int exitStatus;
        /**
         * Set only by containerExited; waitFor loops on it, so a spurious wakeup from wait does
         * not end the wait early.
         */
        private volatile boolean exited;


        public static GuestProcess launch() throws Throwable {

            GuestProcess process = new GuestProcess();

            //The shutdown hook asks the container to exit and waits
            //until it calls back with its exit status
            Runtime.getRuntime().addShutdownHook(process.new ShutdownGuestApplication());

            Container container = Container.instance();
            // Registered before HostInit.start, so the container already has this process to
            // report its exit to once it runs.
            container.setLauncherProcess (process);

            HostInit.start (container);
            return process;
        }

        public synchronized int waitFor() throws InterruptedException {

            while (!exited) {
                wait();
            }

            return exitStatus;
        }

        @Override
        public synchronized void containerExited (int haltCode) {
            exitStatus = haltCode;
            exited = true;
            notifyAll();
        }

        private class ShutdownGuestApplication extends Thread {

            @Override
            public void run() {
                Container.instance().doExit(-1);

                try {
                    GuestProcess.this.waitFor();
                } catch (InterruptedException e) {
                    VMLog.error( LogCategory.MAIN_LAUNCHER, "Host shutdown hook was interrupted? This should never happen!" );
                }
            }
        }

    }
}
