/*
 * Fills in default values for the debug log file, assertions, self-tests and caller-class
 * verification system properties through Flag.setSystemPropertyIfNull.
 */
package valvirel.host.launcher;

import valvirel.core.config.Flag;

// package local
final class BuiltInSelfTests {

    /**
     * Enables all self-tests.
     */
    static void enableAllSelfTests() {
        Flag.setSystemPropertyIfNull ( "oceanic.debug.log",  "RunSelfTests.log" );
        Flag.setSystemPropertyIfNull ( "oceanic.debug.enable_asserts",  "true" );
        Flag.setSystemPropertyIfNull ( "oceanic.RunSelfTests",  "true" );

        Flag.setSystemPropertyIfNull ( "oceanic.VerifyCallerClass",  "true" );
    }

}
