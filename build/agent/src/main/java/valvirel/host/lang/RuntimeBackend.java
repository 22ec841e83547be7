/*
 * Carries out runtime operations for guest code. Exit, halt and shutdown hooks go to the container
 * singleton, and processor and memory queries and GC go straight to the host Runtime. Tracing
 * toggles go through reflective accessors, library loading through a lazily created
 * RuntimeSystemEnv, and exec hands the environment container to the host Runtime as a string
 * array.
 */
package valvirel.host.lang;

import com.obnonex.jvi.RuntimeSystemEnv;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class RuntimeBackend {
    private static final LogCategory LOG_CATEGORY = LogCategory.RUNTIME_BACKEND;

    private static final boolean TRACE_JNI = Flag.getBoolean("oceanic.TraceJNI");
    /**
     * Comma-separated names taken from the flag and compared by exact string match; the value
     * "net,nio" makes both "net" and "nio" emulated.
     */
    private static final String[] EMULATED_NATIVE_LIBS = Flag.getValue("oceanic.EmulateJRENativeLibraries").split(",");

    private static final MethodAccess TRACE_INSTRUCTIONS;
    private static final MethodAccess TRACE_METHOD_CALLS;

    static{
        // Each is invoked only when isSupported reports that the method exists on the host;
        // otherwise the trace calls below do nothing.
        TRACE_INSTRUCTIONS = new MethodAccess("java/lang/Runtime.traceInstructions(Z)V");
        TRACE_METHOD_CALLS = new MethodAccess("java/lang/Runtime.traceMethodCalls(Z)V");
    }
    
    public static boolean emulateJreNativeLibrary(String libname, Class caller) {
        for (String next : EMULATED_NATIVE_LIBS)
            if (libname.equals(next)) {
                if (TRACE_JNI)
                    ConsoleLogger.debug("oceanic.TraceJNI", "emulating JRE native library '" + libname + "' from class '" + caller + "'");
                return true;
            }
        return false;
    }

    private final HashSet<Thread> cacheShutdownHook = new HashSet();

    public void exit(int status) throws SecurityException {
        valvirel.host.jvc.Container.instance().doExit(status);
    }

    public void addShutdownHook(ThreadBackend backend) {
        valvirel.host.jvc.Container.instance().addShutdownHook(backend.getLocalThread());
    }

    /**
     * Tries the container first and falls back to the local set, so a hook found in either place
     * gives true.
     */
    public boolean removeShutdownHook(ThreadBackend backend) {
        boolean removed = valvirel.host.jvc.Container.instance().removeShutdownHook(backend.getLocalThread());
        if (!removed)
            return cacheShutdownHook.remove(backend.getLocalThread());
        return removed;
    }

    public void halt(int status) {
        valvirel.host.jvc.Container.instance().doHalt(status);
    }

    public int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public long maxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public void gc() {
        System.gc();
    }

    public void runFinalization() {
        System.runFinalization();
    }

    public void traceInstructions(boolean on) {
        if (TRACE_INSTRUCTIONS.isSupported())
            TRACE_INSTRUCTIONS.invoke(Runtime.getRuntime(), Boolean.valueOf(on));
    }

    public void traceMethodCalls(boolean on) {
        if (TRACE_METHOD_CALLS.isSupported())
            TRACE_METHOD_CALLS.invoke(Runtime.getRuntime(), Boolean.valueOf(on));
    }

    private RuntimeSystemEnv runtimeSystemEnv;

    /**
     * Created on first use; its only caller shown here, load, is synchronized, so creation is not
     * raced through that path.
     */
    private RuntimeSystemEnv getRuntimeSystemEnv() {
        if (runtimeSystemEnv == null)
            runtimeSystemEnv = new RuntimeSystemEnv();
        return runtimeSystemEnv;
    }

    public synchronized boolean load(String rawfilename, Class vcClass) {
        VMLog.info(LOG_CATEGORY, "Attempting loading library with rawfilename=" + rawfilename + ", vcClass=" + vcClass);

        return getRuntimeSystemEnv().load0(rawfilename, vcClass);
    }

    /**
     * The working directory must be non-null, since File rejects a null path; the environment is
     * flattened through toStringArray.
     */
    Process exec(String[] cmdarray, EnvironmentPropertiesContainer epc, String workingDirPath) throws IOException {
        return Runtime.getRuntime().exec(cmdarray, epc.toStringArray(), new File(workingDirPath));
    }
}
