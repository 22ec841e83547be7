package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's entry, obnonex.Container, as java -jar and -javaagent start it. */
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

    /**
     * The agent starts on an application that then runs, with oceanic.rules.local taken from
     * oceanic.properties in the home, overridden by the environment, overridden by -D.
     */
    @Test
    void settingsComeFromPropertiesFileEnvironmentAndSystemProperties() throws Exception {
        Path home = Files.createDirectory(dir.resolve("home"));
        for (File jar : Agent.HOME.listFiles()) {
            Files.copy(jar.toPath(), home.resolve(jar.getName()));
        }
        for (String source : new String[] {"file", "env", "system"}) {
            Agent.write(dir, source + ".armr", "app \"" + source + "\" 1\nrequires ARMR/2.8\nrule dns \"From " + source
                + "\"\n lookup all\n action detect\nend\n");
        }
        // A relative path in the properties file is taken from the file's folder.
        Agent.write(home, "oceanic.properties", "oceanic.rules.local=../file.armr\n");
        assertEquals("file", loadedFrom(home, null, null));
        assertEquals("env", loadedFrom(home, "env.armr", null));
        assertEquals("system", loadedFrom(home, "env.armr", "-Doceanic.rules.local=system.armr"));
    }

    /** Runs Hello under the agent with the given home, environment setting and -D option; the source whose rule loaded. */
    private String loadedFrom(Path home, String environment, String option) throws Exception {
        Path log = dir.resolve("events.log");
        Files.deleteIfExists(log);
        List<String> settings = new ArrayList<>(Arrays.asList("-Doceanic.OceanicHome=" + home, "-Doceanic.log.file=" + log));
        if (option != null) {
            settings.add(option);
        }
        List<String> command = Agent.command(settings, "security.apps.Hello");
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().keySet().removeIf(name -> name.startsWith("oceanic_"));
        if (environment != null) {
            builder.environment().put("oceanic_rules.local", environment);
        }
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, out);
        assertTrue(out.contains(security.apps.Hello.GREETING), out);
        String events = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        for (String source : new String[] {"file", "env", "system"}) {
            if (events.contains("|From " + source + "|Load Rule|")) {
                return source;
            }
        }
        return events;
    }
}
