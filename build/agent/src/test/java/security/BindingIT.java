package security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's classes bind to the JDK as its public API allows, so ordinary application
 * code that the agent rewrites keeps working.
 */
class BindingIT {
    @TempDir
    Path dir;

    /** A failed assertion of the agent (which threw IllegalAccessError) is logged, and the caller goes on. */
    @Test
    void failedAssertionIsLoggedAndGoesOn() throws Exception {
        Path log = dir.resolve("vm.log");
        Agent.Run run = Agent.protect(dir, Agent.settings(dir, "-Doceanic.debug.log=" + log, "-Doceanic.debug.enable_asserts=false"),
            "security.apps.AgentAssert", "state checked");
        assertTrue(run.out.contains("went on"), run.out);
        String logged = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(logged.contains("java.lang.AssertionError: state checked"), logged);
    }
}
