/*
 * Static failure hooks for a value that is set twice or never set; the self-test overload only
 * reports through failIfEnabled, while onNeverInitialized never returns normally.
 */
package valvirel.core;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public class SingletonGuard {

    private SingletonGuard() {
        // not for instantiation
    }

    public static void onAttemptToSetAgain(String message) {
        throw new IllegalStateException(message);
    }

    public static void onAttemptToSetAgain(BuiltInSelfTest builtInSelfTest, String message) {
        builtInSelfTest.failIfEnabled(message);
    }

    /**
     * The AssertionError return type lets callers write throw onNeverInitialized(...) where the
     * compiler needs a throw.
     */
    public static AssertionError onNeverInitialized(BuiltInSelfTest builtInSelfTest, String message) {
        builtInSelfTest.fail(message);
        throw new AssertionError(message);
    }

}
