/*
 * Declares the internal and debug command-line flag names as string constants, each tagged by a
 * FlagInfo annotation with its value type, default and feature area. Flag gathers these annotated
 * constants by reflection, together with UserOptions, and uses them to check user-supplied
 * properties and to resolve defaults. The class also holds a debug-mode switch that is fixed when
 * the class is loaded. It also holds a host unit test run-and-exit mode, which reads true only
 * after setHostUnitTestsRunAndExitMode has been called.
 */
package valvirel.core.config;

import static valvirel.core.config.Flag.NULL_VALUE;
import static valvirel.core.config.FlagFeature.JVM;
import static valvirel.core.config.FlagFeature.LAUNCHER;
import static valvirel.core.config.FlagFeature.PORTAL;
import static valvirel.core.config.FlagFeature.SECURITY;
import static valvirel.core.config.FlagFeature.SELF_TEST;
import static valvirel.core.config.FlagFeature.TAINTING;
import static valvirel.core.config.FlagValueType.BOOLEAN;
import static valvirel.core.config.FlagValueType.INT;
import static valvirel.core.config.FlagValueType.STRING;

public final class DebugOptions {

    /**
     * Computed once at class initialization, so setting the property later has no effect. Only the
     * presence of the property counts, not its value, so -Doceanic.debug.log=false still turns
     * debug mode on.
     */
    private static final boolean IS_DEBUG = Flag.isSpecifiedByUser("oceanic.debug.log");

    public static boolean isDebug() {
        return IS_DEBUG;
    }

    /**
     * returns true if we are running in debug mode AND the system property was set
     */
    public static boolean isDebug(String prop) {
        // Boolean.getBoolean reads the system property named prop and is true only when it equals
        // "true", ignoring case. The && short-circuit skips that lookup entirely outside debug
        // mode.
        return isDebug() && Boolean.getBoolean(prop);
    }

    // debug flags

    //@formatter:off
    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String ADVANCED_DEBUG_OPTIONS_FLAG = "oceanic.UnlockAdvancedDebugOptions";

    @FlagInfo(type = FlagValueType.STRING, feature = SELF_TEST)
    public static final String LOG_COMPILATION = "oceanic.LogCompilation";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String BUILT_IN_SELF_TEST = "oceanic.BuiltInSelfTest";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String TRACE_EXCEPTIONS = "oceanic.TraceExceptions";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String BUILT_IN_PROFILER = "oceanic.BuiltInProfiler";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String RUN_SELF_TESTS = "oceanic.RunSelfTests";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String VERIFY_CALLER_CLASS = "oceanic.VerifyCallerClass";

    @FlagInfo(type = STRING, feature = TAINTING)
    public static final String TRACE_MEMORY_TAINTING = "oceanic.TraceMemoryTainting";

    @FlagInfo(type = BOOLEAN, value = "true", feature = TAINTING)
    public static final String USE_INTERNAL_SOURCES = "oceanic.UseInternalSources";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String TRACE_JNI = "oceanic.TraceJNI";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String TRACE_STDIO = "oceanic.TraceSTDIO";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String TRACE_REFLECTION = "oceanic.TraceReflection";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String SHOW_ARMR_ERRORS = "oceanic.ShowARMRErrors";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String SHOW_ARMR_COMPILATION = "oceanic.ShowARMRCompilation";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String SHOW_ARMR_CODE_EXEC = "oceanic.ShowARMRCodeExec";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String MOCK_BCL_PATH = "oceanic.MockBCLPath";

    @FlagInfo(type = BOOLEAN, value = "", feature = SELF_TEST)
    public static final String ELIDE_TRAVERSAL = "oceanic.ElideTraversal";

    /**
     * With the empty default, getArrayValue sees an empty string and returns an empty array. A
     * value such as "a, ,b" yields {"a","b"} because blank entries are dropped after trimming.
     */
    @FlagInfo(type = STRING, value = "", feature = SECURITY)
    public static final String DISABLE_MODULES = "oceanic.DisableModules";

