package valvirel.core.java.lang;

import valvirel.core.env.Environment;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JavaLangTrampoline;

/**
 * Implements the java.lang hooks: on old JREs Package.defineSystemPackage no longer defines the
 * agent's own packages, so they stay hidden from Package.getPackages like its class path entries.
 */
final public class JavaLangTrampolineImpl extends JavaLangTrampoline {
    protected Object defineSystemPackageImpl(String name, String jar) {
        // The package name comes in internal form with a trailing slash, e.g. "valvirel/core/".
        if (name != null && Environment.getEnvironment().isObnonexClass(null, name)) {
            return ReturnAction.RETURN_NULL;
        }
        return Action.NOP;
    }
}
