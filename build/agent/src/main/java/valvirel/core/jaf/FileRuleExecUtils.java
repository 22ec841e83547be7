/*
 * Enforces process and filesystem rules before a program is run or files are read or written, and
 * throws IOException when access is denied. For exec, the command array is first rejoined on
 * Windows when a path containing spaces was split across elements. Its first element is then
 * resolved to a full executable path from the working directory and the PATH in the supplied
 * environment. Both the resolved path and the original arguments go to the process rule storage.
 * If no storage of the needed rule type is registered, the check allows the action. Platform and
 * JRE flags are computed once at class load.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class FileRuleExecUtils {

    /**
     * Handle to File.canExecute looked up by descriptor; canExecute checks isSupported before
     * invoking it.
     */
    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>("java/io/File.canExecute()Z");
    private static final boolean IS_JAVA4 = Environment.getEnvironment().getApplicationJRE().isJava4();
    private static final boolean IS_WINDOWS_FILE_SYSTEM = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);

    private static final String PATH = "PATH";
    private static final String[] EMPTY_PATHS = new String[0];
    private static final String[] EMPTY_ARGUMENTS = EMPTY_PATHS;
    /**
     * Relative ".", so resolution is relative to the JVM's working directory at lookup time.
     */
    private static final File CURRENT_DIR = new File(".");

    /**
     * Checks the real filesystem; the package-private workaround overload accepts any other
     * FileExistanceChecker in its place.
     */
    private static final FileExistanceChecker FILE_EXISTANCE_CHECKER =  new FileExistanceChecker() {
        public boolean isFile(String path) {
            return new File(path).isFile();
        }
    };



    /**
     * Checks a single file with no arguments, passing its absolute path and bare name; it allows
     * everything when no process rules are registered.
     */
    public static boolean checkCanExecRule(File file) {
        ProcessRuleStorage processRules = (ProcessRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PROCESS);

        if (processRules == null) {
            return true;
        }

        String completePath = file.getAbsolutePath();

        return processRules.checkAccess(completePath, file.getName(), EMPTY_ARGUMENTS);
    }

    /**
     * Checks if executing the given command is allowed by the process rules.
     *
     * @param commands 		the command to run
     * @param epc 			the environment properties
     * @param currentDir 	the work directory - can be null.
     * @throws IOException if executing the command is not allowed
     */
    public static void checkExecRule(String[] commands,
                                     EnvironmentPropertiesContainer epc,
                                     File currentDir)
        throws IOException {

        // Resolution uses the effective directory, but the exception message takes the original
        // currentDir, so the directory appears only when the caller gave one.
        File effectiveCurrentDir = (currentDir == null ? CURRENT_DIR : currentDir);

        // commands must hold at least one element, since element 0 is read next as the program.
        String[] sanitizedCommands = workaroundForSpaceInWindowsFolderName(commands);

        // Resolution runs before the rules lookup, so it happens even when no process rules exist.
        String completePath = findExecutableForCommand(effectiveCurrentDir, sanitizedCommands[0], epc);

        ProcessRuleStorage processRules = (ProcessRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PROCESS);

        if (processRules == null) {
            return;
        }

        // The unsanitized first element is passed alongside the rejoined array and the resolved
        // path.
        if (!processRules.checkAccess(completePath, commands[0], sanitizedCommands)) {
            // in fact prepare an exception an throw it if the check fails
            throw makeExecException(completePath, currentDir);
        }

    }

    public static void checkExecRule(List<String> commands,
                                     EnvironmentPropertiesContainer epc,
                                     File currentDir)
        throws IOException {

        checkExecRule(commands.toArray(new String[0]), epc, currentDir);
    }

    public static String[] workaroundForSpaceInWindowsFolderName(String[] cmdarray) {
        return workaroundForSpaceInWindowsFolderName(IS_WINDOWS_FILE_SYSTEM, cmdarray, FILE_EXISTANCE_CHECKER);
    }

    /**
     * Joins leading elements with single spaces until the joined string names an existing file.
     * Example: ["C:\Program", "Files\app.exe", "-x"]: "C:\Program" is not a file, so index 1 gives
     * "C:\Program Files\app.exe", which is; shrink gets that path and 3-(1+1)=1 remaining
     * argument. If no prefix names a file, or the OS is not Windows, the array is returned
     * unchanged.
     */
    static String[] workaroundForSpaceInWindowsFolderName(boolean isWindowsFileSystem,
                                                          String[] cmdarray,
                                                          FileExistanceChecker fileChecker) {

        if ((cmdarray.length == 0) || !isWindowsFileSystem) {
            return cmdarray;
        }

        int index = 0;
        StringBuilder executable = new StringBuilder(cmdarray[index]);
        int maxIndex = cmdarray.length - 1;

        while (true) {
            if (fileChecker.isFile(executable.toString())) {
                if (index == 0) {
                    // the command was not cut in the 1st argument
                    return cmdarray;
                } else {
                    // the leading arguments are merged into the executable path
                    return ArraysUtils.shrink(cmdarray, executable.toString(), cmdarray.length-(index + 1));
                }
            } else {
                index += 1;

                if (index > maxIndex) {
                    break;
                }

                executable = executable.append(" ").append(cmdarray[index]);
            }
        }

        return cmdarray;
    }

    private static IOException makeExecException(String command, File dir) {
        StringBuilder builder = new StringBuilder();

        builder.append("Cannot run program ").append("\"").append(command).append("\"");

        if (dir != null) {
            builder.append(" in directory ").append("\"").append(dir.getAbsolutePath()).append("\"");
        }

        return new IOException(builder.toString());
    }


    /**
     * Checks FILE_SYSTEM_READ and FILE_SYSTEM_WRITE rules and throws IOException in case of incorrect attempt
     * @param readPaths - to check reading from
     * @param writePaths - to check writing to
     * @throws IOException if read or write attempt isn't allowed
     */
    public static void checkFileReadAndWriteRule(List<String> readPaths, List<String> writePaths) throws IOException
	{
		for (String path : readPaths) {
	        if (path != null) {
                FileSystemRuleStorage fileRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

	            if (fileRules != null && !fileRules.canReadFrom(path)) {
                    throw new IOException("Cannot read " + path);
                }
	        }
	    }

		for (String path : writePaths) {
	        if (path != null) {
                FileSystemRuleStorage fileRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

	            if (fileRules != null && !fileRules.canWriteTo(path)) {
	                throw new IOException("Cannot write " + path);
	            }
	        }
	    }
	}


    static String[] getEnvpPathArray(boolean isCaseSensitive, EnvironmentPropertiesContainer epc) {

        // Without an explicit environment on Java 4, PATH is taken from Environment's system map
        // instead.
        if (epc == EnvironmentPropertiesContainer.NULL_VALUE && IS_JAVA4) {
            // in java4 we make it always work with the custom env props
            epc = EnvironmentPropertiesContainer.from(Environment.getSystemEnvironmentMap());
        }

        // On Windows callers pass false, so "Path" and "PATH" both match; Linux callers pass true.
        String paths = epc.valueOf(PATH, isCaseSensitive);

        if (paths != null) {
            // File.pathSeparator is ";" on Windows and ":" elsewhere; a missing PATH gives an
            // empty array, so the search finds nothing.
            return paths.split(File.pathSeparator);
        }

        return EMPTY_PATHS;
    }
    static String findExecutableForCommand(File workDir, String command, EnvironmentPropertiesContainer envp) {
        if (workDir == null) {
            workDir = CURRENT_DIR;
        }

        return IS_WINDOWS_FILE_SYSTEM
            ? findWindowsExecutableForCommand(workDir, command, envp)
            : findLinuxExecutableForCommand(workDir, command, envp);
    }

    static String findWindowsExecutableForCommand(File workDir,
                                                  String command,
                                                  EnvironmentPropertiesContainer envp) {
        // Adds ".exe" unless the name ends in a dot followed only by letters or digits: "notepad"
        // becomes "notepad.exe", while "tool.bat" and "run.v2" stay as they are.
        if (!command.matches(".*\\.\\p{Alnum}*$")) {
            command += ".exe";
        }

        File executable = resolveCommandFromWorkDir(workDir, command);

        // A backslash means an explicit path: it is resolved and returned without an executable
        // check or a PATH search.
        if (command.indexOf('\\') >= 0) {
            return getCanonicalOrAbsolutePath(executable);
        }

        // A bare name is tried in the working directory first, then in each PATH entry in order.
        if (canExecute(executable)) {
            return getCanonicalOrAbsolutePath(executable);
        }

        for (String path : getEnvpPathArray(false, envp)) {
            executable = new File(path, command);
            if (canExecute(executable)) {
                try {
                    // If the canonical path cannot be obtained, this candidate is skipped and the
                    // search continues.
                    return executable.getCanonicalPath();
                } catch (IOException e) {
                }
            }
        }

        // When nothing is found, the possibly ".exe"-extended name is returned unresolved.
        return command;
    }

    static String findLinuxExecutableForCommand(File workDir,
                                                String command,
                                                EnvironmentPropertiesContainer envp) {
        File executable = resolveCommandFromWorkDir(workDir, command);

        // Any '/' marks an explicit path; bare names are searched only along PATH, never in the
        // working directory.
        if (command.indexOf('/') >= 0) {
            return getCanonicalOrAbsolutePath(executable);
        }

        for (String path : getEnvpPathArray(true, envp)) {
            executable = new File(path, command);

            if (canExecute(executable)) {
                try {
                    return executable.getCanonicalPath();
                } catch (IOException ignore) {}
            }
        }

        // When nothing is found, the bare name is returned unresolved.
        return command;
    }

    /**
     * Absolute commands are kept as they are; relative ones are resolved against workDir.
     */
    private static File resolveCommandFromWorkDir(File workDir, String command) {
        File commandFile = new File(command);

        return (commandFile.isAbsolute()) ? commandFile : new File(workDir, command);
    }

    /**
     * On Java 5 or older, or when canExecute is unavailable, every file counts as executable, so
     * the first PATH entry whose canonical path resolves wins even if no such file exists.
     */
    private static boolean canExecute(File file) {
        return (JREInfo.getHostInfo().isJava5Minus() || !FILE_CAN_EXECUTE.isSupported())
            // java5 does not have canexecute method on JVM
            ? true
            : FILE_CAN_EXECUTE.invoke(file);
    }

    /**
     * Canonicalizing can fail with IOException; the absolute path is the fallback.
     */
    private static String getCanonicalOrAbsolutePath(File executable) {
        try {
            return executable.getCanonicalPath();
        } catch (IOException ignore) {
            return executable.getAbsolutePath();
        }
    }


    /**
     * Lets the Windows space workaround test for existing files through a pluggable check.
     */
    interface FileExistanceChecker {

        boolean isFile(String path);

    }

}
