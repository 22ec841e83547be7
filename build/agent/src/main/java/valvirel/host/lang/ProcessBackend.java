package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.host.io.FileBackend;

/**
 * Abstraction over the {@code java.lang.Process} behavior for the guest java.
 */
@Inaccessible
public class ProcessBackend {
    /** Logging category */
    private static final LogCategory LOG_CATEGORY = LogCategory.JAVA_LANG_PROCESS;

    /** IS_DEBUG */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /** Is the launcher pack path dir specified as a vm option*/
    private static final boolean IS_LAUNCHER_PACK_PATH_DEFINED =
            Flag.isSpecifiedByUser("oceanic.LauncherPackPath");

    /** Keeps real Process instance */
    private final Process hostProcess;

    /** stdout stream of the child process */
    private InputStream input;

    /** stdin stream of the child process */
    private OutputStream output;

    /** stderr stream of the child process */
    private InputStream error;

    /**
     * This is the stderr stream configured for a guest java.
     */
    public Object guestStderr;

    /** Process identifier on Operating System level */
    private final long pid;

    /** Cached method object for "java/lang/Process.waitFor" method */
    private static MethodAccess waitFor;

    /** Cached method object for "java/lang/Process.destroyForcibly" method */
    private static MethodAccess destroyForcibly;

    /** Cached method object for "java/lang/Process.isAlive" method */
    private static MethodAccess isAlive;

    /**
     * Creates ProcessBackend instance for a process requested by the guest java.
     * @param cmdarray source command array
     * @param envp source environment properties that should be set for process
     * @param dir source directory where process should be run
     * @return ProcessBackend instance, or null if no process was created
     * @throws IOException if process in the host java hasn't been started.
     */
    public static ProcessBackend attachToPrime(RuntimeBackend backend, final String[] cmdarray, final String[] envp, final String dir, final String guestJavaHome)
            throws IOException {

        // Different actions needed for logging
        ProcessHelper.logProcessExecIsRequested(cmdarray, envp, dir);

        // Make necessary changes, like replacing a guest java command path with the host java command path,
        // removing unknown VM options.
        // Does NOT do any checks against acls
        boolean isGuestJavaReplacedWithHostJava = ProcessHelper.updateChildProcessCommandLine(cmdarray, guestJavaHome);

        // The environment is built after the command-line rewrite because it depends on whether
        // guest java was replaced. The exec rule is then checked against the final command,
        // environment and directory.
        EnvironmentPropertiesContainer epc = EnvironmentPropertiesContainer.from(envp);
        // Builds the environment for the child process
        epc = ProcessHelper.createNewChildProcessEnv(epc, isGuestJavaReplacedWithHostJava);

        // security related checks
        FileRuleExecUtils.checkExecRule(cmdarray, epc, ((dir == null) ? null : new File(dir)));

        ProcessHelper.logProcessExecIsAllowed(cmdarray, epc, dir);

        // A null Process from exec gives a null result, meaning no process was created.
        Process hostJavaProc = backend.exec(cmdarray, epc, dir);
        if (hostJavaProc == null){
            return null;
        } else {
            return new ProcessBackend(hostJavaProc, isGuestJavaReplacedWithHostJava);
        }
    }

    /**
     * Logs only in debug mode. On Windows, with a user-set launcher pack path and the guest java
     * replaced, the pid may belong to the launcher's native parent process.
     */
    private void logPID(boolean isGuestJavaReplacedWithHostJava) {
        if (!IS_DEBUG) {
            return;
        }
        VMLog.info(LOG_CATEGORY, " pid=" + pid);

        final boolean isChildProcessJlpOnWindows = isGuestJavaReplacedWithHostJava &&
                              IS_LAUNCHER_PACK_PATH_DEFINED &&
                              FileBackend.isWindowsFileSystem();
        if (isChildProcessJlpOnWindows) {
            VMLog.info(LOG_CATEGORY,
                    "Windows JLP: pid may be of the JLP native process, parent of child Example Runtime process");
        }
    }

    /**
     * The pid is read once here, and must be set before logPID, which prints it.
     */
    ProcessBackend(final Process hostProc, boolean isGuestJavaReplacedWithHostJava) {
        hostProcess = hostProc;
        pid = ProcessHelper.getPID(hostProc);
        logPID(isGuestJavaReplacedWithHostJava);
    }
    /**
     * Each child stream stays null until its setup method runs. Reading or writing a stream that
     * was not set up throws NullPointerException.
     */
    public void setupInput() {
        input = hostProcess.getInputStream();
    }
    public void setupOutput() {
        output = hostProcess.getOutputStream();
    }
    public void setupError() {
        error = hostProcess.getErrorStream();
    }

    public void destroy() {
        hostProcess.destroy();
    }

    public int exitValue() {
        return hostProcess.exitValue();
    }
    public int waitFor() throws InterruptedException {
        return hostProcess.waitFor();
    }

    public void writeOut(int b) throws IOException {
        output.write(b);
    }
    public void writeOut(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }
    public void writeFlush() throws IOException {
        output.flush();
    }
    public void closeOut() throws IOException {
        output.close();
    }

    public int availableIn() throws IOException {
        return input.available();
    }
    public int readIn() throws IOException {
        return input.read();
    }
    public int readIn(byte[] b, int off, int len) throws IOException{
        return input.read(b, off, len);
    }

    public int availableErr() throws IOException{
        return error.available();
    }
    public int readErr() throws IOException{
        return error.read();
    }
    public int readErr(byte[] b, int off, int len) throws IOException{
        return error.read(b, off, len);
    }

    /**
     * unitString must be a TimeUnit constant name, or valueOf throws IllegalArgumentException;
     * null passes a null unit. The MethodAccess is created on the first call and shared by all
     * instances.
     */
    public boolean waitFor(long timeout, String unitString) throws InterruptedException {
        TimeUnit unit = unitString != null ? TimeUnit.valueOf(unitString) : null;
        if (waitFor == null) {
            waitFor = new MethodAccess<Boolean>(BuiltInSelfTest.REFLECTION,
                    "java/lang/Process.waitFor(JLjava/util/concurrent/TimeUnit;)Z");
        }
        return waitFor.invokeBoolean(hostProcess, timeout, unit);
    }

    /**
     * Reached through a cached MethodAccess, created on the first call and shared by all
     * instances.
     */
    public void destroyForcibly() {
        if (destroyForcibly == null) {
            destroyForcibly = new MethodAccess(BuiltInSelfTest.REFLECTION,
                    "java/lang/Process.destroyForcibly()Ljava/lang/Process;");
        }
        destroyForcibly.invoke(hostProcess);
    }

    /**
     * Same lazy, shared MethodAccess pattern as the timed waitFor.
     */
    public boolean isAlive() {
        if (isAlive == null) {
            isAlive = new MethodAccess<Boolean>(BuiltInSelfTest.REFLECTION, "java/lang/Process.isAlive()Z");
        }
        return isAlive.invokeBoolean(hostProcess);
    }
}
