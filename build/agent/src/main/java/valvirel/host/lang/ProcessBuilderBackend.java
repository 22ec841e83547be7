package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import valvirel.core.config.VMLog;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.jaf.FileRuleExecUtils;

/**
 * Starts a new process in host java.
 * Provides desired in/out/err redirection. Performs security checks.
 */
@Inaccessible
public final class ProcessBuilderBackend {
    public ProcessBuilderBackend() { }

    /**
     * Starts and returns a new ProcessBackend instance for a new requested by the guest java
     * process.
     *
     * @param cmdArray a command array of exec() call by the guest java code
     * @param dir optional working directory of the new process
     * @param env new environment variables to be used by the new process
     *
     * @param inType type of stdin - INHERIT, PIPE or another type
     * @param inFile the stdin file if inType is one of the {READ, WRITE, APPEND}
     *
     * @param outType type of stdout - INHERIT, PIPE or another type
     * @param outFile the stdout file if outType is one of the {READ, WRITE, APPEND}
     *
     * @param errType type of stderr - INHERIT, PIPE or another type
     * @param errFile the stderr file if errType is one of the {READ, WRITE, APPEND}
     *
     * @param redirectErr if it is true then error output is merged into the regular output
     *
     * @param guestJavaHomeProp java.home property specified by the guest java
     *
     * @return new ProcessBackend instance
     * @throws IOException exception thrown while starting a new process
     */
    public ProcessBackend startProcessInHost(final String[] cmdArray, final String dir, final String[][] env,
                                             final String inType, final String inFile,
                                             final String outType, final String outFile,
                                             final String errType, final String errFile,
                                             final boolean redirectErr,
                                             final String guestJavaHomeProp)
            throws IOException {
        // Different actions needed for logging
        ProcessHelper.logProcessExecIsRequested(cmdArray, env, dir);

        // Make necessary changes, like replacing a guest java command path with the host java command path,
        // removing unknown VM options.
        // Does NOT do any checks against acls
        boolean isGuestJavaReplacedWithHostJava =
                ProcessHelper.updateChildProcessCommandLine(cmdArray, guestJavaHomeProp);

        // The env pairs are turned into a container so the child environment can be built from
        // them.
        EnvironmentPropertiesContainer epc = EnvironmentPropertiesContainer.from(env);

        // Builds the environment for the child process
        epc = ProcessHelper.createNewChildProcessEnv(epc, isGuestJavaReplacedWithHostJava);

        ProcessBuilder pb = new ProcessBuilder(cmdArray);

        // work directory
        if (dir != null) {
            pb.directory(new File(dir));
        }

        // environment
        if (epc != EnvironmentPropertiesContainer.NULL_VALUE) {
            // NULL_VALUE leaves the inherited host environment untouched. An empty container
            // clears it completely. Otherwise the container's entries are put into the inherited
            // environment.
            if (epc.isEmpty()) {
                pb.environment().clear();
            } else {
                epc.putAllInto(pb.environment());
            }
        }

        // The redirects must be set before checkSecurityRules, which reads the directory, command
        // and redirect files back from the builder. Anything changed on the builder after that
        // check is not checked.
        pb.redirectInput(toRedirect(inType, inFile));
        pb.redirectOutput(toRedirect(outType, outFile));
        pb.redirectError(toRedirect(errType, errFile));
        // When true, ProcessBuilder merges stderr into stdout and ignores the error redirect set
        // above.
        pb.redirectErrorStream(redirectErr);

        checkSecurityRules(pb, epc);

        ProcessHelper.logProcessExecIsAllowed(cmdArray, epc, dir);

        final Process hostProc = pb.start();
        if (hostProc == null) {
            return null;
        } else {
            return new ProcessBackend(hostProc, isGuestJavaReplacedWithHostJava);
        }
    }

    /**
     * Builds ProcessBuilder.Redirect instance.
     *
     * @param typeString type of redirect
     * @param fileString name of redirect file
     * @return ProcessBuilder.Redirect instance
     */
    private static ProcessBuilder.Redirect toRedirect(final String typeString, final String fileString) {
        // typeString must exactly match a Redirect.Type name. Null makes Enum.valueOf throw
        // NullPointerException, and an unknown name throws IllegalArgumentException. fileString is
        // used only for READ, WRITE and APPEND.
        final ProcessBuilder.Redirect.Type type = Enum.valueOf(ProcessBuilder.Redirect.Type.class, typeString);
        switch (type) {
            case  PIPE: return ProcessBuilder.Redirect.PIPE;
            case  INHERIT: return ProcessBuilder.Redirect.INHERIT;
            case  READ: return ProcessBuilder.Redirect.from(new File(fileString));
            case  WRITE: return ProcessBuilder.Redirect.to(new File(fileString));
            case  APPEND: return ProcessBuilder.Redirect.appendTo(new File(fileString));
            // Reached only if Redirect.Type gains a constant not listed here.
            default:
                VMLog.__assert(false, "unknown redirect type=" + type);
                throw new InternalError("Process error");
        }
    }

    /**
     * Performs security checks before creation of the new process
     *
     * @param processBuilder ProcessBuilder instance
     *
     * @param epc properties for process executing. It may be EnvironmentPropertiesContainer.NULL_VALUE
     * (no environment). It may be empty (run with clear environment) or contain set of properties.
     *
     * @throws IOException exception returned by security checks
     */
    private static void checkSecurityRules(final ProcessBuilder processBuilder,
                                           final EnvironmentPropertiesContainer epc) throws IOException {
        // A null directory is passed on as-is, and the process then runs in the host's working
        // directory.
        final File dir = processBuilder.directory();
        FileRuleExecUtils.checkExecRule(processBuilder.command(), epc, dir);

        // Capacity 3, one slot for each of stdin, stdout and stderr.
        final ArrayList<String> readPaths = new ArrayList<String>(3);
        final ArrayList<String> writePaths = new ArrayList<String>(3);

        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, processBuilder.redirectInput());
        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, processBuilder.redirectOutput());
        addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, processBuilder.redirectError());

        FileRuleExecUtils.checkFileReadAndWriteRule(readPaths, writePaths);
    }

    /**
     * Adds the redirect file path to readPaths or writePaths (if this is a redirect read or a redirect write)
     *
     * @param readPaths paths to be verified for a read access check
     * @param writePaths paths to be verified for a write access check
     * @param redirect an instance of a redirect type
     */
    private static void addRedirectFilePathToReadOrWritePaths(final ArrayList<String> readPaths,
                                                      final ArrayList<String> writePaths,
                                                      final ProcessBuilder.Redirect redirect) {
        // PIPE and INHERIT have no file and are skipped. READ files go to the read checks; WRITE
        // and APPEND files go to the write checks.
        final File file = redirect.file();
        if (file == null) {
            return;
        }
        if (redirect.type() == ProcessBuilder.Redirect.Type.READ) {
            readPaths.add(file.getPath());
        } else if (redirect.type() == ProcessBuilder.Redirect.Type.WRITE ||
                   redirect.type() == ProcessBuilder.Redirect.Type.APPEND) {
            writePaths.add(file.getPath());
        }
    }
}
