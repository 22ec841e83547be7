/*
 * Agent entry point: startAgent checks for AllPermission when a security manager is installed,
 * then initializes the profiler and starts the agent environment with the same Instrumentation.
 */
package valvirel.core;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;
import java.security.AccessController;
import java.security.AllPermission;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@Inaccessible
@KeepClass
public class Main {
	@KeepClassMember
    private static void startAgent(Instrumentation api) throws Exception {
        // If this check throws, nothing is started.
        checkAllPermissions();
    BuiltInProfiler.initialize(api);
    AgentEnvironment.start(api);
	}

    private static void checkAllPermissions() throws Exception {
        if (System.getSecurityManager() != null) {
            AccessController.checkPermission(new AllPermission());
        }
    }
}
