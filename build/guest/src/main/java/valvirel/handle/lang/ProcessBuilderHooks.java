package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.lang.ProcessBackend;
import valvirel.host.lang.ProcessBuilderBackend;

/**
 * Starts the processes of the guest's ProcessBuilder in the host java. ProcessBuilder.start ends in
 * the static ProcessImpl.start, which these hooks replace: the command, directory, environment and
 * redirects go to one ProcessBuilderBackend, and the ProcessBackend it returns is wrapped in a
 * ProcessHandle, as Runtime.exec does in RuntimeHooks.
 */
@Inaccessible
public final class ProcessBuilderHooks {

    /**
     * The backend keeps no state, so one instance serves every call.
     */
    private static final ProcessBuilderBackend BACKEND = new ProcessBuilderBackend();

    /**
     * Redirect type of every stream before Java 7, which had no ProcessBuilder.Redirect.
     */
    private static final String PIPE = "PIPE";

    private ProcessBuilderHooks() {
    }

    /**
     * Java 5 and 6 form: every stream is a pipe, and stderr may be merged into stdout.
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.start([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;"
        , jre = { JREInfo.ORACLE_5, JREInfo.ORACLE_6 }
    )
    public static Process start(Tag tag, Class<?> ignore, String[] cmdarray, Map<String, String> environment,
                                String dir, boolean redirectErrorStream) throws IOException {
        return startInHost(cmdarray, environment, dir, null, redirectErrorStream);
    }

    /**
     * Java 7 and 8 form. The redirects are declared as Object[] so that this class names no
     * ProcessBuilder.Redirect on the older JREs; the array is null when the guest set no redirect,
     * otherwise it holds stdin, stdout and stderr in that order.
     */
    @MethodHookFor(override = false
        , method = "java/lang/ProcessImpl.start([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;"
        , jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 }
    )
    public static Process start(Tag tag, Class<?> ignore, String[] cmdarray, Map<String, String> environment,
                                String dir, Object[] redirects, boolean redirectErrorStream) throws IOException {
        return startInHost(cmdarray, environment, dir, redirects, redirectErrorStream);
    }

    /**
     * A null environment lets the child inherit the host environment; a null dir runs it in the
     * host's working directory. Throws IOException when the backend started no process, as
     * RuntimeHooks.exec does; ProcessBuilder.start adds the "Cannot run program" message.
     */
    private static Process startInHost(String[] cmdarray, Map<String, String> environment, String dir,
                                       Object[] redirects, boolean redirectErrorStream) throws IOException {
        DeserialHandle.checkAccess("java.lang.ProcessBuilder.start()");

        ProcessBackend backend = BACKEND.startProcessInHost(cmdarray, dir, toPairs(environment),
            redirectType(redirects, 0), redirectFile(redirects, 0),
            redirectType(redirects, 1), redirectFile(redirects, 1),
            redirectType(redirects, 2), redirectFile(redirects, 2),
            redirectErrorStream, System.getProperty("java.home"));
        if (backend != null) {
            ProcessHandle proc = new ProcessHandle(backend);
            return proc.getProcess();
        }
        throw new IOException("process not started");
    }

    /**
     * The name of the Redirect.Type, e.g. "INHERIT" or "APPEND"; "PIPE" without redirects.
     */
    private static String redirectType(Object[] redirects, int stream) {
        if (redirects == null) {
            return PIPE;
        }
        return ((ProcessBuilder.Redirect) redirects[stream]).type().name();
    }

    /**
     * The path of the redirect file, or null for a redirect without one (PIPE, INHERIT).
     */
    private static String redirectFile(Object[] redirects, int stream) {
        if (redirects == null) {
            return null;
        }
        File file = ((ProcessBuilder.Redirect) redirects[stream]).file();
        return file != null ? file.getPath() : null;
    }

    /**
     * Each entry becomes a {name, value} row, e.g. {PATH=/bin} gives [["PATH", "/bin"]]. An empty
     * map gives no rows, so the child starts with an empty environment.
     */
    private static String[][] toPairs(Map<String, String> environment) {
        if (environment == null) {
            return null;
        }
        String[][] pairs = new String[environment.size()][];
        Iterator<Map.Entry<String, String>> iterator = environment.entrySet().iterator();
        for (int i = 0; iterator.hasNext() && i < pairs.length; i++) {
            Map.Entry<String, String> entry = iterator.next();
            pairs[i] = new String[] { entry.getKey(), entry.getValue() };
        }
        return pairs;
    }
}
