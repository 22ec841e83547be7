package security;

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

/** Issue 5: rules files (oceanic.rules.local, oceanic.rules.dir, oceanic.rules.autoreload) read by an application under the agent. */
class RulesIT {
    @TempDir
    Path dir;

    private static final String HEADER = "app \"Tests\" 1\nrequires ARMR/2.8\n";

    private List<String> settings(String... more) {
        List<String> settings = new ArrayList<>(Arrays.asList("-Doceanic.OceanicHome=" + Agent.HOME.getAbsolutePath(),
            "-Doceanic.log.file=" + dir.resolve("events.log")));
        settings.addAll(Arrays.asList(more));
        return settings;
    }

    private String events() throws Exception {
        Path log = dir.resolve("events.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /** The CEF header part of an event: rule name and event name. */
    private static String event(String rule, String name) {
        return "|" + rule + "|" + name + "|";
    }

    @Test
    void rulesOfSeveralTypesLoadAndABadFileIsSkipped() throws Exception {
        Agent.write(dir, "rules.armr", HEADER
            + "rule filesystem \"No writes\"\n operation write\n paths \"/tmp/none*\"\n action protect\n log \"write blocked\"\nend\n"
            + "rule socket \"No connect\"\n operation connect\n client \"192.0.2.1\" 80-443\n action detect\n severity high\nend\n"
            + "rule dns \"Lookups\"\n lookup all\n action detect\nend\n"
            + "rule sql \"Injection\"\n vendor any\n injection successful-attempt\n action protect\n log\nend\n"
            + "rule http \"Headers\"\n feature set-headers\n action protect http-response set-header X-Frame-Options=DENY\nend\n");
        Path rulesDir = Files.createDirectory(dir.resolve("rules"));
        Agent.write(rulesDir, "good.armr", "app \"Dir\" 1\nrequires ARMR/2.8\n"
            + "rule process \"No shells\"\n processes \"/bin/sh\"\n action protect\nend\n");
        Agent.write(rulesDir, "bad.armr", HEADER + "rule process \"Broken\"\n unknown-setting 1\n action protect\nend\n");
        Agent.Run run = Agent.protect(dir, settings("-Doceanic.rules.dir=" + rulesDir), "security.apps.Hello");
        assertTrue(run.out.contains(security.apps.Hello.GREETING), run.out);
        String events = events();
        for (String rule : new String[] {"No writes", "No connect", "Lookups", "Injection", "Headers", "No shells"}) {
            assertTrue(events.contains(event(rule, "Load Rule")), rule + "\n" + events);
            assertTrue(events.contains(event(rule, "Link Rule")), rule + "\n" + events);
        }
        assertTrue(events.contains("|Syntax Error|Very-High|msg=" + rulesDir.resolve("bad.armr") + ":4: "), events);
        assertFalse(events.contains("Broken"), events);
    }

    @Test
    void changedRulesFileIsReadAgain() throws Exception {
        Agent.write(dir, "rules.armr", HEADER + "rule dns \"Lookups\"\n lookup all\n action detect\nend\n");
        List<String> command = new ArrayList<>(Arrays.asList(Agent.JAVA,
            "-javaagent:" + new File(Agent.HOME, "connect.jar").getAbsolutePath()));
        command.addAll(settings("-Doceanic.rules.autoreload=true", "-Doceanic.rules.autoreload.interval=1"));
        command.addAll(Arrays.asList("-cp", System.getProperty("test.classes", new File("target/test-classes").getAbsolutePath()),
            "security.apps.Linger", "20000"));
        Process app = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            assertTrue(await(event("Lookups", "Link Rule")), events());
            Agent.write(dir, "rules.armr", HEADER + "rule library \"Libraries\"\n libraries \"/tmp/*.so\"\n action detect\nend\n");
            assertTrue(await(event("Libraries", "Link Rule")), events());
            assertTrue(events().contains(event("Lookups", "Unload Rule")), events());
        } finally {
            app.destroyForcibly();
            app.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Waits up to 15 seconds for text in the events log. */
    private boolean await(String text) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (events().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
