/*
 * Rewrites how a guest program launches child Java processes, and reads the process IDs of those
 * children. When the oceanic.ForkJavaWithPlugin flag is on, updateChildProcessCommandLine first
 * swaps a guest java executable path for the host one. Its result is then passed to
 * createNewChildProcessEnv, which either adds the agent options to JAVA_TOOL_OPTIONS, appends only
 * the inherited properties, or strips agent options from a child that stays on another java. The
 * agent option strings and the replacement Java home are fixed once during class initialization
 * from flags. getPID uses whichever of three reflective lookups the static block chose for the
 * host Java level and file system.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.EnvironmentPropertiesContainer;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
@KeepClass
class ProcessHelper {
    /**
     * Read once at class load; the two exec logging methods check it.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private static final LogCategory LOG_CATEGORY = LogCategory.JAVA_LANG_PROCESS;

    /**
     * When false, both updateChildProcessCommandLine and createNewChildProcessEnv return their
     * input untouched.
     */
    private static final boolean FORK_JAVA_WITH_PLUGIN = Flag.getBoolean("oceanic.ForkJavaWithPlugin");
    private static final String OBNONEX_JAR = "connect.jar";
    private static final String AGENT_LIB_OPTION = "-agentlib:oceanic";
    private static final String AGENT_PATH_OPTION = "-agentpath:";
    private static final String JAVA_AGENT_OPTION = "-javaagent:";
    static final String JAVA_TOOL_OPTIONS = "JAVA_TOOL_OPTIONS";
    private static final String JAVA_TOOL_OPTIONS_EQUALS = "JAVA_TOOL_OPTIONS=";
    /**
     * Path suffixes used to spot a java executable inside a command element; the .exe form is
     * checked only on non-Unix file systems.
     */
    private static final String SLASH_JAVA_EXE_NAME_COMMON = File.separator + "java";
    private static final String SLASH_JAVA_EXE_NAME_WINDOWS_ONLY = SLASH_JAVA_EXE_NAME_COMMON + ".exe";
    /**
     * Assigned in the static block because it depends on the host file system; an -agentpath
     * option must end with this name to count as the agent.
     */
    private static final String AGENT_LIB_FILE_NAME;
    private static final String AGENT_OPTIONS;
    /**
     * Prefixes of system-property options that getNonAgentOptionsString drops, in both colon and
     * dot forms.
     */
    private static final String OBNONEX_OPTION_START_SHORT = "-Doceanic:";
    private static final String OBNONEX_OPTION_START_LONG = "-Doceanic.";

    private static final String LAUNCHER_PACK_PATH = Flag.getValue("oceanic.LauncherPackPath");
    /**
     * Host Java home that a guest java path is rewritten to: the launcher pack path when that flag
     * is set, otherwise the host java.home with any trailing jre directory removed.
     */
    private static final String REPLACEMENT_JAVA_HOME = (LAUNCHER_PACK_PATH != null) ? LAUNCHER_PACK_PATH : getJavaHome(SystemBackend.getHostProperty("java.home"));
    /**
     * At most one of these three accessors is non-null after the static block, and getPID tests
     * them in order.
     */
    private static FieldAccess HANDLE_FIELD_WINDOWS_JAVA8MINUS;
    private static FieldAccess PID_FIELD_UNIX_JAVA8MINUS;
    private static MethodAccess PID_METHOD_JAVA9PLUS;

    static {
        AGENT_LIB_FILE_NAME = FileBackend.isUnixFileSystem() ?
                "liboceanic.so" :
                "oceanic.dll";
        // Built here, after the flag reads it needs; see makeAgentOptions.
        AGENT_OPTIONS = makeAgentOptions();

        // Java 8 and older keep the process identity in an implementation field, an int pid on
        // Unix and a native handle on Windows; later hosts expose a pid() method instead.
        if (valvirel.core.recompiler.JREInfo.getHostInfo().isJava8Minus()) {
            if (FileBackend.isUnixFileSystem()) {
                PID_FIELD_UNIX_JAVA8MINUS = new FieldAccess("java/lang/UNIXProcess.pid");
                HANDLE_FIELD_WINDOWS_JAVA8MINUS = null;
            } else {
                HANDLE_FIELD_WINDOWS_JAVA8MINUS = new FieldAccess("java/lang/ProcessImpl.handle");
                PID_FIELD_UNIX_JAVA8MINUS = null;
            }
            PID_METHOD_JAVA9PLUS = null;
        } else {
            PID_METHOD_JAVA9PLUS = new MethodAccess("java/lang/ProcessImpl.pid()J");
            PID_FIELD_UNIX_JAVA8MINUS = null;
            HANDLE_FIELD_WINDOWS_JAVA8MINUS = null;
        }
    }

    /**
     * Converts a Windows process handle read from ProcessImpl into a process ID; implemented
     * natively.
     */
    @KeepClassMember
    private static native int getWindowsPIDFromHandle(long handle);

    /**
     * Returns the child's process ID through whichever accessor the static block kept, or -1 when
     * none was set up. On a Java 8 Windows host the long handle is turned into an ID by the native
     * method.
     */
    static long getPID(Process proc) {
        if (PID_FIELD_UNIX_JAVA8MINUS != null)
            return PID_FIELD_UNIX_JAVA8MINUS.getInt(proc);
        if (HANDLE_FIELD_WINDOWS_JAVA8MINUS != null)
            return getWindowsPIDFromHandle(HANDLE_FIELD_WINDOWS_JAVA8MINUS.getLong(proc));
        if (PID_METHOD_JAVA9PLUS != null)
            return PID_METHOD_JAVA9PLUS.invokeLong(proc);
        return -1;
    }

    /**
     * Builds the space-separated option string added to JAVA_TOOL_OPTIONS for an agent-enabled
     * child, in this order: the -javaagent jar, the container home property, then either an
     * -agentpath to the configured library or the fixed -agentlib option, then the properties and
     * the two pass-through flags. Example with OceanicAgent=/a/connect.jar and ContainerHome=/h,
     * when OceanicProperties and ForkJavaWithPlugin have no value and ControllerPresent was not
     * set by the user: "-javaagent:/a/connect.jar -Doceanic.ContainerHome=/h -agentlib:oceanic ".
     */
    private static String makeAgentOptions() {
        StringBuilder agentOptions = new StringBuilder();

        agentOptions
                .append(JAVA_AGENT_OPTION)
                .append(Flag.getValue("oceanic.OceanicAgent"))
                .append(" ");

        agentOptions
                .append("-D").append("oceanic.ContainerHome").append("=").append(Flag.getValue("oceanic.ContainerHome"))
                .append(" ");

        if (Flag.getValue("oceanic.ObnonexAgentPath") != null) {
            agentOptions
                    .append(AGENT_PATH_OPTION)
                    .append(Flag.getValue("oceanic.ObnonexAgentPath"));
        } else {
            agentOptions
                    .append(AGENT_LIB_OPTION);
        }

        agentOptions.append(" ");

        appendObnonexProperties(agentOptions, Flag.getValue("oceanic.OceanicProperties"));

        // Forwarded whenever it has any value, whereas ControllerPresent below is forwarded only
        // when the user set it explicitly.
        if (Flag.getValue("oceanic.ForkJavaWithPlugin") != null) {
            agentOptions.append(" ").append("-D")
                    .append("oceanic.ForkJavaWithPlugin").append("=").append(Flag.getValue("oceanic.ForkJavaWithPlugin"));
        }

        if (Flag.isSpecifiedByUser("oceanic.ControllerPresent")) {
            agentOptions.append(" ").append("-D")
                    .append("oceanic.ControllerPresent").append("=").append(Flag.getValue("oceanic.ControllerPresent"));
        }

        return agentOptions.toString();
    }

    /**
     * Appends -Doceanic.OceanicProperties=<value> with no surrounding spaces, and leaves the
     * builder unchanged when value is null; returning the builder lets callers chain the call or
     * test the result for emptiness.
     */
    static StringBuilder appendObnonexProperties(StringBuilder options, String value) {
        if (value != null)
            options
                    .append("-D").append("oceanic.OceanicProperties").append("=").append(value);
        return options;
    }

    /**
     * Returns the parent of a path that ends in a jre directory, else the path itself: with
     * separator '/', "/opt/jdk/jre" becomes "/opt/jdk", while "/opt/jdk" is returned as is.
     */
    private static String getJavaHome(String javaHomeProp) {
        if (javaHomeProp.endsWith(File.separator + "jre")) {
            return javaHomeProp.substring(0, javaHomeProp.lastIndexOf(File.separator));
        }
        return javaHomeProp;
    }

    // returns true if the java executable was switched to host java or already points to host java
    static boolean updateChildProcessCommandLine(String[] cmdarray, String guestJavaHomeProp) {

        VMLog.debug(LOG_CATEGORY, "updateChildProcessCommandLine(" + Arrays.toString(cmdarray) + "," + guestJavaHomeProp + " ); FORK_JAVA_WITH_PLUGIN=" + FORK_JAVA_WITH_PLUGIN);

        if (!FORK_JAVA_WITH_PLUGIN)
            return false;

        // Each element is split on whitespace because one element may hold a whole command line;
        // only the first java executable found decides the result.
        if (cmdarray != null) {

            String guestJavaHome = getJavaHome(guestJavaHomeProp);

            for (int i = 0; i < cmdarray.length; i++) {
                String[] subCmdArray = cmdarray[i].split("\\s+");
                for (int j = 0; j < subCmdArray.length; j++) {
                    String subCommand = subCmdArray[j];
                    // A token counts as a java executable if it ends in separator+java, or on
                    // non-Unix file systems also in separator+java.exe.
                    if (subCommand != null &&
                            (subCommand.endsWith(SLASH_JAVA_EXE_NAME_COMMON) ||
                                    !FileBackend.isUnixFileSystem() &&
                                            subCommand.endsWith(SLASH_JAVA_EXE_NAME_WINDOWS_ONLY))) {
                        // Example with guest home /g/jdk and host home /h/jdk: the element
                        // "/g/jdk/bin/java -cp x" becomes "/h/jdk/bin/java -cp x". The element is
                        // rebuilt by joining its tokens with single spaces, so runs of whitespace
                        // inside it collapse.
                        if (subCommand.startsWith(guestJavaHome)) {
                            subCmdArray[j] = subCommand.replace(guestJavaHome, REPLACEMENT_JAVA_HOME);
                            cmdarray[i] = StringUtils.join(subCmdArray, " ");
                            VMLog.info(LOG_CATEGORY, "guest java present - modified cmdarray=" + Arrays.toString(cmdarray));
                            return true;
                        } else if (subCommand.startsWith(REPLACEMENT_JAVA_HOME)) {
                            VMLog.info(LOG_CATEGORY, "host java present - unmodified cmdarray=" + Arrays.toString(cmdarray));
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no token is a java path, or when every java path lies under neither home.
        return false;
    }

    /**
     * Adds the agent options to JAVA_TOOL_OPTIONS in the child environment, or strips them, and
     * returns the container to use. NULL_VALUE is replaced by the system environment so that the
     * variable can be read, and is returned as NULL_VALUE when removal finds nothing to strip.
     * Every change goes through makeEditable, and the container that call returns is what this
     * method returns.
     */
    private static EnvironmentPropertiesContainer setJavaToolOptions(EnvironmentPropertiesContainer epc,
                                                                     boolean removeAgent) {
        VMLog.info(LOG_CATEGORY, "setJavaToolOptions() removeAgent: " + removeAgent);

        boolean envIsNull = (epc == EnvironmentPropertiesContainer.NULL_VALUE);

        if (envIsNull)
            epc = EnvironmentPropertiesContainer.system();

        // The second argument is true on every host not compatible with Windows.
        String javaToolOptions = epc.valueOf(JAVA_TOOL_OPTIONS, (!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)));
        // The agent counts as present only if both a native agent option and the jar option are
        // found; see optionsIncludeAgent.
        boolean javaToolOptionsIncludeAgent =
                (!StringUtils.isNullOrEmpty(javaToolOptions) && (optionsIncludeAgent(javaToolOptions)));

        if (removeAgent) {
            if (javaToolOptionsIncludeAgent) {
                String nonAgentOptions = getNonAgentOptionsString(javaToolOptions);

                // If the variable held only agent options, it is removed entirely rather than left
                // empty.
                if (nonAgentOptions.isEmpty()) {
                    VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS removed from child environment");
                    return epc.makeEditable().remove(JAVA_TOOL_OPTIONS);
                }

                VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS modified: " + nonAgentOptions);
                return epc.makeEditable().put(JAVA_TOOL_OPTIONS, nonAgentOptions);
            }
            if (envIsNull) {
                VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS passing " + "NULL_VALUE");
                return EnvironmentPropertiesContainer.NULL_VALUE;
            }

            VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS passing " + "original");
            return epc;
        }

        // Not added again when already present, so repeated forks do not stack duplicate agent
        // options.
        if (javaToolOptionsIncludeAgent) {
            VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS passing " + "original");
            return epc;
        }

        VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS added AGENT_OPTIONS");
        // Existing options keep their place and the agent options follow them after one space.
        String newJavaToolOptions = (StringUtils.isNullOrEmpty(javaToolOptions)) ? AGENT_OPTIONS : javaToolOptions + " " + AGENT_OPTIONS;
        return epc.makeEditable().put(JAVA_TOOL_OPTIONS, newJavaToolOptions);
    }

    /**
     * True only when a native agent option and a jar agent option are both present. Example:
     * "-javaagent:/a/connect.jar -agentlib:oceanic" gives true, while "-agentlib:oceanic" alone
     * gives false. The native part matches either the exact -agentlib form or an -agentpath ending
     * in the platform library name.
     */
    private static boolean optionsIncludeAgent(String options) {
        String[] optionsArray = options.split("\\s+");
        boolean hasAgentPath = false;
        boolean hasAgentLib = false;
        boolean hasJavaAgent = false;

        for (String option : optionsArray) {
            if (option.equals(AGENT_LIB_OPTION)) {
                hasAgentLib = true;
            } else if (option.startsWith(AGENT_PATH_OPTION) && option.endsWith(AGENT_LIB_FILE_NAME)) {
                hasAgentPath = true;
            } else if (option.startsWith(JAVA_AGENT_OPTION) && option.endsWith(OBNONEX_JAR)) {
                hasJavaAgent = true;
            }
        }
        return (hasAgentPath || hasAgentLib) && hasJavaAgent;
    }

    /**
     * Keeps every token that is neither an agent option nor an -Doceanic property and rejoins them
     * with single spaces. Example: "-Xmx1g -Doceanic.ContainerHome=/h -agentlib:oceanic" yields
     * "-Xmx1g"; a string holding only agent options yields "", which setJavaToolOptions treats as
     * removal.
     */
    private static String getNonAgentOptionsString(String options) {
        String[] optionsArray = options.split("\\s+");
        StringBuilder newOptions = new StringBuilder();

        for (String option : optionsArray) {
            if (!option.equals(AGENT_LIB_OPTION)
                    && !option.startsWith(OBNONEX_OPTION_START_SHORT)
                    && !option.startsWith(OBNONEX_OPTION_START_LONG)
                    && !(option.startsWith(AGENT_PATH_OPTION) && option.endsWith(AGENT_LIB_FILE_NAME))
                    && !(option.startsWith(JAVA_AGENT_OPTION) && option.endsWith(OBNONEX_JAR))) {
                newOptions.append(option);
                newOptions.append(" ");
            }
        }
        return newOptions.toString().trim();
    }

    /**
     * Chooses the environment edit from the result of updateChildProcessCommandLine. A host java
     * child gets the full agent options, or only the inherited properties when a launcher pack is
     * set; a child left on another java has its agent options stripped.
     */
    static EnvironmentPropertiesContainer createNewChildProcessEnv(EnvironmentPropertiesContainer epc,
                                                                   boolean isGuestJavaReplacedWithHostJava) {

        if (!FORK_JAVA_WITH_PLUGIN)
            return epc;

        if (isGuestJavaReplacedWithHostJava) {

            if (LAUNCHER_PACK_PATH == null)
                return setJavaToolOptions(epc, false);
            else
                return inheritObnonexPropertiesFromParentProcess(epc, Flag.getValue("oceanic.OceanicProperties"));
        } else {
            return setJavaToolOptions(epc, true);
        }
    }

    /**
     * Appends the parent's OceanicProperties to JAVA_TOOL_OPTIONS. With a null value the built
     * string is empty and epc comes back untouched, even when it is NULL_VALUE.
     */
    static EnvironmentPropertiesContainer inheritObnonexPropertiesFromParentProcess(EnvironmentPropertiesContainer epc, String value) {
        String obnonexPropertiesProperty = appendObnonexProperties(new StringBuilder(), value).toString();
        if (StringUtils.isNullOrEmpty(obnonexPropertiesProperty))
            return epc;

        if (epc == EnvironmentPropertiesContainer.NULL_VALUE)
            epc = EnvironmentPropertiesContainer.system();

        String javaToolOptions = epc.valueOf(JAVA_TOOL_OPTIONS, (!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)));
        String newJavaToolOptions = (StringUtils.isNullOrEmpty(javaToolOptions)) ?
                obnonexPropertiesProperty : javaToolOptions + " " + obnonexPropertiesProperty;
        VMLog.info(LOG_CATEGORY, "JAVA_TOOL_OPTIONS modified, added inherited c.w.ObnonexProperties");
        return epc.makeEditable().put(JAVA_TOOL_OPTIONS, newJavaToolOptions);
    }

    /**
     * Both logging methods do nothing unless debug options were on at class load.
     */
    static void logProcessExecIsRequested(String[] cmdArray, Object[] env, String dir) {
        if (IS_DEBUG) {
            VMLog.infoWithTrace(LOG_CATEGORY, "process exec is requested");
            VMLog.info(LOG_CATEGORY, " cmdarray=" + Arrays.toString(cmdArray));
            VMLog.info(LOG_CATEGORY, " envp=" + Arrays.deepToString(env));
            VMLog.info(LOG_CATEGORY, " dir=" + dir);
        }
    }

    static void logProcessExecIsAllowed(String[] cmdArray, valvirel.core.jaf.EnvironmentPropertiesContainer epc, String dir) {
        if (IS_DEBUG) {
            VMLog.infoWithTrace(LOG_CATEGORY, "process exec is allowed");
            VMLog.info(LOG_CATEGORY, " cmdarray=" + Arrays.toString(cmdArray));
            VMLog.info(LOG_CATEGORY, " envp=" + epc.toDebugString());
            VMLog.info(LOG_CATEGORY, " dir=" + dir);
        }
    }
}
