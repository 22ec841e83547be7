/*
 * Entry point that receives an Instrumentation instance and the argument array. It sets up
 * profiling, exception tracing, self-test flags, the XML parser factory property and the
 * environment, and can instead run host unit tests and exit. It then creates the container, picks
 * a rule-version provider and hands control to Launcher.run. Once the try block is entered,
 * outside JNI mode the finally block ends the host JVM with the resulting code, through exit or
 * halt depending on a flag.
 */
package valvirel.host.launcher;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.TraceExceptions;
import valvirel.core.env.TraceExceptionsTransformer;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.ContainerInitException;
import valvirel.host.HostInit;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.env.ElevateEnvironment;
import valvirel.host.jaf.FileRuleVersionBackend;
import valvirel.host.jaf.RevisionCountingRulesUpdateService;
import valvirel.host.jvc.Container;

/**
 * Initial entry point, see also {@link Launcher}.
 */
@Inaccessible
@KeepClass
public class Main {

    static {
        // Runs in the static initializer, before main and before the fields below are read.
        Flag.setSystemPropertyIfNull ("oceanic.CompileAllClasses", "true");
    }

    private static final boolean IS_JNI_MODE =
        Flag.getBoolean ("oceanic.jnimode");

    private static final LogCategory LOG_CATEGORY =
            LogCategory.MAIN_LAUNCHER;

    @KeepClassMember
    public static void main (Instrumentation api, String[] mainAndArgs) throws Exception {

        // Only JNI mode may start with no arguments; otherwise a null or empty array is rejected
        // before any setup happens.
        if ( !IS_JNI_MODE && (mainAndArgs == null || mainAndArgs.length == 0) ) {
            throw new IllegalArgumentException ("Cannot start the plugin without args");
        }

        BuiltInProfiler.initialize (api);
        BuiltInSelfTest.configure();

        if (TraceExceptions.ENABLED) {
            TraceExceptionsTransformer.initialize (api);
        }

        boolean selfTests = Flag.getBoolean ("oceanic.RunSelfTests");

        // The RunSelfTests flag is read before enableAllSelfTests, so the remaining self-test
        // defaults are applied only when that flag was already true.
        if ( selfTests ) {
            BuiltInSelfTests.enableAllSelfTests();
        }

        System.setProperty (
                "javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl"
        );

        ElevateEnvironment environment = ElevateEnvironment.init (api);

        // runUnitTestsAndExit ends in System.exit, so the container steps below are never reached
        // in this mode.
        if ( Flag.getBoolean ("oceanic.debug.unittest") ) {
            runUnitTestsAndExit();
        }

        HostInit.main (api, mainAndArgs);

        // Stays 1 if createInstance, rule setup or Launcher.run throws, so the finally block then
        // shuts the host down with status 1.
        int exitCode = 1;

        try {
            Container.createInstance (mainAndArgs);

            if ( Flag.getBoolean ("oceanic.rules.autoreload") ) {
                RevisionCountingRulesUpdateService updateService = new RevisionCountingRulesUpdateService ( environment.getJaf() );

                FileRuleVersionBackend.setVersionProviderOnce (updateService);
                updateService.start();

            } else {
                FileRuleVersionBackend.setVersionProviderOnce (FileRuleVersionBackend.VersionProviders.NOOP);
            }

            exitCode = Launcher.run();

            if (IS_JNI_MODE) {
                VMLog.info (LogCategory.MAIN_LAUNCHER, "JVM has been launched through JNI");
            }

        } catch (Throwable e) {

            Throwable errorLog = e;
            VMLog.error (LOG_CATEGORY, errorLog);

            // A ContainerInitException is unwrapped to its cause, so an invalid rule wrapped
            // inside it still gets the short, message-only report.
            if (errorLog instanceof ContainerInitException && errorLog.getCause() != null) {
                errorLog = errorLog.getCause();
            }

            if (errorLog instanceof InvalidRuleException) {
                ConsoleLogger.severe ( errorLog.getMessage() );
                // Returning here still runs the finally block, so outside JNI mode the JVM is shut
                // down with code 1.
                return;
            }

            ConsoleLogger.severe ( errorLog );

        } finally {

            if (!IS_JNI_MODE) {
                shutdownJVM (exitCode);
            }
        }
    }

    public static void shutdownJVM (int haltCode) {

        // exit runs shutdown hooks, including the one Launcher registers, while halt skips every
        // hook.
        if (Flag.getBoolean ("oceanic.run_shutdown_hooks_on_exit")) {

            VMLog.info (LOG_CATEGORY, "Invoking Runtime.exit(" + haltCode + ") on host JVM...");
            Runtime.getRuntime().exit (haltCode);

        } else {

            VMLog.info (LOG_CATEGORY, "Invoking Runtime.halt(" + haltCode + ") on host JVM...");
            Runtime.getRuntime().halt (haltCode);
        }
    }

    private static void runUnitTestsAndExit() {
        DebugOptions.setHostUnitTestsRunAndExitMode();

        ConstructorAccess hostTestRunnerInit = new ConstructorAccess<Object> ( "valvirel/host/junitsupport/JUnitTestsRunner.<init>()V" );
        Object hostTestRunner = hostTestRunnerInit.newInstance();

        MethodAccess<Boolean> hostTestRunnerRun = new MethodAccess<Boolean> ( "valvirel/host/junitsupport/JUnitTestsRunner.run()Z" );
        boolean success = hostTestRunnerRun.invokeBoolean ( hostTestRunner, ReflectionUtils.EMPTY_ARGS );

        // Status 0 when the reflectively invoked run() returns true, and 1 otherwise.
        System.exit ( success ? 0 : 1 );
    }

    @KeepClassMember
    public static ClassLoader getSystemClassLoader() {
        return ProxyCallbackClassLoader.getSystemClassLoader();
    }

}