    @FlagInfo(type = STRING, value = "", feature = SECURITY)
    public static final String DISABLE_OUTPUT_VERIFIERS = "oceanic.DisableHttpOutputVerifiers";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SECURITY)
    public static final String DISABLE_BYTE_LEXING = "oceanic.DisableByteLexing";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SECURITY)
    public static final String DISABLE_NON_ASCII_LEXING = "oceanic.DisableNonAsciiLexing";

    @FlagInfo(type = STRING, feature = SECURITY)
    public static final String LOGFILE_NON_ASCII_LEXING = "oceanic.LogFileNonAsciiLexing";

    /**
     * Flag treats NULL_VALUE as "no default", so getValue returns null for this flag unless the
     * property is set.
     */
    @FlagInfo(type = STRING, value = NULL_VALUE, feature = JVM)
    public static final String SKIP_CLASS_RECOMPILATION = "oceanic.SkipClassRecompilation";

    @FlagInfo(type = STRING, value = NULL_VALUE, feature = SELF_TEST)
    public static final String DEBUG_LOG = "oceanic.debug.log";

    /**
     * With no property set, getInteger decodes this default and returns 1. A property value that
     * is not a number makes getInteger return null, and getIntOrZero return 0.
     */
    @FlagInfo(type = INT, value = "1", feature = SELF_TEST)
    public static final String DEBUG_LOG_NUMBER_CALLERS = "oceanic.debug.log.callers";

    @FlagInfo(type = STRING, value = "DEBUG", feature = SELF_TEST)
    public static final String DEBUG_LOG_LEVEL = "oceanic.debug.log_level";

    /**
     * An empty default is a real value, unlike NULL_VALUE, so getValue returns "" rather than null
     * when the property is unset.
     */
    @FlagInfo(type = STRING, value = "", feature = SELF_TEST)
    public static final String DEBUG_LOG_CATEGORY = "oceanic.debug.log_category";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String DEBUG_LOG_ENABLE_ASSERTS = "oceanic.debug.enable_asserts";

    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "oceanic.debug.unittest";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String HOST_UNIT_TESTS_CLASSPATH = "oceanic.debug.unittest.classpath";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String HOST_UNIT_TESTS_REPORT_DIRECTORY = "oceanic.debug.unittest.reportdir";

    @FlagInfo(type = STRING, value = "false", feature = SELF_TEST)
    public static final String HOST_UNIT_TESTS_VERBOSE = "oceanic.debug.unittest.verbose";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String HOST_UNIT_TESTS_TESTCASES_TO_RUN = "oceanic.debug.unittest.testcase";

    /**
     * Defaults to true, so getBoolean stays true unless the property is set to something other
     * than "true" (case-insensitive).
     */
    @FlagInfo(type = BOOLEAN, value = "true", feature = LAUNCHER)
    public static final String FORK_JAVA_WITH_PLUGIN = "oceanic.ForkJavaWithPlugin";

    @FlagInfo(type = STRING, feature = LAUNCHER)
    public static final String OBNONEX_AGENT_PATH = "oceanic.ObnonexAgentPath";

    @FlagInfo(type = STRING, feature = LAUNCHER)
    public static final String LAUNCHER_PACK_PATH = "oceanic.LauncherPackPath";

    // debugging services
    @FlagInfo(type = STRING, feature = PORTAL)
    public static final String DEBUG_MC = "oceanic.debug.mc";
    @FlagInfo(type = STRING, feature = PORTAL)
    public static final String AGENT_DEBUG_FILE = "oceanic.debug.transport.file";

    /**
     * This name lacks the oceanic prefix, so Flag.getValue reads only the system property and
     * never uses this FlagInfo default. getBoolean gives false when it is unset, and checkFlags
     * never reports it because only prefixed properties are checked.
     */
    @FlagInfo(type = BOOLEAN, value = "false", feature = SELF_TEST)
    public static final String UNSAFE_DEBUG = "sun.misc.Unsafe.debug";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String APIP_FOLDER = "oceanic.apip.folder";

    @FlagInfo(type = STRING, feature = SELF_TEST)
    public static final String APIP_DISCOVERY_DELAY = "oceanic.apip.discovery.delay";

    /**
     * Both fields start false and are written only by setHostUnitTestsRunAndExitMode.
     */
    private static boolean isHostUnitTestsRunAndExit = false;
    private static boolean areAdvancedDebugOptionsEnabled = false;

    /**
     * Turns on the host unit tests run-and-exit mode; it only takes effect when the
     * advanced debug options are unlocked.
     */
    public static void setHostUnitTestsRunAndExitMode() {
        isHostUnitTestsRunAndExit = true;
        // The unlock flag is read when this method is called, not when the class loads. Its
        // default is "false", so the mode stays off unless oceanic.UnlockAdvancedDebugOptions=true
        // is given.
        areAdvancedDebugOptionsEnabled = Flag.getBoolean(ADVANCED_DEBUG_OPTIONS_FLAG);
    }

    public static boolean isHostUnitTestsRunAndExitMode() {
        // Both conditions must hold, so this returns false until the setter has run, and also when
        // the unlock flag is false.
        return isHostUnitTestsRunAndExit && areAdvancedDebugOptionsEnabled;
    }
}
