package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: the agent's entry, obnonex.Container, as java -jar and -javaagent start it. */
class StartupIT {
    @TempDir
    Path dir;

    @Test
    void helpPrintsUsage() throws Exception {
        Agent.Run run = Agent.java(dir, "-jar", new File(Agent.HOME, "connect.jar").getAbsolutePath(), "--help");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Usage:"), run.out);
        assertTrue(run.out.contains("-javaagent:"), run.out);
    }

    @Test
    void mainWithoutAgentOnlyPointsToSupport() throws Exception {
        Agent.Run run = Agent.java(dir, "-jar", new File(Agent.HOME, "connect.jar").getAbsolutePath(), "run");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Please contact"), run.out);
    }

    @Test
    void wrongHomeStopsBeforeTheApplication() throws Exception {
        Agent.Run run = Agent.protect(dir, "security.apps.Hello", "-Doceanic.OceanicHome=" + dir.resolve("none"));
        assertEquals(1, run.exit);
        assertTrue(run.out.contains("Invalid \"OceanicHome\""), run.out);
        assertFalse(run.out.contains(security.apps.Hello.GREETING), run.out);
    }
}
